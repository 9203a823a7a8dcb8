// Stand-in for the LinkedIn mobile SDK's LISession (the real SDK is not served): the signed-in member's token.
package com.linkedin.platform;

public class LISession {
    private final String accessToken;

    LISession(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isValid() {
        return accessToken != null;
    }
}
