// Stand-in for the Firebase Auth SDK's GoogleAuthProvider (not served).
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    /** Only the ID token is used: its claims name the account (an access token cannot be read here). */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
