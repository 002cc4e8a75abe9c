package com.zebra.channelaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zebra.channelaps.channel.FlutterCommunicationChannel;
import com.zebra.channelaps.channel.ZebraUsbDiscoveryChannel;
import com.zebra.channelaps.managers.SelectedPrinterManager;
import com.zebra.channelaps.managers.ZebraUsbManager;
import com.zebra.channelaps.nfc.NFCHelper;
import com.zebra.channelaps.service.PrinterManager;
import com.zebra.channelaps.utils.DatabaseHelper;
import com.zebra.channelaps.utils.PreferenceUtils;
import com.zebra.sdk.comm.Connection;

import host.printer.PrinterStandIn;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The app as Android and Flutter run it: MainActivity started by Robolectric, Dart played through the
 * Flutter stand-in's messenger, a printer stand-in on loopback. Each test starts like a new process
 * (the app's singletons empty).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PrinterStandIn printer;
    protected ActivityController<MainActivity> activity;
    protected DartExecutor dart;
    private final Properties savedProperties = (Properties) System.getProperties().clone();

    @Before
    public void startApp() throws Exception {
        newProcess();
        printer = new PrinterStandIn().start();
        printer.setResetMillis(200);
        activity = launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stopApp() {
        System.setProperties(savedProperties);
        Connection connection = SelectedPrinterManager.getInstance().getSelectedPrinterConnection();
        if (connection != null) {
            connection.close();
        }
        activity.pause().stop().destroy();
        printer.stop();
    }

    /** Network discovery asks only the printer stand-in, and waits 300 ms for replies. */
    protected void discoverOnlyTheStandIn() {
        System.setProperty("discovery.targets", "127.0.0.1");
        System.setProperty("discovery.port", String.valueOf(printer.discoveryPort()));
        System.setProperty("discovery.timeoutMs", "300");
    }

    /** Starts MainActivity with the intent; Dart is then played on its engine. */
    protected ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, intent).setup();
        dart = FlutterEngineCache.getInstance().get("cached_flutter_engine").getDartExecutor();
        return started;
    }

    /** Empties the app's singletons, as a new process has them. */
    protected static void newProcess() throws IllegalAccessException {
        for (Class<?> type : List.of(FlutterCommunicationChannel.class, ZebraUsbDiscoveryChannel.class, SelectedPrinterManager.class,
                ZebraUsbManager.class, PrinterManager.class, DatabaseHelper.class, PreferenceUtils.class, NFCHelper.class)) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Dart calls zebra_aps/method and waits for the reply. */
    protected Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        dart.callFromDart("zebra_aps/method", method, arguments, reply);
        runUntil(() -> reply.done);
        return reply;
    }

    protected Reply connect(String address) {
        return call("connectPrinter", Map.of("type", "network", "address", address, "FRIENDLY_NAME", "x"));
    }

    protected Reply connect() {
        return connect("127.0.0.1:" + printer.rawPort());
    }

    /** Dart listens to the stream until it ends; errors come as "error CODE". */
    protected List<Object> listen(String channel, Object arguments) {
        AtomicBoolean ended = new AtomicBoolean();
        List<Object> events = startListening(channel, arguments, ended);
        runUntil(ended::get);
        return events;
    }

    /** Dart listens to the stream; the events come into the list as they are sent. */
    protected List<Object> startListening(String channel, Object arguments, AtomicBoolean ended) {
        List<Object> events = new CopyOnWriteArrayList<>();
        dart.listenFromDart(channel, arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add("error " + errorCode);
            }

            @Override
            public void endOfStream() {
                ended.set(true);
            }
        });
        return events;
    }

    /** What the printer stand-in received, once it has at least count commands. */
    protected List<String> received(int count) {
        runUntil(() -> printer.commands().size() >= count);
        return printer.commands();
    }

    /** Runs the main looper (the app posts there) until done, for at most 10 s. */
    protected static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(5_000_000);
        }
    }

    /** A reply as Dart sees it: the value, or "CODE: message", or "notImplemented". */
    protected static final class Reply implements MethodChannel.Result {
        volatile boolean done;
        Object value;
        String text;

        @Override
        public void success(Object result) {
            value = result;
            text = String.valueOf(result);
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = errorCode + ": " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
            done = true;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
