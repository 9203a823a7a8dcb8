package com.dorvanor.conference.SPIGlobal.models;

/**
 * The Graph API "me" answer for the fields the app asks for (id, name, link), read with Gson.
 */
public class FacebookUser {
    private String id;
    private String name;
    private String link;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "FacebookUser{id='" + id + "', name='" + name + "', link='" + link + "'}";
    }
}
