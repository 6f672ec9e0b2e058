// Stand-in for the Firebase Firestore SDK (not served): reference to one collection path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path);
    }

    public String getPath() {
        return path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(Store.path(path, documentPath, 0));
    }

    /** Stores the data as a new document with a random 20-character id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference ref = document(Store.newId());
        Store.get().set(ref.getPath(), data);
        return Store.task(ref, null);
    }
}
