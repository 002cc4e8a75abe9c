/*
 * Collects the string and number constants the app shares across its parts: printer ports, intent
 * actions, error codes, map keys for discovered printers, printer setting names paired with
 * database column keys, channel names, unit labels and the USB vendor id. The COMMAND_ and DB_KEY_
 * groups form pairs that ZebraPrinterUtils translates in both directions. Several DB_KEY_ values
 * also name columns that DatabaseHelper reads, so renaming one side breaks those lookups.
 */
package com.zebra.channelaps.utils;

public class Constants {

    // SDK Default Port numbers
    public static final String PORT_NUMBER = "9100";
    public static final String JSON_PORT_NUMBER = "9200";

    public static final String ACTION_CHANNELAPS_REQUEST_ENABLE_BLUETOOTH = "com.zebra.channelaps.action.REQUEST_ENABLE";

    //Bottom Sheet Parameters
    public static final String BLUETOOTH_DISCOVERY_ERROR = "BLUETOOTH_DISCOVERY_ERROR";
    public static final String NETWORK_DISCOVERY_ERROR = "NETWORK_DISCOVERY_ERROR";
    public static final String USB_DISCOVERY_ERROR = "USB_DISCOVERY_ERROR";
    /**
     * PRINTER_SETTINGS and TYPE, with ADDRESS below, hold the same literal keys that
     * ZebraPrinterUtils.convertDiscoveredPrinterToMap writes, so its maps can be read back through
     * these constants.
     */
    public static final String PRINTER_SETTINGS = "settings";
    public static final String TYPE = "type";
    public static final String UNSUPPORTED_PRINTER_ERROR ="UNSUPPORTED_PRINTER_ERROR";

    //Discovery Parameters
    public static final String ADDRESS = "address";
    public static final String BLUETOOTH = "bluetooth";
    public static final String NETWORK = "network";
    public static final String NFC = "nfc";
    public static final String USB = "usb";
    public static final String FRIENDLY_NAME = "FRIENDLY_NAME";
    public static final String HARDWARE_ADDRESS = "HARDWARE_ADDRESS";
    public static final double MIN_LINK_OS_SUPPORT_VERSION = 5.2;
    public static final String IS_ATTEMPTING_PRINTER_CONNECTION = "isAttemptingPrinterConnection";
    public static final String PRINTER_CONNECTION_ERROR = "PRINTER_CONNECTION_ERROR";
    public static final String PRINTER_BONDING_ERROR = "PRINTER_BONDING_ERROR";
    public static final String SYSTEM_NAME = "SYSTEM_NAME";

    //Printer Status
    public static final String ERROR_MSG_PRINTER_NOT_CONNECTED = "Printer not connected";
    public static final String ERROR_MSG_NON_ZEBRA_PRINTER = "Not a Zebra printer";
    public static final String ERROR_MSG_UNSUPPORTED_PRINTER = "Unsupported Printer's Link-OS Version";


    //Printer Status Parameter
    public static final String COMMAND_PRINT_LENGTH = "zpl.label_length";
    public static final String COMMAND_APL_MODE = "apl.enable";
    public static final String COMMAND_CALIBRATE = "zpl.calibrate";
    public static final String COMMAND_DPI = "head.resolution.in_dpi";
    public static final String COMMAND_RESTART = "device.reset";
    public static final String COMMAND_PRINT_CONFIG = "device.print_out_report";
    public static final String COMMAND_PRINT_WIDTH = "ezpl.print_width";
    public static final String COMMAND_PRINT_SPEED = "media.speed";
    public static final String COMMAND_PRINT_TONE = "print.tone_zpl";
    public static final String COMMAND_MEDIA_TYPE = "ezpl.media_type";
    public static final String COMMAND_MODEL = "device.oem.model_name";
    public static final String COMMAND_DEVICE_LANGUAGES = "device.languages";
    public static final String COMMAND_COMPANY_NAME = "device.company_name";
    public static final String COMMAND_SERIAL_NUMBER = "device.unique_id";
    public static final String COMMAND_FRIENDLY_NAME = "device.friendly_name";
    public static final String COMMAND_NETWORK_TYPE = "interface.network.active.printserver";
    public static final String COMMAND_LINK_OS_VERSION = "appl.link_os_version";

    // Printer Settings Database Keys
    public static final String DB_KEY_SERIAL_NUMBER = "serial_number";
    public static final String DB_KEY_MODEL = "model";
    public static final String DB_KEY_DPI = "dpi";
    public static final String DB_KEY_FRIENDLY_NAME = "friendly_name";
    public static final String DB_KEY_NETWORK_TYPE = "network_type";
    public static final String DB_KEY_MEDIA_TYPE = "media_type";
    public static final String DB_KEY_PRINT_SPEED = "print_speed";
    public static final String DB_KEY_PRINT_DARKNESS = "print_darkness";
    public static final String DB_KEY_APL_MODE = "printer_mode";
    public static final String DB_KEY_PRINTER_LANGUAGE = "printer_language";
    public static final String DB_KEY_WIDTH = "width";
    public static final String DB_KEY_LENGTH = "length";


    // Printer Error Methods
    public static final String UPDATE_DATABASE = "updateDatabase";
    public static final String SHOW_USB_DETACH_SNACKBAR = "showDetachSnackBar";
    public static final String PRINTER_DISCONNECTION_ERROR = "PRINTER_DISCONNECTION_ERROR";
    public static final String PRINTER_FETCH_SETTINGS_ERROR = "PRINTER_FETCH_SETTINGS_ERROR";

    public static final String PRINTER_UPDATE_SETTINGS_ERROR = "PRINTER_UPDATE_SETTINGS_ERROR";

    public static final String MEDIA_TYPE_CONTINUOUS = "continuous";
    public static final String METHOD_CHANNEL = "zebra_aps/method";
    public static final String EVENT_CHANNEL = "zebra_aps/callbacks";

    public static final String USB_EVENT_CHANNEL = "zebra_aps/usb_discovery";

    /**
     * Compared against the stored unit preference in ZebraPrinterUtils.getLabelSizeText. The
     * preference default "inches" matches none of these, so it falls through to that method's inch
     * branch, the same as UNIT_INCH.
     */
    public static final String UNIT_MM = "UnitOfMeasurement.millimeters";
    public static final String UNIT_CM = "UnitOfMeasurement.centimeters";
    public static final String UNIT_INCH = "UnitOfMeasurement.inches";


    public static final int NORMAL_ORIENTATION = 0;

    public static final String PRINT_ORIENTATION = "orientation";
    public static final int MEDIA_MARGIN = 8;
    public static final String CACHED_FLUTTER_ENGINE ="cached_flutter_engine";

    //USB Constants
    public static final int ZEBRA_USB_VID = 0x0A5F;
    public static final String ACTION_USB_PERMISSION = "com.zebra.channelaps.USB_PERMISSION";
    /**
     * Same text as the Android framework's USB-device-attached action, kept here as a literal
     * string.
     */
    public static final String USB_ATTACH_INTENT = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String FLUTTER_NFC_ROUTE = "/dashboard/add-nfc-printer";
}
