// Stand-in for the Firebase Auth SDK's FirebaseAuthException (not served): a failed sign-in.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    FirebaseAuthException(String message) {
        super(message);
    }
}
