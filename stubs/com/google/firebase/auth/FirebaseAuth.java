// Stand-in for the Firebase Auth client (a sign-in service): accounts from the "auth" section of firebase-seed.json.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.StandIn;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** For tests: signs out and drops the auth-state listeners. */
    public static void reset() {
        synchronized (instance) {
            instance.currentUser = null;
            instance.listeners.clear();
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The account's e-mail (field "email") and access code (field "code") give its uid; else null. */
    @SuppressWarnings("unchecked")
    String check(AuthCredential credential) {
        for (Object a : (List<Object>) StandIn.seed().get("auth")) {
            Map<String, Object> account = (Map<String, Object>) a;
            if (((String) account.get("email")).equalsIgnoreCase(credential.email) && account.get("code").equals(credential.password))
                return (String) account.get("uid");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private boolean known(String email) {
        for (Object a : (List<Object>) StandIn.seed().get("auth"))
            if (((String) ((Map<String, Object>) a).get("email")).equalsIgnoreCase(email)) return true;
        return false;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = check(credential);
        if (uid == null) return Tasks.forException(new FirebaseException(known(credential.email)
                ? "The password is invalid or the user does not have a password."
                : "There is no user record corresponding to this identifier. The user may have been deleted."));
        changeUser(new FirebaseUser(uid));
        // The task is already complete when returned, unlike Firebase, where sign-in completes
        // later over the network.
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        changeUser(null);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        // No e-mail is sent here; Firebase would send a reset message to a known address.
        return known(email) ? Tasks.forResult(null)
                : Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted."));
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private synchronized void changeUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener l : listeners) tell(l);
    }

    private void tell(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
