/*
 * A process-wide singleton that holds one result launcher for ReaderActivityContract, tied to a
 * single ComponentActivity. onCreate has to run while that activity is being created, because
 * registerForActivityResult must be called before the activity starts. getResultLauncher returns
 * null before onCreate and after onDestroy.
 */
package com.nortazo.orange.r23;

import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import org.readium.r2.testapp.reader.ReaderActivityContract;

public class R23Helper {
    private static R23Helper INSTANCE = new R23Helper();

    private ActivityResultLauncher<ReaderActivityContract.Arguments> resultLauncher;
    private ComponentActivity activity;

    public static R23Helper getInstance() {
        return INSTANCE;
    }

    private R23Helper() {

    }

    public void onCreate(ComponentActivity activity){
        this.activity = activity;
        // The callback only logs; the arguments the reader returns are ignored.
        this.resultLauncher = activity.registerForActivityResult(new ReaderActivityContract(), new ActivityResultCallback<ReaderActivityContract.Arguments>() {
            @Override
            public void onActivityResult(ReaderActivityContract.Arguments arguments) {
                Log.d("ORANGE", "Return from r23");
            }
        });
    }

    public void onDestroy(){
        // The static instance outlives the activity, so both references are cleared to let the
        // destroyed activity be garbage collected.
        this.resultLauncher = null;
        this.activity = null;
    }

    public ActivityResultLauncher<ReaderActivityContract.Arguments> getResultLauncher() {
        return resultLauncher;
    }
}
