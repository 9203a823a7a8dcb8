// Stand-in for the Firebase Cloud Messaging client: topic subscriptions are not used by the app.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }
}
