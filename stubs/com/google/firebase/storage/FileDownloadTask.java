// Stand-in for the Firebase Storage SDK FileDownloadTask (not served): only its snapshot type is used.
package com.google.firebase.storage;

/**
 * Not a task here, while the SDK's getFile returns a FileDownloadTask itself.
 */
public final class FileDownloadTask {

    private FileDownloadTask() {
    }

    /** Result of a finished StorageReference.getFile. */
    public static final class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
