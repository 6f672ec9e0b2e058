// Stand-in for the Firebase Firestore SDK (not served): result of a query.
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = Collections.unmodifiableList(documents);
        this.changes = Collections.unmodifiableList(changes);
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    /** Changes since this listener's previous snapshot (all ADDED for the first one and for get()). */
    public List<DocumentChange> getDocumentChanges(MetadataChanges metadataChanges) {
        // The argument is ignored; with INCLUDE the SDK also lists metadata-only changes.
        return changes;
    }
}
