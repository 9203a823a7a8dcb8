// Stand-in for the Firebase client: the base of the errors its tasks fail with.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
