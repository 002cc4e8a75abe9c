/*
 * Stand-in for the Flutter embedding (a host, not rebuilt): channels route in-process by name.
 * Only the members that the app and its host call are here.
 */
package io.flutter.plugin.common;

/** What the channels need from the messenger: the Java side's handlers, and calls to Dart. */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from Java to Dart; a null result drops the reply. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result);
}
