// Stand-in for the Firebase Auth client (a sign-in service): an ID token.
package com.google.firebase.auth;

public class GetTokenResult {
    GetTokenResult() {
    }
}
