// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging):
// a started service whose intent extras are a message (see RemoteMessage), handed to
// onMessageReceived on a worker thread, one message at a time in the order they came, as Firebase
// does; an intent of action NEW_TOKEN hands its "token" extra to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    /** The intent action that hands the service a new registration token, in the extra "token". */
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
            String token = intent.getStringExtra("token");
            WORKER.execute(() -> {
                onNewToken(token);
                stopSelf(startId);
            });
        } else if (intent != null && intent.getExtras() != null) {
            RemoteMessage message = new RemoteMessage(intent.getExtras());
            WORKER.execute(() -> {
                onMessageReceived(message);
                stopSelf(startId);
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
