// Stand-in for the Firebase Auth client (a sign-in service): a signed-in account of the seed.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Ignores forceRefresh and returns a result holding no token, unlike Firebase.
        return Tasks.forResult(new GetTokenResult());
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        String found = FirebaseAuth.getInstance().check(credential);
        return uid.equals(found) ? Tasks.forResult(null)
                : Tasks.forException(new FirebaseException("The password is invalid or the user does not have a password."));
    }
}
