// Stand-in for the LinkedIn mobile SDK's LIAuthError (the real SDK is not served).
package com.linkedin.platform.errors;

public class LIAuthError {
    private final String errorCode;
    private final String message;

    public LIAuthError(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "{\"errorCode\":\"" + errorCode + "\",\"errorMessage\":\"" + message + "\"}";
    }
}
