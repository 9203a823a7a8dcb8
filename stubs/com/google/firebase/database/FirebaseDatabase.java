// Stand-in for the Firebase Realtime Database client: the in-process database, filled from stubs/firebase-seed.json.
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    public void setLogLevel(Logger.Level logLevel) {
    }

    /** For tests: drops all data and listeners; the seed is read again at next use. */
    public static void reset() {
        Tree.reset();
    }
}
