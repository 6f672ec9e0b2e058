// Stand-in for the Firebase Firestore SDK (not served): entry point of an in-memory store.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    /** The one store of this process, seeded from the file named by {@code stub.firestore.seed}. */
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(Store.path(null, path, 1));
    }

    public DocumentReference document(String path) {
        return new DocumentReference(Store.path(null, path, 0));
    }

    /** Test hook: empties the store and drops all listeners; the seed is loaded again on next use. */
    public static void resetForTests() {
        Store.reset();
    }
}
