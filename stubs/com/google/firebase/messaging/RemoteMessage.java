// Stand-in for the Firebase Cloud Messaging client: a received push (data and an optional notification part).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** A push from the sender {@code from}; {@code body} null for a data-only message (for the host or a test to hand in). */
    public RemoteMessage(String from, Map<String, String> data, String body) {
        this.from = from;
        this.data = data != null ? Collections.unmodifiableMap(new HashMap<>(data)) : Collections.<String, String>emptyMap();
        this.notification = body != null ? new Notification(body) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", data=" + data + "}";
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
