// Stand-in for ir.androidexception:roomdatabasebackupandrestore (not served): told when a backup
// or a restore ends, with its status and an error message or null.
package ir.androidexception.roomdatabasebackupandrestore;

public interface OnWorkFinishListener {
    void onFinished(boolean success, String message);
}
