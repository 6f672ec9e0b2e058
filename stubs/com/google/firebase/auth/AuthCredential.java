// Stand-in for the Firebase Auth SDK's AuthCredential (not served): carries a Google ID token.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
