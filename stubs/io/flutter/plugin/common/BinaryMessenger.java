/*
 * Stand-in for Flutter's BinaryMessenger: carries method calls between the channels and Dart.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
