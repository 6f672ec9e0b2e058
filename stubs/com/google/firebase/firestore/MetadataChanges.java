// Stand-in for the Firebase Firestore SDK (not served): metadata-only changes are never raised here.
package com.google.firebase.firestore;

/**
 * Only EXCLUDE exists here; the SDK also has INCLUDE.
 */
public enum MetadataChanges {
    EXCLUDE
}
