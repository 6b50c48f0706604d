// Stand-in for com.google.firebase.storage.UploadTask (Cloud Storage for Firebase): only its
// TaskSnapshot, the result of StorageReference.putBytes, which returns a plain Task here.
package com.google.firebase.storage;

public class UploadTask {

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
