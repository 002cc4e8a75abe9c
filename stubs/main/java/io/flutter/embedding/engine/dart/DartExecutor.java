/*
 * Stand-in for the Flutter embedding (a host, not rebuilt): the in-process messenger. The app's
 * channels register their Java handlers here; the host plays Dart through the methods below.
 * Replies and events are taken from any thread; the first reply to a call wins, and a stream
 * ignores what comes after its end.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Routes calls and streams in process by channel name, with no Dart code running. Java handlers
 * are kept per channel, and the host plays the Dart side itself by registering Dart handlers and
 * calling into Java. Flutter's executor has no such methods and passes encoded byte messages
 * instead.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Set<String> listening = ConcurrentHashMap.newKeySet();
    private volatile String entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(String functionName) {
        // Only records the name, so no Dart runs. Flutter's executor takes a DartEntrypoint,
        // starts Dart, and ignores a second call with a warning; here a second call replaces the
        // name.
        entrypoint = functionName;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    /** The Dart function the engine started at, or null before the start. */
    public String getEntrypointFunctionName() {
        return entrypoint;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        javaHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result == null ? new Ignored() : new FirstReply(result);
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        if (dart == null) {
            reply.notImplemented();
        } else {
            dart.onMethodCall(call, reply);
        }
    }

    /** Dart's side of a channel: it answers the calls that Java sends there. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** A call from Dart to the Java handler of the channel. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.Result reply = new FirstReply(result);
        MethodChannel.MethodCallHandler handler = javaHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Dart listens to the stream of the channel; a second listen cancels the first. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("NO_HANDLER", "No stream handler on " + channel, null);
            return;
        }
        if (!listening.add(channel)) {
            handler.onCancel(arguments);
        }
        handler.onListen(arguments, new EndingSink(events));
    }

    private static final class Ignored implements MethodChannel.Result {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    }

    private static final class FirstReply implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private final AtomicBoolean replied = new AtomicBoolean();

        FirstReply(MethodChannel.Result target) {
            this.target = target;
        }

        @Override
        public void success(Object result) {
            if (replied.compareAndSet(false, true)) {
                target.success(result);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (replied.compareAndSet(false, true)) {
                target.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void notImplemented() {
            if (replied.compareAndSet(false, true)) {
                target.notImplemented();
            }
        }
    }

    private static final class EndingSink implements EventChannel.EventSink {
        private final EventChannel.EventSink target;
        private final AtomicBoolean ended = new AtomicBoolean();

        EndingSink(EventChannel.EventSink target) {
            this.target = target;
        }

        @Override
        public void success(Object event) {
            if (!ended.get()) {
                target.success(event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!ended.get()) {
                target.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void endOfStream() {
            if (ended.compareAndSet(false, true)) {
                target.endOfStream();
            }
        }
    }
}
