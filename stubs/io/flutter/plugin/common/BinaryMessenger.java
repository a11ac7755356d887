// Stand-in for Flutter's BinaryMessenger: delivers method calls by channel name.
package io.flutter.plugin.common;

/**
 * Carries MethodCall objects, while Flutter's interface carries encoded ByteBuffer messages.
 */
public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result result);
}
