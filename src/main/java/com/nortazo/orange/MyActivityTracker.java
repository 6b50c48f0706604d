/*
 * Holds a static reference to the last activity that was created or resumed. The reference is
 * updated by lifecycle callbacks that init registers on the Application. getCurrentActivity
 * returns null until init has run and an activity has been created.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the activity that the user sees last, for code that has no activity of its own to hand.
 */
public class MyActivityTracker {

    /**
     * Static, so every caller shares one value; it is null before the first create and after the
     * tracked activity is destroyed.
     */
    private static Activity currentActivity;

    /**
     * Each call registers another set of callbacks; nothing here guards against a second call.
     */
    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set on create as well as on resume, so a new activity counts before it reaches
                // the resumed state.
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears only when the destroyed activity is the tracked one: if A resumes, B is
                // then created, and A is destroyed later, B stays current.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    /**
     * Can return a paused or stopped activity, since those callbacks leave the field alone.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
