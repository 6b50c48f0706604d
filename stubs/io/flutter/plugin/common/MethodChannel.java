// Stand-in for io.flutter.plugin.common.MethodChannel (Flutter): no Dart side runs here, so a call
// sent to it is answered "not implemented"; the handler is set on the messenger, which hands it
// the calls that come from Dart.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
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
