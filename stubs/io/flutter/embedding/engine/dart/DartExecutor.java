// Stand-in for Flutter's DartExecutor: the BinaryMessenger of an engine. It routes each call to the
// handler set for its channel name, in-process and without a codec: arguments pass as they are.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // Calls a handler set on this same messenger, synchronously; Flutter's send encodes the
        // message for Dart instead.
        if (handler != null) handler.onMethodCall(call, result);
        else if (result != null) result.notImplemented();
    }
}
