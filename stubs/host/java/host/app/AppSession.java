/*
 * The start: the app in its host (not rebuilt). Robolectric plays the Android device, as in the tests:
 * the manifest's Application and launcher activity come up as Android starts them, a printer stand-in
 * listens on 127.0.0.1, and each line of standard input plays Dart or the device:
 *   call <method> [json args]                     Dart calls zebra_aps/method; the reply is printed
 *   listen <callbacks|usb_discovery> [json args]  Dart listens to zebra_aps/<name>; events are printed as they come
 *   answer <method> <json>                        Dart's answer when Java calls <method> (Java's calls and pushed routes are printed)
 *   pref <key> <value>                            writes FlutterSharedPreferences (true/false, a whole number or text)
 *   sql <statement> [json values]                 runs on PrinterInfo.db, made from the shipped schema at the start; the
 *                                                 values, a JSON array, are bound to the statement's ? placeholders
 *   grant <permission>                            grants a runtime permission (BLUETOOTH_SCAN or android.permission.BLUETOOTH_SCAN)
 *   printer                                       what the printer stand-in received since the last look
 *   bt <mac> <name>                               a Bluetooth printer (the stand-in), found and bonded
 *   usb-attach <name> <serial> <product>          plugs in a USB printer (the stand-in); usb-detach <name> unplugs it
 *   usb-grant <name>                              the user grants the app the USB printer (and answers its request)
 *   nfc <text>, nfc-intent <text>                 a printer's NFC tag holding the text: read in reader mode, or
 *                                                 dispatched to the app as an NDEF_DISCOVERED intent
 *   print <pdf> [copies] [printer id]             prints a PDF file through the print service (print spooler stand-in):
 *                                                 published printers, the job's states and progress and notifications
 *   cancel                                        asks the print service to cancel the last print job
 *   help, quit                                    (the end of the input quits too)
 * A call waits for its reply, a listen on callbacks for the end of its stream and a print for the end of
 * its job (a cancel line that comes meanwhile is carried out at once), at most WAIT_MS (a call of
 * requestPermission until a usb-grant line is next); what
 * comes later is printed when it comes. Between lines the main looper runs, on real time, the work the
 * app posts to it. Network discovery asks the stand-in only (the system properties discovery.targets,
 * discovery.port and discovery.timeoutMs). AppStart runs this class; it is no test.
 */
package host.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.print.PrintJobId;
import android.print.PrinterId;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zebra.channelaps.service.ChannelPrintService;

import host.device.BluetoothPrinters;
import host.device.NfcTags;
import host.device.UsbPrinters;
import host.print.PrintSpooler;
import host.print.ShadowPdfRenderer;
import host.printer.PrinterStandIn;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, BluetoothPrinters.ShadowAdapter.class,
        BluetoothPrinters.ShadowDevice.class, BluetoothPrinters.ShadowSocket.class, UsbPrinters.ShadowManager.class,
        UsbPrinters.ShadowConnection.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    /** System property with the stand-in's arguments, as its own main takes them: ports raw status discovery snmp, settings file, folder. */
    static final String ARGS = "app.printer.args";
    private static final long WAIT_MS = 30000;
    private static final ObjectMapper JSON = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    private interface Command {
        void run(String args) throws Exception;
    }

    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, String> usage = new LinkedHashMap<>();
    private final Map<String, Object> answers = Collections.synchronizedMap(new HashMap<>());
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
    private PrintSpooler spooler;
    private PrintJobId job;
    private Application app;
    private DartExecutor dart;
    private SQLiteDatabase db;
    private PrinterStandIn printer;
    private ActivityController<? extends Activity> activity;
    private int printerSeen;
    private long clock = System.nanoTime();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String args = System.getProperty(ARGS, "").trim();
        printer = PrinterStandIn.fromArgs(args.isEmpty() ? new String[0] : args.split("\\s+"), 0, 0, 0, 0);
        System.setProperty("discovery.targets", "127.0.0.1");
        System.setProperty("discovery.port", String.valueOf(printer.discoveryPort()));
        System.setProperty("discovery.timeoutMs", "2000");
        db = PrinterInfoDb.open(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NfcTags.enable(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(launcher, launch).setup();
        dart = FlutterEngineCache.getInstance().get("cached_flutter_engine").getDartExecutor();
        dart.setDartHandler("zebra_aps/method", this::fromJava);
        dart.setDartHandler("flutter/navigation", (call, result) -> say("route " + call.arguments));
        register();

        say("app: " + app.getClass().getName() + " and " + launcher.getName() + " started, Dart entrypoint "
                + dart.getEntrypointFunctionName() + ", crash reports " + crashReports());
        say("printer stand-in on 127.0.0.1: raw " + printer.rawPort() + ", status " + printer.statusPort() + ", discovery "
                + printer.discoveryPort() + ", snmp " + printer.snmpPort() + " (network discovery asks only this one)");
        say("connect with: call connectPrinter {\"type\":\"network\",\"address\":\"127.0.0.1:" + printer.rawPort()
                + "\",\"FRIENDLY_NAME\":\"x\"}");
        say("save it for print with: sql INSERT INTO printer_info (printer_id, friendly_name, mac_address, connection_type, dpi,"
                + " width, length, model, fitToPage, media_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " + json(List.of("lp",
                "Label printer", "127.0.0.1:" + printer.rawPort(), "network", 203, 812, 1218, "ZD421", 1, "gap")));
        say("help lists the commands");

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                say("error: standard input: " + e);
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        for (String line = next(lines); !line.trim().equals("quit"); line = next(lines)) {
            handle(line.trim());
        }
        activity.pause().stop().destroy();
        printer.stop();
        say("bye");
    }

    /** The commands: Dart's calls, listens and answers, the app's preferences and database, the devices and the print dialog. */
    private void register() {
        command("call", "<method> [json args]", "Dart calls zebra_aps/method", this::call);
        command("listen", "<callbacks|usb_discovery> [json args]", "Dart listens to zebra_aps/<name>", this::listen);
        command("answer", "<method> <json>", "Dart's answer when Java calls <method>", this::answer);
        command("pref", "<key> <value>", "writes FlutterSharedPreferences, e.g. pref flutter.crashAnalytics false", this::pref);
        command("sql", "<statement> [json values]", "runs on PrinterInfo.db, the values bound to its ? placeholders", this::sql);
        command("grant", "<permission>", "grants a runtime permission, e.g. grant BLUETOOTH_SCAN", this::grant);
        command("printer", "", "what the printer stand-in received since the last look", args -> printer());
        command("print", "<pdf> [copies] [printer id]", "prints a PDF file through the print service, on the first printer"
                + " published from PrinterInfo.db or the one given; waits for the job's end (a cancel line cancels it)", this::print);
        command("cancel", "", "asks the print service to cancel the last print job", args -> cancel());
        command("bt", "<mac> <name>", "a Bluetooth printer bridged to the stand-in, found and bonded", this::bt);
        command("usb-attach", "<name> <serial> <product>", "plugs in a USB printer bridged to the stand-in, e.g. usb-attach"
                + " /dev/bus/usb/001/002 XXQ123 LP4-203", this::usbAttach);
        command("usb-detach", "<name>", "unplugs the USB printer", this::usbDetach);
        command("usb-grant", "<name>", "the user grants the app the USB printer, answering its request", this::usbGrant);
        command("nfc", "<text>", "a tag holding the text, read in reader mode, e.g. nfc http://www.zebra.com/apps/r/nfc?mB=AC3FA4010203&c=x",
                this::nfc);
        command("nfc-intent", "<text>", "a tag holding the text, dispatched to the app as an NDEF_DISCOVERED intent", this::nfcIntent);
        command("help", "", "this list", args -> usage.forEach((name, text) -> say("  " + name + " " + text)));
        usage.put("quit", " ends the start");
    }

    private void command(String name, String args, String text, Command command) {
        commands.put(name, command);
        usage.put(name, args + "  " + text);
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] parts = line.split("\\s+", 2);
        Command command = commands.get(parts[0]);
        if (command == null) {
            say("error: unknown command '" + parts[0] + "' (help lists the commands)");
            return;
        }
        try {
            command.run(parts.length > 1 ? parts[1].trim() : "");
        } catch (Exception e) {
            String why = e instanceof JsonProcessingException ? "bad JSON: " + ((JsonProcessingException) e).getOriginalMessage()
                    : e.getMessage() != null ? e.getMessage() : e.toString();
            say("error: " + parts[0] + ": " + why + " (usage: " + parts[0] + " " + usage.get(parts[0]) + ")");
        }
    }

    private void call(String args) throws JsonProcessingException {
        String[] parts = words(args);
        String method = parts[0];
        AtomicBoolean done = new AtomicBoolean();
        dart.callFromDart("zebra_aps/method", method, parse(parts[1]), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                say("reply " + method + ": " + json(result));
                done.set(true);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                say("reply " + method + ": error " + errorCode + " (" + errorMessage + ")");
                done.set(true);
            }

            @Override
            public void notImplemented() {
                say("reply " + method + ": not implemented");
                done.set(true);
            }
        });
        // The user's answer to a permission request comes as a later line: the wait ends when it is next.
        await(() -> done.get() || method.equals("requestPermission") && String.valueOf(lines.peek()).trim().startsWith("usb-grant"),
                "the reply to " + method);
    }

    private void listen(String args) throws JsonProcessingException {
        String[] parts = words(args);
        String name = parts[0];
        if (!name.equals("callbacks") && !name.equals("usb_discovery")) {
            throw new IllegalArgumentException("no stream '" + name + "'");
        }
        AtomicBoolean ended = new AtomicBoolean();
        dart.listenFromDart("zebra_aps/" + name, parse(parts[1]), new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                say("event " + name + ": " + json(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                say("event " + name + ": error " + errorCode + " (" + errorMessage + ")");
            }

            @Override
            public void endOfStream() {
                say("event " + name + ": end");
                ended.set(true);
            }
        });
        // usb_discovery sends its list at once and stays open for the changes.
        if (name.equals("callbacks")) {
            await(ended::get, "the end of " + name);
        }
    }

    private void answer(String args) throws JsonProcessingException {
        String[] parts = words(args);
        if (parts[1].isEmpty()) {
            throw new IllegalArgumentException("no answer given");
        }
        answers.put(parts[0], parse(parts[1]));
        say("Dart answers " + parts[0] + " with " + parts[1]);
    }

    /** Dart's side of zebra_aps/method: Java's calls, answered as set by answer. */
    private void fromJava(MethodCall call, MethodChannel.Result result) {
        if (answers.containsKey(call.method)) {
            Object answer = answers.get(call.method);
            say("java calls " + call.method + " " + json(call.arguments) + ", Dart answers " + json(answer));
            result.success(answer);
        } else {
            say("java calls " + call.method + " " + json(call.arguments) + ", Dart has no answer (see answer)");
            result.notImplemented();
        }
    }

    private void pref(String args) {
        String[] parts = words(args);
        Object value;
        try {
            value = JSON.readValue(parts[1], Object.class);
        } catch (JsonProcessingException e) {
            value = parts[1];
        }
        SharedPreferences.Editor editor = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(parts[0], (Boolean) value);
        } else if (value instanceof Integer || value instanceof Long) {
            editor.putLong(parts[0], ((Number) value).longValue());
        } else if (value instanceof String && !parts[1].isEmpty()) {
            editor.putString(parts[0], (String) value);
        } else {
            throw new IllegalArgumentException("the value is true, false, a whole number or text");
        }
        editor.commit();
        say("pref " + parts[0] + " = " + json(value) + ", crash reports " + crashReports());
    }

    private void sql(String args) {
        if (args.isEmpty()) {
            throw new IllegalArgumentException("no statement");
        }
        // The values are the JSON array that ends the line, if one does.
        String statement = args;
        List<?> values = List.of();
        for (int at = args.indexOf('['); at > 0; at = args.indexOf('[', at + 1)) {
            try {
                values = JSON.readValue(args.substring(at), List.class);
                statement = args.substring(0, at).trim();
                break;
            } catch (JsonProcessingException e) {
                // not the values: a bracket inside the statement
            }
        }
        if (!statement.toLowerCase().matches("(select|pragma|with)\\b.*")) {
            db.execSQL(statement, values.toArray());
            say("sql: done");
            return;
        }
        try (Cursor rows = db.rawQuery(statement, values.stream().map(String::valueOf).toArray(String[]::new))) {
            while (rows.moveToNext()) {
                StringBuilder row = new StringBuilder("row:");
                for (int i = 0; i < rows.getColumnCount(); i++) {
                    row.append(i == 0 ? " " : ", ").append(rows.getColumnName(i)).append('=').append(rows.getString(i));
                }
                say(row.toString());
            }
            say("sql: " + rows.getCount() + " rows");
        }
    }

    private void grant(String permission) {
        if (permission.isEmpty()) {
            throw new IllegalArgumentException("no permission");
        }
        String name = permission.contains(".") ? permission : "android.permission." + permission;
        shadowOf(app).grantPermissions(name);
        say("granted " + name);
    }

    /** The print dialog's part: discovery, the printer tracked, the job queued; then waits for the job's end. */
    private void print(String args) throws Exception {
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s+");
        if (a.length == 0 || a.length > 3) {
            throw new IllegalArgumentException("give a PDF file, then optionally the copies and a printer id");
        }
        File pdf = new File(a[0]);
        if (!pdf.isFile()) {
            throw new IllegalArgumentException("no file " + pdf.getAbsolutePath());
        }
        if (a.length > 1 && !a[1].matches("[1-9]\\d{0,2}")) {
            throw new IllegalArgumentException("the copies are a whole number from 1 to 999");
        }
        if (spooler == null) {
            spooler = new PrintSpooler(ChannelPrintService.class, AppSession::say);
        }
        spooler.discover();
        runLooper();
        if (spooler.printers().isEmpty()) {
            throw new IllegalStateException("no printer is published; save one in PrinterInfo.db with sql (see the start's lines)");
        }
        PrinterId printerId = spooler.printers().keySet().iterator().next();
        if (a.length > 2) {
            printerId = spooler.printers().keySet().stream().filter(id -> id.getLocalId().equals(a[2])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no printer '" + a[2] + "' is published"));
        }
        spooler.track(printerId);
        runLooper();
        PrintJobId queued = spooler.print(pdf, pdf.getName(), a.length > 1 ? Integer.parseInt(a[1]) : 1, printerId);
        job = queued;
        await(() -> {
            String line = lines.peek();
            if (line != null && line.trim().equals("cancel")) {
                handle(lines.poll().trim());
            }
            return spooler.ended(queued);
        }, "the end of the print job");
    }

    private void cancel() throws Exception {
        if (job == null) {
            throw new IllegalStateException("no print job yet");
        }
        if (spooler.ended(job)) {
            throw new IllegalStateException("the last print job has ended already");
        }
        spooler.cancel(job);
        say("cancel asked for job " + spooler.job(job).getLabel());
    }

    private void bt(String args) {
        String[] parts = words(args);
        String mac = parts[0].toUpperCase(Locale.ROOT);
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new IllegalArgumentException("'" + parts[0] + "' is no Bluetooth address (AC:3F:A4:01:02:03)");
        }
        if (parts[1].isEmpty()) {
            throw new IllegalArgumentException("no name");
        }
        BluetoothPrinters.add(mac, parts[1], printer, true);
        say("bluetooth printer " + mac + " (" + parts[1] + "), bonded and in range; connect with: call connectPrinter {\"type\":"
                + "\"bluetooth\",\"address\":\"" + mac + "\",\"FRIENDLY_NAME\":" + json(parts[1]) + "}");
    }

    private void usbAttach(String args) {
        String[] parts = args.split("\\s+", 3);
        if (parts.length < 3) {
            throw new IllegalArgumentException("give the device name, the serial number and the product name");
        }
        UsbDevice device = UsbPrinters.attach(app, parts[0], parts[1], parts[2], printer);
        say("usb printer " + parts[0] + " attached (" + parts[2] + ", serial " + parts[1] + "); the app may use it after: call"
                + " requestPermission {\"address\":\"" + parts[0] + "\"} and usb-grant " + parts[0]);
        // Android starts the activity whose filter names the device: MainActivity, singleTop, gets it in onNewIntent.
        activity.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private void usbDetach(String name) {
        UsbPrinters.detach(app, name);
        say("usb printer " + name + " detached");
    }

    private void usbGrant(String name) throws Exception {
        boolean asked = UsbPrinters.answer(app, name, true);
        say("usb printer " + name + ": permission granted" + (asked ? ", the app's request answered" : " (the app had not asked)"));
    }

    private void nfc(String text) {
        if (text.isEmpty()) {
            throw new IllegalArgumentException("no text");
        }
        say("tag held to the device: " + text);
        if (!NfcTags.read(app, text)) {
            throw new IllegalStateException("no activity has reader mode on");
        }
    }

    private void nfcIntent(String text) {
        if (text.isEmpty()) {
            throw new IllegalArgumentException("no text");
        }
        say("tag dispatched to the app as NDEF_DISCOVERED: " + text);
        activity.newIntent(NfcTags.intent(text));
    }

    private void printer() {
        List<String> received = printer.commands();
        if (received.size() == printerSeen) {
            say("printer: nothing new");
        }
        for (String command : received.subList(printerSeen, received.size())) {
            // A printed page is a long hex graphic: its start and end are enough to see.
            say("printer got: " + (command.length() > 300 ? visible(command.substring(0, 200)) + " ... "
                    + visible(command.substring(command.length() - 40)) + " (" + command.length() + " characters)" : visible(command)));
        }
        printerSeen = received.size();
    }

    /** Waits for the next line while the main looper runs. */
    private String next(BlockingQueue<String> lines) throws InterruptedException {
        String line;
        do {
            line = lines.poll(20, TimeUnit.MILLISECONDS);
            runLooper();
        } while (line == null);
        return line;
    }

    private void await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            runLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (!done.getAsBoolean()) {
            say("(still waiting for " + what + "; it is printed when it comes)");
        }
    }

    /** Runs what is due on the main looper, its clock following real time. */
    private void runLooper() {
        long now = System.nanoTime();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        } catch (RuntimeException e) {
            say("error: the app's main thread threw " + e);
        }
        clock = now;
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notified.add(notification)) {
                say("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private String crashReports() {
        return FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled() ? "on" : "off";
    }

    /** The first word, and the rest ("" if none). */
    private static String[] words(String args) {
        String[] parts = args.split("\\s+", 2);
        if (parts[0].isEmpty()) {
            throw new IllegalArgumentException("missing arguments");
        }
        return new String[] {parts[0], parts.length > 1 ? parts[1].trim() : ""};
    }

    private static Object parse(String json) throws JsonProcessingException {
        return json.isEmpty() ? null : JSON.readValue(json, Object.class);
    }

    private static String json(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return String.valueOf(value);
        }
    }

    private static String visible(String text) {
        StringBuilder shown = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\r') {
                shown.append("\\r");
            } else if (c == '\n') {
                shown.append("\\n");
            } else if (c < 0x20) {
                shown.append(String.format("\\x%02x", (int) c));
            } else {
                shown.append(c);
            }
        }
        return shown.toString();
    }

    private static void say(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
