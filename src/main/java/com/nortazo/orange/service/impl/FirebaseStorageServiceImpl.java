/*
 * Uploads a local image to Firebase Storage as a user's JPEG avatar and returns its download URL,
 * blocking the calling thread until both steps finish. A lazily created singleton keeps the
 * storage bucket URL it was given first, and each upload builds its storage reference from that
 * URL. uploadAvatar decodes the file at the Uri's path, re-encodes it as JPEG at quality 100,
 * uploads the bytes to user_avatars/<userId>/<userId>.jpg and then asks for that object's download
 * URL.
 */
package com.nortazo.orange.service.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.nortazo.orange.exception.IMaintenanceException;
import com.nortazo.orange.exception.ISearchException;
import com.nortazo.orange.service.IFirebaseStorageService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

public class FirebaseStorageServiceImpl implements IFirebaseStorageService {
    private static IFirebaseStorageService INSTANCE;
    public static final String USER_AVATARS = "user_avatars";
    private String dbUrl;

    /**
     * The dbUrl argument takes effect only on the first call; later calls return the existing
     * instance whatever URL they pass.
     */
    public static IFirebaseStorageService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseStorageServiceImpl firebaseStorageService = new FirebaseStorageServiceImpl();
            firebaseStorageService.setDbUrl(dbUrl);
            INSTANCE = firebaseStorageService;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    private StorageReference getStorageReference() {
        // Looked up on every call, so a bucket URL changed through setDbUrl applies to the next
        // upload.
        FirebaseStorage storage = FirebaseStorage.getInstance(dbUrl);
        return storage.getReference();
    }

    @Override
    public Optional<Uri> uploadAvatar(Uri uri, String userId) throws ISearchException, IMaintenanceException {
        try {
            // Upload
            StorageReference storageRef = getStorageReference()
                    .child(USER_AVATARS + "/" + userId + "/" + userId + ".jpg");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // decodeFile reads from the Uri's file path, so a content Uri or an undecodable file
            // gives a null bitmap, and the NullPointerException on compress ends in the catch
            // below.
            Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();
            Task<UploadTask.TaskSnapshot> uploadTask = storageRef.putBytes(data);
            // Tasks.await blocks until the upload finishes and throws if it failed, so the
            // download URL is only requested for a stored object; it must not run on the main
            // thread.
            Tasks.await(uploadTask);

            // Get url
            Task<Uri> dowloadUrlTask = storageRef.getDownloadUrl();
            Uri uploadedUri = Tasks.await(dowloadUrlTask);

            // A successful path never returns an empty Optional; every failure leaves through the
            // exception instead.
            return Optional.of(uploadedUri);
        } catch (Exception e) {
            // Every failure, whether decoding, upload or URL lookup, is logged and rethrown
            // wrapped as ISearchException; IMaintenanceException is declared but not thrown here.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }
}
