// Stand-in for the Firebase Storage SDK StorageReference (not served): a slash path into the local bucket folder.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = path + "/" + childPath;
        return new StorageReference(joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Copies the object to the file when the task completes, later on the main thread. */
    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        TaskCompletionSource<FileDownloadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                File object = new File(System.getProperty("stub.storage.bucket"), path);
                if (!object.isFile()) {
                    // A missing object fails with FileNotFoundException here, while the SDK fails
                    // with a StorageException for an object that is not found.
                    throw new FileNotFoundException("Storage object does not exist: " + path + " (looked for " + object + ")");
                }
                Files.copy(object.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                source.setResult(new FileDownloadTask.TaskSnapshot());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
