/*
 * Holds the Google Drive client and account id in a process-wide singleton and wraps Drive file
 * calls as Play services Tasks. Sign-in state is just whether googleId is set, which BackupWorker
 * checks before an automatic backup; setDriveService and setGoogleId must be called before any
 * file call, and clearData resets both. Every Task runs on one shared single-thread executor, so
 * Drive calls execute one at a time, in the order submitted, off the caller's thread.
 */
package com.nortazo.orange.ui.activity.backup;

import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.FilenameUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {

    public final static String ZIP_MINE_TYPE = "application/zip";

    private final static DriveServiceHelper INSTANCE = new DriveServiceHelper();

    /**
     * Single worker thread: a long download queues every later existFile, upload or update call
     * behind it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Read when a task runs, not when it is submitted, so replacing or clearing it affects tasks
     * still waiting in the queue; a null client makes the call throw, failing the Task, or making
     * readFile give false.
     */
    private Drive driveService;

    private String googleId;

    private DriveServiceHelper() {

    }

    public static DriveServiceHelper getInstance() {
        return INSTANCE;
    }

    public boolean isSignIn() {
        return googleId != null;
    }

    public void clearData() {
        driveService = null;
        googleId = null;
    }

    public Drive getDriveService() {
        return driveService;
    }

    public void setDriveService(Drive driveService) {
        this.driveService = driveService;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    /**
     * The result depends on execute returning a non-null file; an error from execute is not caught
     * here, so the Task fails instead of completing with false.
     */
    public Task<Boolean> existFile(String drive_id){
        return Tasks.call(executor, () -> {

            final Drive googleDriveService = this.driveService;
            final com.google.api.services.drive.model.File gFile = googleDriveService.files().get(drive_id).execute();
            if(gFile != null) {
                return true;
            }
            return false;
        });
    }

    public Task<String> uploadNewFile(String file_name, String mimeType, String path){
        return Tasks.call(executor, () -> {

            final Drive googleDriveService = this.driveService;

            // Cần convert
            final com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();
            // Set name
            gFile.setName(file_name);

            // load file
            java.io.File _file = new java.io.File(path);

            FileContent mediaContent = new FileContent(mimeType, _file);

            // setFields("id") asks Drive to return only the new file's id, which becomes the
            // Task's result.
            com.google.api.services.drive.model.File file = googleDriveService.files().create(gFile, mediaContent)
                    .setFields("id")
                    .execute();
            return file.getId();
        });
    }

    public Task<String> updateOldFile(String driveId, String file_name, String mimeType, String path){
        return Tasks.call(executor, () -> {

            final Drive googleDriveService = this.driveService;

            // Cần convert
            final com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();
            // Set name
            gFile.setName(file_name);

            // load file
            java.io.File _file = new java.io.File(path);

            FileContent mediaContent = new FileContent(mimeType, _file);

            // Replaces the name and content of the existing file driveId and completes with the id
            // Drive returns.
            com.google.api.services.drive.model.File file = googleDriveService.files().update(driveId, gFile, mediaContent)
                    .execute();
            return file.getId();
        });
    }

    /**
     * Downloads driveId into saveDriveFilePath in 1024-byte chunks, then compares the file's MD5
     * with md5Hash ignoring case. A mismatch, including a null md5Hash, which never matches,
     * deletes the file and gives false; any exception also gives false, so this Task completes
     * with a result instead of failing.
     */
    public Task<Boolean> readFile(String driveId, String md5Hash, String saveDriveFilePath) {
        return Tasks.call(executor, () -> {

            try {

                final Drive googleDriveService = this.driveService;

                try (final InputStream inputStream = googleDriveService.files().get(driveId).executeMediaAsInputStream()) {
                    final DataInputStream dataStream = new DataInputStream(inputStream);
                    byte[] buffer = new byte[1024];
                    try (final FileOutputStream fileOutputStream = new FileOutputStream(new java.io.File(saveDriveFilePath))) {
                        int length = 0;
                        // read returns -1 at end of stream, which ends the loop; the output file
                        // is overwritten rather than appended to.
                        while ((length = dataStream.read(buffer)) > 0){
                            fileOutputStream.write(buffer, 0, length);
                        }
                    }

                    // Downloaded file must match the expected MD5 hash
                    if (!FilenameUtils.calcMd5Hash(saveDriveFilePath).equalsIgnoreCase(md5Hash)) {
                        FileCacheUtils.deleteFile(saveDriveFilePath);
                        return false;
                    }

                }

                return Boolean.TRUE;
            } catch (Exception e) {
                // Vì một lý do nào đó mà quá trình lưu file bị lỗi
                return Boolean.FALSE;
            }
        });
    }

}
