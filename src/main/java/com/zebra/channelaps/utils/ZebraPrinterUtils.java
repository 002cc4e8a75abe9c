/*
 * Helpers used between the printer SDK, the settings database and the UI. The key maps translate
 * setting names between the dotted printer form (COMMAND_) and database keys (DB_KEY_).
 * convertToDbKeyMap and convertToSgdKeyMap cover the same twelve pairs in opposite directions,
 * convertToDbKeyRangeMap covers a five-pair subset, and getSgdKey translates one key at a time.
 * The other helpers detect Zebra USB devices, check permissions, shape discovery results into
 * maps, turn images into bytes and format label sizes in the chosen unit.
 */
package com.zebra.channelaps.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;

import androidx.core.content.ContextCompat;

import com.zebra.channelaps.ChannelApplication;
import com.zebra.channelaps.R;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.graphics.internal.DitheredImageProvider;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class ZebraPrinterUtils {

    /**
     * A null device counts as not Zebra. Otherwise only the vendor id is compared, so any product
     * from that vendor matches.
     */
    public static boolean isZebraUsbDevice(UsbDevice usbDevice) {
        if (null != usbDevice) {
            return (usbDevice.getVendorId() == Constants.ZEBRA_USB_VID);
        }
        return false;

    }
    /**
     * Same check as Permissions.hasPermissions: true unless a listed permission is denied, and
     * true for null or empty input.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The keys equal Constants.ADDRESS, PRINTER_SETTINGS and TYPE. The type argument is stored as
     * given, for example Constants.BLUETOOTH.
     */
    public static Map convertDiscoveredPrinterToMap(DiscoveredPrinter printer, String type) {
        Map<String, Object> printerMap = new HashMap<>();
        printerMap.put("address", printer.address);
        printerMap.put("settings", printer.getDiscoveryDataMap());
        printerMap.put("type", type);
        return printerMap;
    }

    /**
     * All twelve keys are present in the result, and a setting absent from sdkMap maps to null.
     * For example, {"media.speed": "4"} gives print_speed 4 plus eleven null entries. Entries in
     * sdkMap outside the twelve are dropped.
     */
    public static Map convertToDbKeyMap(Map<String, String> sdkMap){
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put(Constants.DB_KEY_FRIENDLY_NAME, sdkMap.get(Constants.COMMAND_FRIENDLY_NAME));
        resultMap.put(Constants.DB_KEY_SERIAL_NUMBER, sdkMap.get(Constants.COMMAND_SERIAL_NUMBER));
        resultMap.put(Constants.DB_KEY_NETWORK_TYPE, sdkMap.get(Constants.COMMAND_NETWORK_TYPE));
        resultMap.put(Constants.DB_KEY_MEDIA_TYPE, sdkMap.get(Constants.COMMAND_MEDIA_TYPE));
        resultMap.put(Constants.DB_KEY_PRINT_SPEED, sdkMap.get(Constants.COMMAND_PRINT_SPEED));
        resultMap.put(Constants.DB_KEY_PRINT_DARKNESS, sdkMap.get(Constants.COMMAND_PRINT_TONE));
        resultMap.put(Constants.DB_KEY_APL_MODE, sdkMap.get(Constants.COMMAND_APL_MODE));
        resultMap.put(Constants.DB_KEY_PRINTER_LANGUAGE, sdkMap.get(Constants.COMMAND_DEVICE_LANGUAGES));
        resultMap.put(Constants.DB_KEY_WIDTH, sdkMap.get(Constants.COMMAND_PRINT_WIDTH));
        resultMap.put(Constants.DB_KEY_LENGTH, sdkMap.get(Constants.COMMAND_PRINT_LENGTH));
        resultMap.put(Constants.DB_KEY_DPI, sdkMap.get(Constants.COMMAND_DPI));
        resultMap.put(Constants.DB_KEY_MODEL, sdkMap.get(Constants.COMMAND_MODEL));
        return resultMap;
    }

    /**
     * Keeps only media type, speed, darkness, width and length. Other entries in sdkMap are
     * dropped, and any of the five that are missing become null.
     */
    public static Map convertToDbKeyRangeMap(Map<String, String> sdkMap){
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put(Constants.DB_KEY_MEDIA_TYPE, sdkMap.get(Constants.COMMAND_MEDIA_TYPE));
        resultMap.put(Constants.DB_KEY_PRINT_SPEED, sdkMap.get(Constants.COMMAND_PRINT_SPEED));
        resultMap.put(Constants.DB_KEY_PRINT_DARKNESS, sdkMap.get(Constants.COMMAND_PRINT_TONE));
        resultMap.put(Constants.DB_KEY_WIDTH, sdkMap.get(Constants.COMMAND_PRINT_WIDTH));
        resultMap.put(Constants.DB_KEY_LENGTH, sdkMap.get(Constants.COMMAND_PRINT_LENGTH));
        return resultMap;
    }

    /**
     * decodeByteArray needs encoded image bytes such as PNG or JPEG. The bitmap is wrapped for the
     * SDK and threshold-dithered into an in-memory stream, whose bytes are returned.
     */
    public static byte[] convertToGrayscale(byte[] byteArray){
        Bitmap newImage = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        ZebraImageAndroid zebraImageAndroid = (ZebraImageAndroid) ZebraImageFactory.getImage(newImage);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DitheredImageProvider.getThresheldDitheredImage(zebraImageAndroid, stream);
        return stream.toByteArray();
    }

    /**
     * Inverse of convertToDbKeyMap over the same twelve pairs. Values pass through unchanged as
     * Objects, and missing keys become null.
     */
    public static Map convertToSgdKeyMap(Map<String, Object> dbKeyMap){
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(Constants.COMMAND_FRIENDLY_NAME, dbKeyMap.get(Constants.DB_KEY_FRIENDLY_NAME));
        resultMap.put(Constants.COMMAND_SERIAL_NUMBER, dbKeyMap.get(Constants.DB_KEY_SERIAL_NUMBER));
        resultMap.put(Constants.COMMAND_NETWORK_TYPE, dbKeyMap.get(Constants.DB_KEY_NETWORK_TYPE));
        resultMap.put(Constants.COMMAND_MEDIA_TYPE, dbKeyMap.get(Constants.DB_KEY_MEDIA_TYPE));
        resultMap.put(Constants.COMMAND_PRINT_SPEED, dbKeyMap.get(Constants.DB_KEY_PRINT_SPEED));
        resultMap.put(Constants.COMMAND_PRINT_TONE, dbKeyMap.get(Constants.DB_KEY_PRINT_DARKNESS));
        resultMap.put(Constants.COMMAND_APL_MODE, dbKeyMap.get(Constants.DB_KEY_APL_MODE));
        resultMap.put(Constants.COMMAND_DEVICE_LANGUAGES, dbKeyMap.get(Constants.DB_KEY_PRINTER_LANGUAGE));
        resultMap.put(Constants.COMMAND_PRINT_WIDTH, dbKeyMap.get(Constants.DB_KEY_WIDTH));
        resultMap.put(Constants.COMMAND_PRINT_LENGTH, dbKeyMap.get(Constants.DB_KEY_LENGTH));
        resultMap.put(Constants.COMMAND_DPI, dbKeyMap.get(Constants.DB_KEY_DPI));
        resultMap.put(Constants.COMMAND_MODEL, dbKeyMap.get(Constants.DB_KEY_MODEL));
        return resultMap;
    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect; the result is a complete PNG
        // file in memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Width and height are taken in inches and multiplied by 2.54 for centimetres or 25.4 for
     * millimetres, then shown with two decimals. A 4 by 6 label in millimetres gives 101.60 and
     * 152.40, each followed by the unit_mm string. Any other stored unit, including the default
     * inches, uses the inch form with a double-quote mark.
     */
    public static String getLabelSizeText(float labelWidth, float labelHeight) {
        PreferenceUtils preferenceUtils = PreferenceUtils.getInstance(ChannelApplication.getAppContext());
        NumberFormat decimalFormat = new DecimalFormat("0.00");
        switch (preferenceUtils.getPrefMeasurementUnits()) {
            case Constants.UNIT_CM:
                return decimalFormat.format(labelWidth *2.54 )+ ChannelApplication.getAppContext().getString(R.string.unit_cm)+ " x " + decimalFormat.format(labelHeight *2.54)+ ChannelApplication.getAppContext().getString(R.string.unit_cm);
            case Constants.UNIT_MM:
                return decimalFormat.format(labelWidth *25.4) + ChannelApplication.getAppContext().getString(R.string.unit_mm) + " x " + decimalFormat.format(labelHeight *25.4) + ChannelApplication.getAppContext().getString(R.string.unit_mm);
            case Constants.UNIT_INCH:
            default:
                return decimalFormat.format(labelWidth) + "\" x " + decimalFormat.format(labelHeight) + "\"";
        }
    }

    /**
     * dbKey must not be null, because a switch on a null String throws NullPointerException. An
     * unknown key returns the empty string rather than null.
     */
    public static String getSgdKey(String dbKey){
        switch (dbKey){
            case Constants.DB_KEY_FRIENDLY_NAME:
                return Constants.COMMAND_FRIENDLY_NAME;
            case Constants.DB_KEY_SERIAL_NUMBER:
                return Constants.COMMAND_SERIAL_NUMBER;
            case Constants.DB_KEY_NETWORK_TYPE:
                return Constants.COMMAND_NETWORK_TYPE;
            case Constants.DB_KEY_MEDIA_TYPE:
                return Constants.COMMAND_MEDIA_TYPE;
            case Constants.DB_KEY_PRINT_SPEED:
                return Constants.COMMAND_PRINT_SPEED;
            case Constants.DB_KEY_PRINT_DARKNESS:
                return Constants.COMMAND_PRINT_TONE;
            case Constants.DB_KEY_APL_MODE:
                return Constants.COMMAND_APL_MODE;
            case Constants.DB_KEY_PRINTER_LANGUAGE:
                return Constants.COMMAND_DEVICE_LANGUAGES;
            case Constants.DB_KEY_WIDTH:
                return Constants.COMMAND_PRINT_WIDTH;
            case Constants.DB_KEY_LENGTH:
                return Constants.COMMAND_PRINT_LENGTH;
            case Constants.DB_KEY_DPI:
                return Constants.COMMAND_DPI;
            case Constants.DB_KEY_MODEL:
                return Constants.COMMAND_MODEL;
        }
        return "";
    }
}
