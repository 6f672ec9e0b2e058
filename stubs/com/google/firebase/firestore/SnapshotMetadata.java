// Stand-in for the Firebase Firestore SDK (not served): writes apply at once, so none is pending.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    SnapshotMetadata() {
    }

    /**
     * Always false here; the SDK gives true until local writes reach the backend.
     */
    public boolean hasPendingWrites() {
        return false;
    }
}
