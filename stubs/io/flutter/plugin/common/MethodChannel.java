// Stand-in for io.flutter.plugin.common.MethodChannel (Flutter): no Dart side runs here, so a call
// sent to it is answered "not implemented" and none comes back to the handler.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {

    private final String name;
    private MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        Log.i("Flutter", name + "." + method + ": not implemented, no Dart engine here");
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
