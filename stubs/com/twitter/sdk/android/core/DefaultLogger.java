// Stand-in for the Twitter Kit's DefaultLogger (the real kit is not served): keeps the log level.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
