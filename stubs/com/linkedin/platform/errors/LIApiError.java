// Stand-in for the LinkedIn mobile SDK's LIApiError (the real SDK is not served).
package com.linkedin.platform.errors;

public class LIApiError extends Exception {
    public LIApiError(String message, int httpStatusCode) {
        super("HTTP " + httpStatusCode + ": " + message);
    }
}
