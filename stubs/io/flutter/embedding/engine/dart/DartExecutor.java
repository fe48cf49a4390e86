/*
 * Stand-in for Flutter's DartExecutor, the messenger between Dart and the native channels. No
 * codec runs: calls pass as MethodCall objects. callFromDart plays the Dart side's
 * invokeMethod; sentToDart keeps, per channel, what native code sent to Dart.
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final Map<String, List<MethodCall>> sentToDart = new LinkedHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, c -> new ArrayList<>()).add(call);
    }

    /** As in Flutter, a channel with no handler answers notImplemented and a thrown error becomes "error". */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
