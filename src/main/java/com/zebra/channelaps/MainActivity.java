/*
 * Hosts the Flutter UI and links it to native printer code and NFC. configureFlutterEngine
 * registers the method channel and two event channels, caches the engine and gives a method
 * channel to the USB manager. onStart and onDestroy bracket the USB event receiver, and onResume
 * and onPause bracket NFC reader mode. NFC data arrives either in an NDEF intent or through reader
 * mode and is stored in NFCHelper. performNFCSearch then asks Dart whether to open the add-printer
 * route.
 */
package com.zebra.channelaps;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import androidx.annotation.Nullable;

import com.zebra.channelaps.channel.FlutterCommunicationChannel;
import com.zebra.channelaps.channel.ZebraUsbDiscoveryChannel;
import com.zebra.channelaps.managers.ZebraUsbManager;
import com.zebra.channelaps.nfc.NFCHelper;
import com.zebra.channelaps.utils.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity implements NfcAdapter.ReaderCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Used to call into Dart. It is set in configureFlutterEngine, which must run before
     * performNFCSearch uses it.
     */
    private MethodChannel methodChannel;

    @Override
    public void configureFlutterEngine( FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        FlutterCommunicationChannel communicationChannel =
                FlutterCommunicationChannel.getInstance(this);

        final ZebraUsbDiscoveryChannel usbPrinterDiscoveryChannel =
                ZebraUsbDiscoveryChannel.getInstance();

        // Calls and streams on these names go to the shared singletons, so the Dart side must use
        // the same channel names.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "zebra_aps/method")
                .setMethodCallHandler(communicationChannel);
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "zebra_aps/callbacks")
                .setStreamHandler(communicationChannel);
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "zebra_aps/usb_discovery")
                .setStreamHandler(usbPrinterDiscoveryChannel);
        // A second channel object on the method name that is used only for invoking Dart. It sets
        // no handler, so incoming calls still reach communicationChannel.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "zebra_aps/method");

        // Cached under this key so performNFCSearch can look up the engine and push a route.
        FlutterEngineCache.getInstance().put("cached_flutter_engine", flutterEngine);
        ZebraUsbManager.getInstance().setMethodChannel(methodChannel);
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // A launch from an NDEF tag starts Dart at the nfc entrypoint instead of the default one.
        if (isNDEFTagDiscovered(getIntent())) {
            return "nfc";
        }
        return super.getDartEntrypointFunctionName();
    }

    boolean isNDEFTagDiscovered( Intent intent) {
        // Compares only the action, ignoring case. A null intent or a null action gives false.
        return intent != null && intent.getAction() != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equalsIgnoreCase(intent.getAction());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZebraUsbManager.getInstance().unregisterUsbEventReceiver(getApplicationContext());
    }

    @Override
    protected void onNewIntent( Intent intent) {
        super.onNewIntent(intent);
        if (isNDEFTagDiscovered(intent)) {
            NFCHelper.getNfcScanData(intent);
            intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            performNFCSearch();
        }
        // A newly attached USB device refreshes the USB printer list.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            ZebraUsbManager.getInstance().updateUsbPrinters();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Reader mode is turned off here and back on in onResume, because the platform allows it
        // only while the activity is in the foreground.
        NFCHelper.disableReaderMode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        NFCHelper.enableReaderMode(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ZebraUsbManager.getInstance().registerUsbEventReceiver(getApplicationContext());
        // The launch intent is checked on every start, so its message extra is removed to stop a
        // later onStart from reading the same tag again. No search is started here.
        if (isNDEFTagDiscovered(getIntent())) {
            NFCHelper.getNfcScanData(getIntent());
            getIntent().removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Non-NDEF tags and tags with no cached message are ignored. Only the first record's
        // payload is kept, decoded with the platform default charset.
        if (Ndef.get(tag) != null) {
            final Ndef ndef = Ndef.get(tag);
            final NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage != null) {
                final String data = new String(ndefMessage.getRecords()[0].getPayload());
                NFCHelper.setNfcData(data);
                performNFCSearch();
            }
        }
    }

    void performNFCSearch() {
        FlutterEngine engine = FlutterEngineCache.getInstance().get("cached_flutter_engine");
        // invokeMethod has to run on the main thread, and reader-mode callbacks arrive on another
        // thread.
        runOnUiThread(() ->
                methodChannel.invokeMethod("isAttemptingPrinterConnection", null, new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {
                        // The route opens only when Dart answers false. A true or null answer
                        // leaves the screen unchanged, and so does a missing cached engine.
                        if (result != null && !((Boolean) result)) {
                            if (engine != null) {
                                engine.getNavigationChannel().pushRoute("/dashboard/add-nfc-printer");
                            }
                        }
                    }

                    @Override
                    public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        Log.i(TAG, "Error occurred while fetching connection status");
                    }

                    @Override
                    public void notImplemented() {
                        Log.i(TAG, "Method not implemented");
                    }
                }));
    }

}
