// Stand-in for roomdatabasebackupandrestore's OnWorkFinishListener (not served here): told whether
// a backup or restore worked, with the error's message when it did not.
package ir.androidexception.roomdatabasebackupandrestore;

public interface OnWorkFinishListener {
    void onFinished(boolean success, String message);
}
