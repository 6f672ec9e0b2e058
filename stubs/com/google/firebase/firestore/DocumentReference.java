// Stand-in for the Firebase Firestore SDK (not served): reference to one document path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(Store.path(path, collectionPath, 1));
    }

    /** The document as it is now; the Task completes later on the main thread. */
    public Task<DocumentSnapshot> get() {
        return Store.task(new DocumentSnapshot(path, Store.get().read(path)), null);
    }

    /** Replaces (or creates) the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        Store.get().set(path, data);
        return Store.task(null, null);
    }

    /** Changes the given fields; fails with NOT_FOUND if the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        boolean found = Store.get().update(path, data);
        return Store.task(null, found ? null
                : new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.<String, Object>singletonMap(field, value));
    }

    public Task<Void> delete() {
        Store.get().delete(path);
        return Store.task(null, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return Store.get().listen(path, null, listener);
    }
}
