// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase): a path
// under the folder that FirebaseStorage keeps; its download URL is the file's file:// URI.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File folder;
    private final String path;

    StorageReference(File folder, String path) {
        this.folder = folder;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String childPath = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        if (childPath.contains("..")) throw new IllegalArgumentException("Invalid path: " + pathString);
        return new StorageReference(folder, childPath);
    }

    /** Stores the bytes, replacing the file there. */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        File file = new File(folder, path);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            // Gives an already completed task, whereas Firebase uploads over the network and
            // completes its task later.
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = new File(folder, path);
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
