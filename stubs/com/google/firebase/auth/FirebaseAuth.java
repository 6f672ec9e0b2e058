// Stand-in for the Firebase Auth SDK (not served): accounts kept in memory, one signed-in user per
// process. Results arrive later on the main thread, as from the real sign-in service.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** E-mail accounts, keyed by lower-cased address. */
    private final Map<String, FirebaseUser> emailUsers = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Test hook: no accounts, signed out. */
    public static void resetForTests() {
        INSTANCE.emailUsers.clear();
        INSTANCE.passwords.clear();
        INSTANCE.currentUser = null;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Any non-empty address and password are taken here, but Firebase rejects badly formed
     * addresses and passwords under six characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, final String password) {
        final String key = key(email, password);
        return complete(() -> {
            if (emailUsers.containsKey(key)) {
                // This is always the base FirebaseAuthException, but Firebase throws a more
                // specific subclass carrying an error code.
                throw new FirebaseAuthException("The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(newUid(), null, key, null);
            emailUsers.put(key, user);
            passwords.put(key, password);
            return user;
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, final String password) {
        final String key = key(email, password);
        return complete(() -> {
            FirebaseUser user = emailUsers.get(key);
            if (user == null) {
                throw new FirebaseAuthException("There is no user record corresponding to this identifier.");
            }
            if (!password.equals(passwords.get(key))) {
                throw new FirebaseAuthException("The password is invalid.");
            }
            return user;
        });
    }

    /** Signs in the Google account named by the credential's ID token (JWT claims sub, email, name, picture). */
    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return complete(() -> {
            // The token's signature and expiry are not checked here, but Firebase verifies the
            // token.
            JSONObject claims = claims(credential.idToken);
            String sub = claims == null ? "" : claims.optString("sub");
            if (sub.isEmpty()) {
                throw new FirebaseAuthException("The supplied auth credential is malformed or has expired.");
            }
            String picture = claims.optString("picture", null);
            // The Google account id becomes the uid, so the same account always gets the same uid.
            return new FirebaseUser(sub, claims.optString("name", null), claims.optString("email", null),
                    picture == null ? null : Uri.parse(picture));
        });
    }

    /** The payload of a JWT (header.payload.signature), or null if it cannot be read. */
    private static JSONObject claims(String idToken) {
        try {
            String payload = idToken.split("\\.")[1];
            return new JSONObject(new String(Base64.decode(payload,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String key(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return email.toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }

    /** Runs the attempt later on the main thread; success makes its user the current one. */
    private Task<AuthResult> complete(final Callable<FirebaseUser> attempt) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                final FirebaseUser user = attempt.call();
                currentUser = user;
                source.setResult(() -> user);
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
