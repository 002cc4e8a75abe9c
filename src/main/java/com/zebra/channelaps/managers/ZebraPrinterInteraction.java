/*
 * Bridges Flutter method-channel calls to a Zebra printer through the one connection held by the
 * SelectedPrinterManager singleton. connect stores the chosen printer and opens its connection,
 * and disconnect closes it and clears the selection. Every other call reads that stored
 * connection, so connect must have succeeded first or the call replies with a "Printer not
 * connected" error. Settings requests arrive with database-style keys, which ZebraPrinterUtils
 * maps to SGD keys before they go to the printer and maps back for the replies. Test prints send
 * raw ZPL built locally, and the other actions issue single SGD GET, SET or DO commands.
 */
package com.zebra.channelaps.managers;

import com.zebra.channelaps.utils.Constants;
import com.zebra.channelaps.utils.Log;
import com.zebra.channelaps.utils.ZebraPrinterUtils;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.operations.internal.SendJsonOperation;
import com.zebra.sdk.settings.SettingsRanges;
import com.zebra.sdk.settings.SettingsValues;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public method checks for a selected connection on the caller's thread, then runs printer
 * I/O on a new named thread and replies through the MethodChannel result from that thread; the
 * result that FlutterCommunicationChannel passes in posts each reply to the main thread.
 * synchronized only covers starting the thread, so the I/O of two calls can overlap on one
 * connection.
 */
public class ZebraPrinterInteraction {

    private static final String TAG = "ZebraPrinterInteraction";

    /**
     * Builds a JSON get request for the "range" field of every SGD key, sends it with
     * SendJsonOperation and parses the printer's reply into a map of key to range text. For keys a
     * and b the name list becomes "a","b", so the query is {}{"get":{ "field": ["range"], "name":
     * ["a","b"] }}.
     */
    private Map<String, String> getRanges(List<String> queriedSettings, Connection myConnection,
                                          PrinterLanguage destinationPrinterLanguage,
                                          LinkOsInformation linkOsInfo) throws ConnectionException, IOException {

        String allSettingsURIEncoded = "";
        for (String setting : queriedSettings) {
            allSettingsURIEncoded += "\"" + setting + "\",";
        }
        // Removes the trailing comma left by the loop; an empty key list leaves the string empty,
        // giving "name": [].
        if (allSettingsURIEncoded.length() > 0) {
            allSettingsURIEncoded = allSettingsURIEncoded.substring(0, allSettingsURIEncoded.length() - 1);
        }
        // explicitly replace `'` with `"`
        String requestedRangeQuery = String.format("{}{'get':{ 'field': ['range'], 'name': [%s] }}".replace("'", "\""), allSettingsURIEncoded);
        SendJsonOperation sendJsonOperation = new SendJsonOperation(myConnection, destinationPrinterLanguage, requestedRangeQuery);

        Map<String, String> responseMap = new HashMap<>();
        // Blocks on the connection until the printer answers the JSON query.
        String resultQuery = sendJsonOperation.execute();

        responseMap = SettingsRanges.parseJsonForRanges(resultQuery);
        return responseMap;
    }

    /**
     * Builds one ZPL format from string settings, parsing width, length, orientation and dpi with
     * Integer.parseInt, which throws NumberFormatException if a key is missing or not an integer.
     * When shouldPrintBox is false the format carries only the media, speed, orientation and size
     * setup commands, with no box or text.
     */
    private String getTestPrintZplData(Map<String, String> customSettings, boolean shouldPrintBox) {

        int width = Integer.parseInt(customSettings.get("width"));
        int length = Integer.parseInt(customSettings.get("length"));

        String speed = customSettings.get("print_speed");

        String darkness = customSettings.get("print_darkness");

        //continuous, non_continuous
        String mediaType = customSettings.get("media_type");

        //0 = normal, otherwise inverted
        int orientation = Integer.parseInt(customSettings.get("orientation"));

        //200, 300, 600
        int dpi = Integer.parseInt(customSettings.get("dpi"));

        // Scales the drawing for resolution: 600 dpi gives 3, 300 gives 1.5, and 200 or any other
        // value keeps 1.
        float scaleFactorForDpi = 1.0f;
        if (dpi == 600) {
            scaleFactorForDpi = 3;
        } else if (dpi == 300) {
            scaleFactorForDpi = 1.5f;
        }

        StringBuilder zplData = new StringBuilder();

        // Base unit for all offsets and sizes, rounded to whole dots: 8 at 200 dpi, 12 at 300 dpi,
        // 24 at 600 dpi.
        int spacing = Math.round(8 * scaleFactorForDpi);

        zplData.append("^XA");
        //Media darkness
        zplData.append("~SD");
        // Darkness text is appended unchecked, so whatever the caller sent goes straight into the
        // ~SD command.
        zplData.append(darkness);


        //media type
        if ("continuous".equalsIgnoreCase(mediaType)) {
            // Only "continuous" in any letter case selects continuous media; any other value,
            // including null, falls through to web sensing.
            zplData.append("^MNN");
        } else {
            zplData.append("^MNW");
        }

        //print speed
        zplData.append("^PR");
        // The same speed fills both the print and slew speed arguments of ^PR.
        zplData.append(speed);
        zplData.append(",");
        zplData.append(speed);

        //orientation
        if (orientation == Constants.NORMAL_ORIENTATION) {
            // Only a value equal to Constants.NORMAL_ORIENTATION prints upright; every other value
            // inverts the label.
            zplData.append("^PO");
            zplData.append("N");
        } else {
            zplData.append("^PO");
            zplData.append("I");
        }

        //print width
        zplData.append("^PW");
        zplData.append(width);

        //label length
        zplData.append("^LL");
        zplData.append(length);

        //center box with x:0.5, y:0.5, then outer rectangle box
        if (shouldPrintBox) {
            // Draws a filled band across the label's middle: its height and line thickness are
            // both spacing*6, so the box is solid. With width 812, length 1218 and spacing 8 it
            // starts at 8,585 and measures 796 by 48 dots.
            zplData.append("^FO");
            zplData.append(spacing);
            zplData.append(",");
            // Integer division, so an odd length such as 1219 uses 609 as its middle.
            zplData.append((length / 2) - (spacing * 3));
            zplData.append("^GB");
            zplData.append(width - (spacing * 2));
            zplData.append(",");
            zplData.append(spacing * 6);
            zplData.append(",");
            zplData.append(spacing * 6);
            zplData.append("^FS");
            // ^LRY reverses the field so TEST prints white on the black band; ^LRN afterwards
            // turns reversal off again for the outer frame.
            zplData.append("^LRY^FT");
            // Places the text baseline near the centre; with width 812, length 1218 and spacing 8
            // it lands at 374,617 with 32-dot characters.
            zplData.append((width / 2) - (4 * spacing));
            zplData.append(",");
            zplData.append((length / 2) + spacing);
            zplData.append("^A0N,");
            zplData.append(4 * spacing); // Text height
            zplData.append(",");
            zplData.append(4 * spacing); // Text width
            // ^FH allows hex escapes in the field data, and ^CI28 selects UTF-8 for it before
            // ^CI27 restores the previous encoding.
            zplData.append("^FH\\^CI28^FD");
            zplData.append("TEST");
            zplData.append("^FS^CI27^LRN");
            // Outer frame inset by one spacing on every side with a 4-dot line; with the example
            // numbers it is 796 by 1202 dots.
            zplData.append("^FO");
            zplData.append(spacing);
            zplData.append(",");
            zplData.append(spacing);
            zplData.append("^GB");
            zplData.append(width - (spacing * 2));
            zplData.append(",");
            zplData.append(length - (spacing * 2));
            zplData.append(",");
            zplData.append("4^FS");
            // Prints a single copy of the label.
            zplData.append("^PQ1,0,1,Y");
        }
        // Ends the format; every call closes the ^XA opened at the top, with or without the box.
        zplData.append("^XZ");
        Log.i(TAG, "getTestPrintZplData " + zplData);
        return zplData.toString();
    }

    /**
     * Stores the selection before the thread starts, so a call arriving meanwhile sees a non-null
     * connection that may not be open yet. On failure the selection is cleared so later calls
     * report not connected.
     */
    public synchronized void connect(String connectionType, String address, String friendlyName, MethodChannel.Result result) {

        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();

        selectedPrinterManager.setSelectedPrinter(connectionType, address, friendlyName);

        Thread t = new Thread(() -> {


            try {
                selectedPrinterManager.getSelectedPrinterConnection().open();
                result.success(true);
            } catch (ConnectionException e) {
                selectedPrinterManager.clearSelectedPrinter();
                boolean isBondingError = false;
                // For any type other than "network", a failure to open is reported as a bonding
                // error when BluetoothStateManager says the address is not bonded, and as a plain
                // connection error otherwise.
                if (!connectionType.equals("network")) {
                    BluetoothStateManager bluetoothStateManager = new BluetoothStateManager();
                    isBondingError = !bluetoothStateManager.isDeviceBonded(address);
                }
                if (isBondingError) {
                    result.error("PRINTER_BONDING_ERROR", e.getMessage(), null);
                } else {
                    result.error("PRINTER_CONNECTION_ERROR", e.getMessage(), null);
                }
            }
        });
        t.setName("connect");
        t.start();
    }

    /**
     * Clears the selection only after close succeeds; if close throws, the printer stays selected
     * and the error is returned.
     */
    public synchronized void disconnect(MethodChannel.Result result) {

        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
        Connection selectedPrinterConnection = selectedPrinterManager.getSelectedPrinterConnection();

        if (selectedPrinterConnection == null) {
            result.error("PRINTER_DISCONNECTION_ERROR", "Printer not connected", null);
            return;
        }

        Thread t = new Thread(() -> {


            try {
                selectedPrinterConnection.close();

                selectedPrinterManager.clearSelectedPrinter();

                result.success(true);
            } catch (ConnectionException e) {
                result.error("PRINTER_DISCONNECTION_ERROR", e.getMessage(), null);
            }
        });

        t.setName("disconnect");
        t.start();
    }

    /**
     * Checks the printer before reading values: it must report a company name containing "Zebra",
     * and a ZPL printer must not report a Link-OS version below
     * Constants.MIN_LINK_OS_SUPPORT_VERSION. The values are then read with SettingsValues and
     * returned under database keys.
     */
    public synchronized void getSettingsFromPrinter(List<String> settingsNames, MethodChannel.Result result) {
        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
        Connection selectedPrinterConnection = selectedPrinterManager.getSelectedPrinterConnection();

        if (selectedPrinterConnection == null) {
            result.error("PRINTER_FETCH_SETTINGS_ERROR", "Printer not connected", null);
            return;
        }

        Thread t = new Thread(() -> {
            Map<String, Object> resultMap = new HashMap<>();
            List<String> sgdKeys = new ArrayList<>();

            //Since the requested json keys are db keys so we need sgd keys to get them from printer
            for (String key : settingsNames) {
                sgdKeys.add(ZebraPrinterUtils.getSgdKey(key));
            }
            String printerLanguageFromPrinter;
            String printerLinkOsVersion;
            try {
                // Language and Link-OS version are kept because SettingsValues needs them to
                // choose how to query the printer.
                printerLanguageFromPrinter = SGD.GET("device.languages", selectedPrinterConnection);
                printerLinkOsVersion = SGD.GET("appl.link_os_version", selectedPrinterConnection);
                String manufacturer = SGD.GET("device.company_name", selectedPrinterConnection);
                // contains is case-sensitive, so a name written only as "ZEBRA" is rejected.
                if (!manufacturer.contains("Zebra")) {
                    result.error("PRINTER_FETCH_SETTINGS_ERROR", "Not a Zebra printer", null);
                    return;
                }
                // A printer whose languages omit "zpl" gets a reply with a different shape,
                // holding only printer_mode from apl.enable and printer_language, and none of the
                // requested settings.
                if (!printerLanguageFromPrinter.contains("zpl")) {
                    resultMap.put("printer_mode", SGD.GET("apl.enable", selectedPrinterConnection));
                    resultMap.put("printer_language", printerLanguageFromPrinter);
                    result.success(resultMap);
                    // No need to proceed further for a printer without zpl
                    return;
                }
                // A version of "?" or empty skips the check; otherwise "5.1" parses to 5.1 and is
                // compared numerically. Text that does not parse throws NumberFormatException,
                // caught below as a fetch error.
                if (!printerLinkOsVersion.equals("?") && !printerLinkOsVersion.equals("")) {
                    double linkOsVersion = Double.parseDouble(printerLinkOsVersion);
                    // Link-OS versions below 5.2 are not supported
                    if (linkOsVersion < Constants.MIN_LINK_OS_SUPPORT_VERSION) {
                        result.error("UNSUPPORTED_PRINTER_ERROR", "Unsupported Printer's Link-OS Version", null);
                        return;
                    }
                }
            } catch (ConnectionException e) {
                result.error("PRINTER_CONNECTION_ERROR", e.getMessage(), null);
                return;
            } catch (Exception e) {
                result.error("PRINTER_FETCH_SETTINGS_ERROR", e.getMessage(), null);
                return;
            }

            try {
                SettingsValues settingsValues = new SettingsValues();
                Map<String, String> values = settingsValues.getValues(sgdKeys, selectedPrinterConnection,
                        PrinterLanguage.getLanguage(printerLanguageFromPrinter),
                        new LinkOsInformation(printerLinkOsVersion));

                // Maps the SGD keys in the printer's answer back to the database keys Flutter
                // asked with.
                Map<String, Object> dbResponses = ZebraPrinterUtils.convertToDbKeyMap(values);
                result.success(dbResponses);

            } catch (ConnectionException | ZebraPrinterLanguageUnknownException | ZebraIllegalArgumentException e) {
                result.error("PRINTER_FETCH_SETTINGS_ERROR", e.getMessage(), null);
            }

        });

        t.setName("get settings");
        t.start();
    }

    /**
     * Unlike getSettingsFromPrinter, this runs no manufacturer or Link-OS check, and connection
     * failures come back as PRINTER_FETCH_SETTINGS_ERROR rather than PRINTER_CONNECTION_ERROR.
     */
    public synchronized void getSettingsRange(List<String> settingsNames, MethodChannel.Result result) {
        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
        Connection selectedPrinterConnection = selectedPrinterManager.getSelectedPrinterConnection();

        if (selectedPrinterConnection == null) {
            result.error("PRINTER_FETCH_SETTINGS_ERROR", "Printer not connected", null);
            return;
        }

        Thread t = new Thread(() -> {
            List<String> sgdKeys = new ArrayList<>();
            //Since the requested json keys are db keys so we need sgd keys to get them from printer
            for (String key : settingsNames) {
                sgdKeys.add(ZebraPrinterUtils.getSgdKey(key));
            }
            String printerLanguageFromPrinter;
            String printerLinkOsVersion;
            try {
                printerLanguageFromPrinter = SGD.GET("device.languages", selectedPrinterConnection);
                printerLinkOsVersion = SGD.GET("appl.link_os_version", selectedPrinterConnection);
            } catch (ConnectionException e) {
                result.error("PRINTER_FETCH_SETTINGS_ERROR", e.getMessage(), null);
                return;
            }

            try {
                Map<String, String> getRangeResponses = getRanges(sgdKeys, selectedPrinterConnection,
                        PrinterLanguage.getLanguage(printerLanguageFromPrinter),
                        new LinkOsInformation(printerLinkOsVersion));

                // Converts SGD-keyed range strings into the database-keyed form Flutter expects.
                Map<String, Object> dbResponses = ZebraPrinterUtils.convertToDbKeyRangeMap(getRangeResponses);

                result.success(dbResponses);

            } catch (ConnectionException | IOException | ZebraPrinterLanguageUnknownException e) {
                result.error("PRINTER_FETCH_SETTINGS_ERROR", e.getMessage(), null);
            }
            return;
        });

        t.setName("get settings range");
        t.start();
    }

    /**
     * Sends the zpl.calibrate SGD action with an empty value; any connection failure is replied
     * with a fixed message, dropping the exception's text.
     */
    public synchronized void performCalibration(MethodChannel.Result result) {
        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
        Connection selectedPrinterConnection = selectedPrinterManager.getSelectedPrinterConnection();

        if (selectedPrinterConnection == null) {
            result.error("PRINTER_FETCH_SETTINGS_ERROR", "Printer not connected", null);
            return;
        }

        Thread t = new Thread(() -> {
            try {
                SGD.DO("zpl.calibrate", "", selectedPrinterConnection);
                result.success(true);
            } catch (ConnectionException e) {
                result.error("PRINTER_CONNECTION_ERROR", "Printer not connected", null);
            }
            return;
        });

        t.setName("calibrate");
        t.start();
    }

    /**
     * Triggers a printer reset through SGD device.reset; the selection is left in place here, so
     * later calls still use the same connection object.
     */
    public synchronized void performRestart(MethodChannel.Result result) {
        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
        Connection selectedPrinterConnection = selectedPrinterManager.getSelectedPrinterConnection();

        if (selectedPrinterConnection == null) {
            result.error("PRINTER_FETCH_SETTINGS_ERROR", "Printer not connected", null);
            return;
        }

        Thread t = new Thread(() -> {
            try {
                SGD.SET("device.reset", "", selectedPrinterConnection);
                result.success(true);
            } catch (ConnectionException e) {
                result.error("PRINTER_CONNECTION_ERROR", "Printer not connected", null);
            }
            return;
        });

        t.setName("restart printer");
        t.start();
    }

    /**
     * Confirms the printer answers a ~HS status request, prints a boxed label with originSettings,
     * and, when newSettings differ, sends a second format built from newSettings without the box.
     */
    public synchronized void performTestPrint(Map<String, String> originSettings, Map<String, String> newSettings, MethodChannel.Result result) {
        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();


        if (selectedPrinterManager.getSelectedPrinterConnection() == null) {
            result.error("PRINTER_FETCH_SETTINGS_ERROR", "Printer not connected", null);
            return;
        }

        Thread t = new Thread(() -> {

            try {

                // send ~HS command to check for both printer status as well as connection
                byte[] statusCommand = "~HS".getBytes();
                // Waits up to 2000 ms for the first response bytes and 2000 ms more for the rest,
                // stopping early at a NUL terminator; a null or empty answer is treated as not
                // connected.
                byte[] response = selectedPrinterManager.getSelectedPrinterConnection().sendAndWaitForResponse(statusCommand, 2000, 2000, "\0");

                if (response == null || response.length <= 0) {
                    result.error("PRINTER_CONNECTION_ERROR", "Printer not connected", null);
                    return;
                }



                //printing with origin settings
                String data = getTestPrintZplData(originSettings, true);
                // The connection is read from the manager again for each write rather than
                // captured once.
                selectedPrinterManager.getSelectedPrinterConnection().write(data.getBytes());

                //check if new settings is not given, a test print using current copied settings is another complete test print.
                // if it is a custom settings we have to test it like it is an another test print.
                if (!originSettings.equals(newSettings)) {
                    // Pauses one second between the two formats; an interrupt during this wait is
                    // replied as a connection error.
                    Thread.sleep(1000);
                    data = getTestPrintZplData(newSettings, false);
                    selectedPrinterManager.getSelectedPrinterConnection().write(data.getBytes());
                }

                result.success(true);

            } catch (ConnectionException | InterruptedException e) {
                result.error("PRINTER_CONNECTION_ERROR", "Printer not connected", null);
            }
        });

        t.setName("performTestPrint");
        t.start();
    }


    /**
     * Asks the printer to print its settings report through SGD device.print_out_report with the
     * value "settings".
     */
    public synchronized void printConfiguration(MethodChannel.Result result) {
        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
        Connection selectedPrinterConnection = selectedPrinterManager.getSelectedPrinterConnection();

        if (selectedPrinterConnection == null) {
            result.error("PRINTER_FETCH_SETTINGS_ERROR", "Printer not connected", null);
            return;
        }

        Thread t = new Thread(() -> {
            try {
                SGD.SET("device.print_out_report", "settings", selectedPrinterConnection);
                result.success(true);
            } catch (ConnectionException e) {
                result.error("PRINTER_CONNECTION_ERROR", "Printer not connected", null);
            }
            return;
        });

        t.setName("printConfiguration");
        t.start();

    }

    /**
     * Converts the database keys to SGD keys, reads the language and Link-OS version that
     * SettingsValues needs, and writes all values in one setValues call. Success carries only
     * true, not which settings changed.
     */
    public synchronized void updateSettingsToPrinter(Map<String, Object> modified_settings, MethodChannel.Result result) {
        SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
        Connection selectedPrinterConnection = selectedPrinterManager.getSelectedPrinterConnection();

        if (selectedPrinterConnection == null) {
            result.error("PRINTER_UPDATE_SETTINGS_ERROR", "Printer not connected", null);
            return;
        }

        Thread t = new Thread(() -> {
            Map<String, Object> newMap = ZebraPrinterUtils.convertToSgdKeyMap(modified_settings);
            String printerLanguageFromPrinter;
            String printerLinkOsVersion;

            try {
                // A failure to read the printer description is reported as a fetch error before
                // any setting is written.
                printerLanguageFromPrinter = SGD.GET("device.languages", selectedPrinterConnection);
                printerLinkOsVersion = SGD.GET("appl.link_os_version", selectedPrinterConnection);
            } catch (ConnectionException e) {
                result.error("PRINTER_FETCH_SETTINGS_ERROR", e.getMessage(), null);
                return;
            }

            try {
                SettingsValues values = new SettingsValues();
                values.setValues(newMap, selectedPrinterConnection,
                        PrinterLanguage.getLanguage(printerLanguageFromPrinter),
                        new LinkOsInformation(printerLinkOsVersion));
                result.success(true);
            } catch (ConnectionException | ZebraPrinterLanguageUnknownException | ZebraIllegalArgumentException e) {
                result.error("PRINTER_FETCH_SETTINGS_ERROR", e.getMessage(), null);
            }
        });

        t.setName("update settings");
        t.start();
    }
}
