package com.zebra.channelaps.managers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import com.zebra.channelaps.ChannelApplication;
import com.zebra.channelaps.channel.ZebraUsbDiscoveryChannel;
import com.zebra.channelaps.service.ChannelPrinter;
import com.zebra.channelaps.service.ChannelPrinterInfo;
import com.zebra.channelaps.utils.Constants;
import com.zebra.channelaps.utils.DatabaseHelper;
import com.zebra.channelaps.utils.Log;
import com.zebra.channelaps.utils.ZebraPrinterUtils;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.settings.SettingsValues;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Process-wide singleton for USB printer access. It holds a single pending permission request:
 * selectedUsbDevice and result are overwritten by each new request and answered by the broadcast
 * receiver.
 */
public class ZebraUsbManager {

    public static ZebraUsbManager sZebraUsbManager;

    private final String TAG = ZebraUsbManager.class.getSimpleName();

    private volatile PrinterInfo mPrinterInfo;

    /**
     * Broadcast Receiver to handle the permission request result and device detachment
     */
    private final BroadcastReceiver zebraUsbBroadcastReceiver = new ZebraUsbBroadcastReceiver();

    UsbManager manager = (UsbManager) ChannelApplication.getAppContext().getSystemService(Context.USB_SERVICE);

    public MethodChannel methodChannel;

    public MethodChannel.Result result;

    public UsbDevice selectedUsbDevice;

    private ZebraUsbManager() {}

    /**
     * The first call creates the instance. Later calls return that same object.
     */
    public static ZebraUsbManager getInstance() {
        if (sZebraUsbManager == null) {
            sZebraUsbManager = new ZebraUsbManager();
        }
        return sZebraUsbManager;
    }

    /**
     * Get the device on the matching device name
     *
     * @param   deviceName the device name to match
     * @return  the zebra usb device matching the device name
     */
    public UsbDevice getDevice(String deviceName) {
        // Returns null when no attached device has this name. The system device list is keyed by
        // device name.
        return manager.getDeviceList().get(deviceName);
    }

    /**
     * Get zebra usb map
     *
     * @return a map of devices
     */
    public HashMap<String, String> getUsbDiscoveryMap() {
        // Only devices accepted by isZebraUsbDevice are included. Keys are device names and values
        // are product names.
        HashMap<String, String> devices = new HashMap<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (ZebraPrinterUtils.isZebraUsbDevice(device)) {
                devices.put(device.getDeviceName(), device.getProductName());
            }
        }
        return devices;
    }

    /**
     * Get USB Printer Info
     *
     * @param printerId the current device
     * @param channelPrinter the channel printer to get the printer info for
     */
    public synchronized PrinterInfo getUsbPrinterInfo(PrinterId printerId, ChannelPrinter channelPrinter) throws InterruptedException {

        mPrinterInfo = null;
        try {
            Thread usbInfoThread = new Thread(() -> {

                Connection connection = SelectedPrinterManager.getInstance().getSelectedPrinterConnection();
                try {

                    ChannelPrinterInfo channelPrinterInfo = channelPrinter.getPrinterInfo();
                    connection.open();

                    // Check if printer is supported
                    String printerDeviceLanguage = SGD.GET("device.languages", connection);
                    // Printers whose language list lacks "zpl" give a null result.
                    if (!printerDeviceLanguage.contains("zpl")) {
                        Log.e(TAG, "getUsbPrinterInfo - non zpl language");
                        mPrinterInfo = null;
                        connection.close();
                        return;
                    }

                    String linkOsVersion = SGD.GET("appl.link_os_version", connection);
                    // "?" or an empty value means the version is not reported, and the printer is
                    // accepted. Reported versions below 5.2, for example "4.3", give a null
                    // result.
                    if (!linkOsVersion.equals("?") && !linkOsVersion.equals("") && Double.parseDouble(linkOsVersion) < Constants.MIN_LINK_OS_SUPPORT_VERSION) {
                        Log.e(TAG, "getUsbPrinterInfo - unsupported linkOS version");
                        mPrinterInfo = null;
                        connection.close();
                        return;
                    }

                    // Check if the printer already exists
                    String serialNumber = SGD.GET("device.unique_id", connection);
                    // A printer already stored under this serial number reuses its saved settings
                    // and is not queried again.
                    ChannelPrinterInfo existingPrinterInfo = DatabaseHelper.getDatabaseInstance().getUsbPrinter(serialNumber);

                    if (existingPrinterInfo == null) {
                        String[] zplKeys = new String[]{
                                "device.friendly_name",
                                "ezpl.media_type",
                                "media.speed",
                                "print.tone_zpl",
                                "ezpl.print_width",
                                "zpl.label_length",
                                "head.resolution.in_dpi",
                                "device.oem.model_name"
                        };

                        List<String> keyList = new ArrayList<>(Arrays.asList(zplKeys));
                        LinkOsInformation linkOsInformation = new LinkOsInformation(linkOsVersion);
                        PrinterLanguage printerLanguage = PrinterLanguage.getLanguage(printerDeviceLanguage);
                        Map<String, String> zebraPrinterValues =
                                new SettingsValues().getValues(keyList, connection, printerLanguage, linkOsInformation);

                        Log.i(TAG, "getUsbPrinterInfo - " + zebraPrinterValues.toString());

                        // DPI, label length and print width are required and must parse as
                        // integers. A missing value throws from requireNonNull.
                        channelPrinterInfo.setDpi(Integer.parseInt(Objects.requireNonNull(zebraPrinterValues.get("head.resolution.in_dpi"))));
                        channelPrinterInfo.setMediaType(zebraPrinterValues.get("ezpl.media_type"));
                        channelPrinterInfo.setHeight(Integer.parseInt(Objects.requireNonNull(zebraPrinterValues.get("zpl.label_length"))));
                        channelPrinterInfo.setModel(zebraPrinterValues.get("device.oem.model_name"));
                        channelPrinterInfo.setWidth(Integer.parseInt(Objects.requireNonNull(zebraPrinterValues.get("ezpl.print_width"))));
                        channelPrinterInfo.setPrinterName(zebraPrinterValues.get("device.friendly_name"));
                        // New printers start with fit-to-page enabled.
                        channelPrinterInfo.setFitToPage(1);
                    } else {
                        // The stored record takes the current address and printer id before it
                        // replaces the channel printer's info.
                        existingPrinterInfo.setAddress(channelPrinterInfo.getAddress());
                        existingPrinterInfo.setPrinterId(channelPrinterInfo.getPrinterId());
                        channelPrinter.updatePrinterInfo(existingPrinterInfo);
                        channelPrinterInfo = existingPrinterInfo;
                    }
                    // The printer is not contacted after this point. The rest is built from
                    // channelPrinterInfo.
                    connection.close();

                    // Build the printer info with the label size and resolution
                    int dpi = channelPrinterInfo.getDpi();
                    // Width and height are stored in dots, so dividing by DPI gives inches. For
                    // example, 812 dots at 203 dpi is 4.0 in.
                    float width = (float) channelPrinterInfo.getWidth() / dpi;
                    float height = (float) channelPrinterInfo.getHeight() / dpi;

                    if (channelPrinterInfo.isVariableLengthEnabled()) {
                        // With variable length enabled, the preview length replaces the label
                        // length as the page height.
                        height = (float) channelPrinterInfo.getPreviewLength() / dpi;
                    }

                    String labelSize = ZebraPrinterUtils.getLabelSizeText(width, height);

                    PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);
                    // MediaSize takes thousandths of an inch, so 4.0 in becomes 4000. The label
                    // text serves as both id and label.
                    builder.addMediaSize(new PrintAttributes.MediaSize(labelSize, labelSize, (int) (width * 1000), (int) (height * 1000)), true);
                    // Only the printer's own resolution is offered, in both directions.
                    builder.addResolution(new PrintAttributes.Resolution(String.valueOf(dpi), String.valueOf(dpi), dpi, dpi), true);
                    builder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
                    builder.setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE, PrintAttributes.DUPLEX_MODE_NONE);
                    // Zero margins let content reach the label edge.
                    builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));

                    String description = channelPrinterInfo.getAddress() + " - " + channelPrinterInfo.getModel();
                    PrinterInfo.Builder printerInfoBuilder = new PrinterInfo.Builder(printerId, channelPrinterInfo.getPrinterName(), PrinterInfo.STATUS_IDLE)
                            .setDescription(description);

                    printerInfoBuilder.setCapabilities(builder.build());
                    mPrinterInfo = printerInfoBuilder.build();

                } catch (ConnectionException | ZebraPrinterLanguageUnknownException | ZebraIllegalArgumentException
                         | NumberFormatException | NullPointerException e) {
                    // A missing or non-numeric value leaves the result null, as a failed query does.
                    Log.e(TAG, "USB Fetch Settings Exception : " + e.getMessage());
                } finally {
                    connection.close();
                }

            });
            usbInfoThread.setName("getUsbPrinterInfo");
            usbInfoThread.start();
            // join() makes the worker's result ready before mPrinterInfo is read. The field is
            // volatile, so the worker's write is visible here.
            usbInfoThread.join();
        } catch (InterruptedException e) {
            // The InterruptedException is rethrown unchanged to the caller.
            throw sneakyThrow(e);
        }

        return mPrinterInfo;
    }

    /**
     * Register the broadcast receiver to the parent calling context
     *
     * @param context the calling context
     */
    public void registerUsbEventReceiver(Context context) {
        // One receiver instance handles both the permission result and device detachment.
        IntentFilter usbPermissionActionIntentFilter = new IntentFilter("com.zebra.channelaps.USB_PERMISSION");
        IntentFilter usbDetachedFilter =  new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver export flag constants exist from API 33. Older versions use the
            // overload without flags.
            // The permission result comes from the app's own PendingIntent, so other apps are kept out.
            context.registerReceiver(zebraUsbBroadcastReceiver, usbPermissionActionIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(zebraUsbBroadcastReceiver, usbDetachedFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(zebraUsbBroadcastReceiver, usbPermissionActionIntentFilter);
            context.registerReceiver(zebraUsbBroadcastReceiver, usbDetachedFilter);
        }
    }

    /**
     * Request the permission on the USB device with the matching input device name and return result through input result object
     *
     * @param deviceName the device name
     * @param context the calling context
     * @param result the usb result
     */
    public void requestPermission(String deviceName, Context context, MethodChannel.Result result) {
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (!manager.hasPermission(deviceList.get(deviceName))) {
            // Stored so the receiver can report the outcome. A second request before the answer
            // replaces both values.
            selectedUsbDevice = deviceList.get(deviceName);
            this.result = result;
            Intent permissionIntent = new Intent("com.zebra.channelaps.USB_PERMISSION");
            // Lets the broadcast reach the app even if it is in the stopped state.
            permissionIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // The same action and request code 0 yield the same PendingIntent for every request.
            // It is immutable, so its intent cannot be filled in by the sender.
            PendingIntent permissionPendingIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_IMMUTABLE);
            manager.requestPermission(deviceList.get(deviceName), permissionPendingIntent);
        } else {
            // When permission is already held, the answer comes at once and no broadcast follows.
            result.success(true);
        }
    }

    /**
     * Set the method channel to update on USB statuses
     *
     * @param methodChannel the method channel to notify
     */
    public void setMethodChannel(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
    }

    /**
     * Unregister the USB Broadcast receiver
     *
     * @param context the calling context
     */
    public void unregisterUsbEventReceiver(Context context) {
        // Both filters were registered on this one receiver, so a single call removes both.
        context.unregisterReceiver(zebraUsbBroadcastReceiver);
    }

    /**
     * Call the usb event sink to refresh the usb printers
     */
    public void updateUsbPrinters() {
        if (ZebraUsbDiscoveryChannel.getInstance().getUsbEventSink() != null) {
            // Sends the full current device map. This is skipped when no listener is attached.
            ZebraUsbDiscoveryChannel.getInstance().getUsbEventSink().success(getUsbDiscoveryMap());
        }
    }

    /**
     * Rethrow a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception propagates unwrapped.
        // The RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Broadcast receiver to report the USB permission result and handle detaching printer from device
     */
    class ZebraUsbBroadcastReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zebra.channelaps.USB_PERMISSION".equals(action)) {
                // Locks the receiver instance, not the ZebraUsbManager.
                synchronized (this) {
                    // The outcome is taken from hasPermission rather than from the intent extras. The
                    // pending result is answered once, so a later broadcast finds none.
                    if (result == null) {
                        return;
                    }
                    if (manager.hasPermission(selectedUsbDevice)) {
                        result.success(true);
                    } else {
                        result.success(false);
                    }
                    result = null;
                }
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                updateUsbPrinters();
                // The device list is refreshed before Flutter is notified. methodChannel must have
                // been set through setMethodChannel.
                methodChannel.invokeMethod("showDetachSnackBar", null);
            }
        }
    }
}
