// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter).
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
