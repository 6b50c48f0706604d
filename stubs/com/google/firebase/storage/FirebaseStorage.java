// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase, which is
// not served here): files kept in the folder that the system property orange.firebase.storage.dir
// names (with none, orange-storage in the temporary folder), for every bucket URL.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String DIR_PROPERTY = "orange.firebase.storage.dir";
    private static FirebaseStorage instance;
    private final File folder;

    private FirebaseStorage(File folder) {
        this.folder = folder;
    }

    public static synchronized FirebaseStorage getInstance(String url) {
        if (instance == null) {
            String dir = System.getProperty(DIR_PROPERTY);
            instance = new FirebaseStorage(dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "orange-storage"));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(folder, "");
    }
}
