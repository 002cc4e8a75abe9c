/*
 * Receives every call and stream subscription on the zebra_aps method and callbacks channels and
 * routes them to the printer, Bluetooth and USB managers. One shared instance keeps the context
 * from its first creation and the sink of the current discovery stream. Each method call first
 * wraps its result so replies land on the main thread. It then uses a fresh
 * ZebraPrinterInteraction, so this class keeps no printer state between calls.
 */
package com.zebra.channelaps.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.channelaps.managers.BluetoothStateManager;
import com.zebra.channelaps.managers.PrinterDiscoveryManager;
import com.zebra.channelaps.managers.ZebraPrinterInteraction;
import com.zebra.channelaps.managers.ZebraUsbManager;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

public class FlutterCommunicationChannel implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Created by the first getInstance call. Later calls return this instance and ignore their
     * context argument.
     */
    private static FlutterCommunicationChannel channel;
    private EventChannel.EventSink mEventSink;
    private Context mContext;

    private FlutterCommunicationChannel(Context context) { this.mContext = context; }

    public static FlutterCommunicationChannel getInstance(Context context) {
        if (channel == null) {
            channel = new FlutterCommunicationChannel(context);
        }
        return channel;
    }

    /**
     * The engine takes replies only on the main thread, and the interaction's workers answer from
     * their own threads, so every reply is posted to the main thread.
     */
    private static MethodChannel.Result onMainThread(MethodChannel.Result result) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Every reply is posted, even one made on the main thread, so it reaches Dart on a later
        // turn of the loop rather than inside onMethodCall.
        return new MethodChannel.Result() {
            @Override
            public void success(Object value) { mainHandler.post(() -> result.success(value)); }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                mainHandler.post(() -> result.error(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() { mainHandler.post(result::notImplemented); }
        };
    }

    @Override
    public void onCancel(Object arguments) { mEventSink = null; }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Discovery starts only for a map whose call entry is startDiscovery. Any other argument
        // leaves the sink unchanged and starts nothing, and the type entry is passed on as a
        // string.
        if (arguments instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) arguments;
            if (map.get("call").equals("startDiscovery")) {
                 mEventSink = events;
                if (mEventSink != null) {
                    // A new manager is created for each subscription, so two listens start two
                    // separate discoveries.
                    PrinterDiscoveryManager discoveryManager = new PrinterDiscoveryManager();
                    discoveryManager.startPrinterDiscovery(mContext, mEventSink, map.get("type").toString());
                }
            }
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String address;
        String friendlyName;
        String command;
        Map<String, String> settingsToChangeNewValue;
        Map<String, String> settingsToChangeOldValue;
        List<String> key;
        // Rebinding result here makes every branch below, including the ones that answer at once,
        // reply through the main-thread wrapper.
        result = onMainThread(result);
        // Created before the switch, so branches that never use it still allocate one.
        ZebraPrinterInteraction interaction = new ZebraPrinterInteraction();
        switch (methodCall.method) {
            case "isBtEnabled":
                BluetoothStateManager stateManager = new BluetoothStateManager();
                result.success(stateManager.isBtEnabled());
                break;
            case "connectPrinter":
                address = methodCall.argument("address");
                friendlyName = methodCall.argument("FRIENDLY_NAME");
                command = methodCall.argument("type");
                interaction.connect(command, address, friendlyName, result);
                break;
            case "disconnectPrinter":
                interaction.disconnect(result);
                break;
            case "getSettingsRange":
                key = methodCall.argument("key");
                interaction.getSettingsRange(key, result);
                break;
            case "getSettingsFromPrinter":
                key = methodCall.argument("key");
                interaction.getSettingsFromPrinter(key, result);

                break;
            case "updateSettingsToPrinter":
                // The newSettings argument is passed through without a cast and is typed by the
                // interaction's parameter.
                interaction.updateSettingsToPrinter(methodCall.argument("newSettings"), result);
                break;
            case "printConfiguration":
                interaction.printConfiguration(result);
                break;
            case "performTestPrint":
                settingsToChangeNewValue = methodCall.argument("newSettings");
                settingsToChangeOldValue = methodCall.argument("oldSettings");
                interaction.performTestPrint(settingsToChangeNewValue, settingsToChangeOldValue, result);
                break;
            case "refreshUsbPrintersList":
                ZebraUsbManager.getInstance().updateUsbPrinters();
                // Answers true as soon as updateUsbPrinters returns, without sending back the
                // printers found.
                result.success(true);
                break;
            case "restartPrinter":
                interaction.performRestart(result);
                break;
            case "calibrate":
                interaction.performCalibration(result);
                break;
            case "stopBluetoothDiscovery":
                BluetoothStateManager btStateManager = new BluetoothStateManager();
                btStateManager.stopBluetoothDiscovery(mContext);
                // Answers true even when the manager's permission check skips cancelling
                // discovery.
                result.success(true);
                break;
            case "requestPermission":
                address = methodCall.argument("address");
                // The application context is passed instead of the stored one, and the result is
                // handed on for the manager to answer.
                ZebraUsbManager.getInstance().requestPermission(address, mContext.getApplicationContext(), result);
                break;
            default:
                // Unknown method names reply notImplemented, which Dart receives as a
                // missing-plugin error.
                result.notImplemented();
                break;
        }
    }
}
