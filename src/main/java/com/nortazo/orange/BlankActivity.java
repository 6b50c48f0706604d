/*
 * Shows an empty screen that passes any launch-intent extras to the shared messaging handler,
 * using the main activity's static instance as the context, and then closes itself.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nortazo.orange.service.MyFirebaseMessagingHandler;

public class BlankActivity extends AppCompatActivity {
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_blank);
        activity = this;

        // Forward the intent extras to the messaging handler
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            MyFirebaseMessagingHandler.getInstance().onMessageReceived(MainActivity.mainActivityInstance, intentExtras);
        }

        // Finishing inside onCreate means this activity never stays on screen; the forwarding
        // above has already run by then.
        finish();
    }
}
