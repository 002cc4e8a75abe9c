/*
 * Publishes printers to the Android print framework for one discovery session, combining printers
 * stored in the local database with Zebra USB devices that are attached now.
 * onStartPrinterDiscovery first retracts reported printers whose local id no longer matches a
 * stored non-USB row. It then builds a PrinterInfo with single-choice capabilities for each stored
 * row, appends the USB printers found by getDiscoveredUsbPrinters, and adds them all in one call.
 * Each published printer is also registered in the shared PrinterManager under the same PrinterId.
 * The state-tracking callbacks look printers up there, so discovery has to run before tracking can
 * find a printer.
 */
package com.zebra.channelaps.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import com.zebra.channelaps.ChannelApplication;
import com.zebra.channelaps.managers.SelectedPrinterManager;
import com.zebra.channelaps.managers.ZebraUsbManager;
import com.zebra.channelaps.utils.DatabaseHelper;
import com.zebra.channelaps.utils.Log;
import com.zebra.channelaps.utils.ZebraPrinterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChannelPrinterDiscoverySession extends PrinterDiscoverySession {
    private final String TAG = ChannelPrinterDiscoverySession.class.getSimpleName();
    /**
     * Process-wide registry shared with the print service; the entries put here during discovery
     * are what the tracking callbacks later find by PrinterId.
     */
    private final PrinterManager mPrinterManager;
    private final ChannelPrintService mService;

    public ChannelPrinterDiscoverySession(ChannelPrintService service) {
        Log.i(TAG, "ChannelPrinterDiscoverySession()");
        mService = service;
        mPrinterManager = PrinterManager.getInstance();
    }

    /**
     * Returns one PrinterInfo for each attached Zebra USB device that the app already has
     * permission for; devices without permission are skipped and no permission is requested. The
     * USB serial number is both the database key and the name shown to the user. If registering a
     * device throws, the error is logged, that device is left out and the loop goes on with the
     * rest.
     */
    private List<PrinterInfo> getDiscoveredUsbPrinters(Context context) {
        List<PrinterInfo> usbDiscoveredPrinters = new ArrayList<>();

        UsbManager usbManager = (UsbManager) ChannelApplication.getAppContext().getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for(UsbDevice usbDevice : deviceList.values()) {
            if(ZebraPrinterUtils.isZebraUsbDevice(usbDevice)) { //zebra printer only
                if (usbManager.hasPermission(usbDevice)) {
                    String usbUniqueSerialNumber = usbDevice.getSerialNumber();
                    // The lookup uses the USB serial number; null means this device has never been
                    // stored.
                    DatabaseHelper database = DatabaseHelper.getDatabaseInstance();
                    ChannelPrinterInfo channelPrinterInfo = database.getUsbPrinter(usbUniqueSerialNumber);

                    PrinterInfo.Builder builder;
                    PrinterCapabilitiesInfo.Builder capabilities;
                    PrinterId id;
                    if (channelPrinterInfo == null) {
                        // Printer is previously not added, so proceed without capabilities
                        id = mService.generatePrinterId(usbDevice.getDeviceName() + ":USB");
                        builder = new PrinterInfo.Builder(id, usbUniqueSerialNumber, PrinterInfo.STATUS_IDLE);
                        builder.setDescription(usbDevice.getDeviceName() + " - " + usbDevice.getProductName());
                        // No capabilities are set for an unknown device, so this
                        // ChannelPrinterInfo keeps a dpi of 0, which onStartPrinterStateTracking
                        // later uses as the signal to fetch real settings.
                        channelPrinterInfo = new ChannelPrinterInfo(id.getLocalId(), usbUniqueSerialNumber, usbDevice.getDeviceName(), "usb");

                    } else {
                        // A known printer keeps its stored id, but its address is overwritten with
                        // the current device name, so PrinterManager compares against the path the
                        // device has now; if that path differs, updatePrinters builds a new
                        // ChannelPrinter.
                        id = mService.generatePrinterId(channelPrinterInfo.getPrinterId());
                        channelPrinterInfo.setAddress(usbDevice.getDeviceName());
                        builder = new PrinterInfo.Builder(id, usbUniqueSerialNumber, PrinterInfo.STATUS_IDLE);
                        builder.setDescription(channelPrinterInfo.getAddress() + " - " + channelPrinterInfo.getModel());
                        int resolution = channelPrinterInfo.getDpi();
                        // Stored sizes are divided by dpi to get inches: at 203 dpi, a width of
                        // 406 gives 2.0 and a height of 203 gives 1.0.
                        float mediaWidth = (float) channelPrinterInfo.getWidth() / resolution;
                        float mediaLength = (float) channelPrinterInfo.getHeight() / resolution;
                        // With continuous media and variable length enabled, the preview length
                        // replaces the stored height as the page length.
                        if (channelPrinterInfo.isVariableLengthEnabled()) {
                            mediaLength = (float) channelPrinterInfo.getPreviewLength() / resolution;
                        }
                        String mediaSize = ZebraPrinterUtils.getLabelSizeText(mediaWidth, mediaLength);
                        capabilities = new PrinterCapabilitiesInfo.Builder(id);
                        // MediaSize takes mils, so 2.0 by 1.0 inches becomes 2000 by 1000, and the
                        // cast drops any fraction of a mil. Each capability is offered as the only
                        // option and marked as the default, so the print dialog has nothing to
                        // choose.
                        capabilities.addMediaSize(new PrintAttributes.MediaSize(mediaSize, mediaSize, (int)(1000 * mediaWidth), (int)(1000 * mediaLength)), true);
                        capabilities.addResolution(new PrintAttributes.Resolution(String.valueOf(resolution), String.valueOf(resolution), resolution, resolution), true);
                        capabilities.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
                        capabilities.setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE, PrintAttributes.DUPLEX_MODE_NONE);
                        capabilities.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
                        builder.setCapabilities(capabilities.build());
                    }
                    // The printer is registered before it is built and published, so the manager
                    // already holds a ChannelPrinter for this id when the framework starts
                    // tracking it.
                    try {
                        mPrinterManager.updatePrinters(channelPrinterInfo, id, mService);
                        PrinterInfo usbPrinterInfo = builder.build();
                        usbDiscoveredPrinters.add(usbPrinterInfo);
                        Log.i(TAG, "Discovered USB Printer: " + usbDevice.getProductName() + ":" + usbDevice.getDeviceName());
                    } catch (Exception e) {
                        Log.e(TAG, "USB Discovery Exception" + e.getMessage());
                    }
                }
            }
        }
        return usbDiscoveredPrinters;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        // getPrinters returns what this session has already reported, so a repeated discovery
        // start can retract printers deleted from the database since the last one.
        List<PrinterInfo> printerList = this.getPrinters();
        Log.d(TAG, "onStartPrinterDiscovery() getPrinters list " + printerList.size());
        // Remove printers from the printer manager which are no longer in the local db

        DatabaseHelper database = DatabaseHelper.getDatabaseInstance();
        // Only non-USB rows are loaded; USB printers are rebuilt from the attached devices on
        // every discovery start.
        List<ChannelPrinterInfo> channelPrinterList = database.getAllNonUsbPrinters();

        List<PrinterId> removedPrinterIds = new ArrayList<>();
        boolean isPrinterAvailable = false;

        // Each reported printer is matched by local id, ignoring case, against the stored non-USB
        // rows. USB printers never match here, so they are removed as well and come back below
        // only if they are still attached.
        for (PrinterInfo printerInfo : printerList) {
            isPrinterAvailable = false;
            for (ChannelPrinterInfo channelPrinterInfo : channelPrinterList) {
                if (channelPrinterInfo.getPrinterId().equalsIgnoreCase(printerInfo.getId().getLocalId())) {
                    // the printer info available in local db
                    Log.d(TAG, "isPrinterAvailable: " + channelPrinterInfo.getPrinterId());
                    isPrinterAvailable = true;
                    break;
                }
            }
            if (!isPrinterAvailable) {
                // the printer info is not available in the local db, so remove
                Log.d(TAG, "removing printer " + printerInfo.getId().getLocalId());
                // The manager entry is dropped too, so a later tracking call cannot find a
                // ChannelPrinter for a printer the session no longer shows.
                mPrinterManager.removePrinter(printerInfo.getId());
                removedPrinterIds.add(printerInfo.getId());
            }
        }
        removePrinters(removedPrinterIds);

        // Add the non-USB printers stored in the local db
        List<PrinterInfo> discoveredPrinterList = new ArrayList<>();
        // Every stored row is registered again on each discovery start, which either refreshes the
        // existing ChannelPrinter's settings or rebuilds it when the address has changed.
        for(ChannelPrinterInfo channelPrinterInfo : channelPrinterList) {
            PrinterId printerId = mService.generatePrinterId(channelPrinterInfo.getPrinterId());
            mPrinterManager.updatePrinters(channelPrinterInfo, printerId, mService);
            StringBuilder description = new StringBuilder(channelPrinterInfo.getAddress()).append(" - ").append(channelPrinterInfo.getModel());
            // Unlike USB entries, the display name here is the stored printer name, and the
            // description is the address plus the model.
            PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, channelPrinterInfo.getPrinterName(), PrinterInfo.STATUS_IDLE).setDescription(description.toString());
            int resolution = channelPrinterInfo.getDpi();
            float mediaWidth = (float) channelPrinterInfo.getWidth() / resolution;
            float mediaLength = (float) channelPrinterInfo.getHeight() / resolution;
            if (channelPrinterInfo.isVariableLengthEnabled()) {
                mediaLength = (float) channelPrinterInfo.getPreviewLength() / resolution;
            }
            //Set Media size property to add page size
            String mediaSize = ZebraPrinterUtils.getLabelSizeText(mediaWidth, mediaLength);
            PrinterCapabilitiesInfo.Builder capabilities = new PrinterCapabilitiesInfo.Builder(printerId);
            capabilities.addMediaSize(new PrintAttributes.MediaSize(mediaSize, mediaSize, (int) (1000 * mediaWidth), (int) (1000 * mediaLength)), true);
            capabilities.addResolution(new PrintAttributes.Resolution(String.valueOf(resolution), String.valueOf(resolution), resolution, resolution), true);
            capabilities.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
            capabilities.setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE, PrintAttributes.DUPLEX_MODE_NONE);
            capabilities.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
            builder.setCapabilities(capabilities.build());
            discoveredPrinterList.add(builder.build());
            Log.i(TAG, "Added Printer: " + printerId.getLocalId());
        }
        // USB printers are appended after the stored ones and published in the same addPrinters
        // call.
        discoveredPrinterList.addAll(getDiscoveredUsbPrinters(mService.getBaseContext()));

        addPrinters(discoveredPrinterList);
        Log.d(TAG, "mPrinter " + mPrinterManager.getAllPrinters());
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId id) {
        Log.i(TAG, "onStartPrinterStateTracking() " + id.getLocalId());
        ChannelPrinter channelPrinter = mPrinterManager.getPrinter(id);
        if (channelPrinter != null) {
            if (channelPrinter.getPrinterInfo().getDpi() == 0) {
                try {
                    SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
                    selectedPrinterManager.setSelectedPrinter("usb", channelPrinter.getPrinterInfo().getAddress(), "");
                    ZebraUsbManager zebraUsbManager = ZebraUsbManager.getInstance();
                    PrinterInfo usbPrinterInfo = zebraUsbManager.getUsbPrinterInfo(id, channelPrinter);
                    if (usbPrinterInfo != null) {
                        addPrinters(Collections.singletonList(usbPrinterInfo));
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "onStartPrinterStateTracking() Exception " + e.getMessage());
                }
            } else {
                channelPrinter.startTracking();
            }
        }
    }

    @Override
    public void onStopPrinterDiscovery() {
        Log.i(TAG, "onStopPrinterDiscovery()");
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId id) {
        Log.i(TAG, "onStopPrinterStateTracking() " + id.getLocalId());
        // Ids unknown to the manager are ignored, the same as in the start callback.
        ChannelPrinter channelPrinter = mPrinterManager.getPrinter(id);
        if (channelPrinter != null) {
            channelPrinter.stopTracking();
        }
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        Log.d(TAG, "onValidatePrinters() " + printerIds);
    }
}
