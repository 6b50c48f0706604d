// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter): a channel's handler takes the
// decoded calls (no message codec here).
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
