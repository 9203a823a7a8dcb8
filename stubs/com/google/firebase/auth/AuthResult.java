// Stand-in for the Firebase Auth client (a sign-in service): the result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}
