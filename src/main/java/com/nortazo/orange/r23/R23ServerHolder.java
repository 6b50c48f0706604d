/*
 * A singleton that builds the readium test app's Application object and forwards lifecycle calls
 * to it. The object lives in a static field, so each onCreate replaces it, and getR23App returns
 * null before the first onCreate.
 */
package com.nortazo.orange.r23;

import org.readium.r2.testapp.Application;

public class R23ServerHolder {

    private static final R23ServerHolder INSTANCE = new R23ServerHolder();

    private static Application r23App;

    public static R23ServerHolder getInstance() {
        return INSTANCE;
    }

    public Application getR23App() {
        return r23App;
    }

    public void onCreate(android.app.Application baseApplication){
        r23App = new Application();
        r23App.onCreate(baseApplication);
    }

    public void onTerminate(){
        r23App.onTerminate();
    }
}
