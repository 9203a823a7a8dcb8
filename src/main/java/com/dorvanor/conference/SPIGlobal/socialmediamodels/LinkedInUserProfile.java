/*
 * Gson fills the private fields by name from the JSON, so each name must match a key of the
 * response, and a field stays null when its key is missing. Only the nested profile request is
 * exposed, and its url is the one value read out.
 */
package com.dorvanor.conference.SPIGlobal.socialmediamodels;

/**
 * LinkedIn's people/~ answer, read with Gson. The profile page URL is what the app stores.
 */
public class LinkedInUserProfile {
    private String id;
    private String firstName;
    private String lastName;
    private String headline;
    private SiteStandardProfileRequest siteStandardProfileRequest;

    public SiteStandardProfileRequest getSiteStandardProfileRequest() {
        return siteStandardProfileRequest;
    }

    @Override
    public String toString() {
        return "LinkedInUserProfile{id='" + id + "', firstName='" + firstName + "', lastName='" + lastName
                + "', headline='" + headline + "', url='" + (siteStandardProfileRequest != null ? siteStandardProfileRequest.url : null) + "'}";
    }

    public static class SiteStandardProfileRequest {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
