// Stand-in for the Twitter Kit's SessionManager (the real kit is not served): holds the active session in memory.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private T activeSession;

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
