// Stand-in for the Firebase Firestore SDK (not served): write-time transforms.
package com.google.firebase.firestore;

public class FieldValue {
    /** Amount to add, or null for the server timestamp. */
    final Number increment;

    private FieldValue(Number increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    public static FieldValue increment(double d) {
        return new FieldValue(d);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }
}
