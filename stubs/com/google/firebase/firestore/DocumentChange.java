// Stand-in for the Firebase Firestore SDK (not served): one change between two query results.
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    DocumentChange(Type type, QueryDocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    /** Index before this change, counted after the earlier changes of the list (-1 if added). */
    public int getOldIndex() {
        return oldIndex;
    }

    /** Index after this change, counted after the earlier changes of the list (-1 if removed). */
    public int getNewIndex() {
        return newIndex;
    }
}
