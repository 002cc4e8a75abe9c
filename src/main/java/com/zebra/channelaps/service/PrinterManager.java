/*
 * Keeps one process-wide map from PrinterId to ChannelPrinter, shared by discovery and by state
 * tracking. Entries are created when discovery calls updatePrinters or, when the map has no entry,
 * when getChannelPrinterFromJobId finds the id in the database. Both creation paths select the
 * printer in SelectedPrinterManager first and only then take that manager's connection, so the two
 * calls have to stay in that order.
 */
package com.zebra.channelaps.service;

import android.print.PrinterId;

import com.zebra.channelaps.managers.SelectedPrinterManager;
import com.zebra.channelaps.utils.DatabaseHelper;
import com.zebra.channelaps.utils.Log;

import java.util.HashMap;
import java.util.List;

public class PrinterManager {
    public static final String TAG = "PrinterManager";
    /**
     * Created lazily on the first getInstance call and never reset; clearPrinters empties the map
     * but keeps the same instance.
     */
    public static PrinterManager sPrinterManager = null;
    private final HashMap<PrinterId, ChannelPrinter> mPrinters = new HashMap<>();

    private PrinterManager() {
    }

    public static PrinterManager getInstance() {
        if (sPrinterManager == null) {
            sPrinterManager = new PrinterManager();
        }
        return sPrinterManager;
    }

    public void clearPrinters() {
        mPrinters.clear();
    }

    /**
     * Returns the live map itself, so any change a caller makes to it changes the manager's
     * contents.
     */
    public HashMap<PrinterId, ChannelPrinter> getAllPrinters() {
        return mPrinters;
    }

    /**
     * On a cache miss it scans every stored printer, USB ones included, and compares local ids
     * exactly, with case mattering. The first match is built, cached and returned; null means no
     * row matched.
     */
    public ChannelPrinter getChannelPrinterFromJobId(ChannelPrintService service, PrinterId printerId) {
        Log.d(TAG, "getChannelPrinterFromJobId() " + mPrinters.get(printerId));
        if (mPrinters.get(printerId) != null) {
            return mPrinters.get(printerId);
        } else {
            //get from database
            DatabaseHelper database = DatabaseHelper.getDatabaseInstance();
            List<ChannelPrinterInfo> printerList = database.getAllPrinters();
            for(ChannelPrinterInfo channelPrinterInfo : printerList) {
                if (channelPrinterInfo.getPrinterId().equals(printerId.getLocalId())) {

                    //create printer resources
                    SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
                    selectedPrinterManager.setSelectedPrinter(channelPrinterInfo.getConnectionType(), channelPrinterInfo.getAddress(), channelPrinterInfo.getPrinterName());
                    Log.i(TAG,"Create Printer Resource:" + printerId.getLocalId() + " address " + channelPrinterInfo.getAddress());
                    ChannelPrinter channelPrinter = new ChannelPrinter(service, printerId, channelPrinterInfo, selectedPrinterManager.getSelectedPrinterConnection());
                    mPrinters.put(printerId, channelPrinter);
                    return channelPrinter;
                }
            }

        }
        return null;
    }

    /**
     * Never consults the database; returns null when discovery has not registered this id.
     */
    public ChannelPrinter getPrinter(PrinterId id) {
        Log.d(TAG, "fetchPrinter() " + id.getLocalId());
        if (mPrinters.get(id) != null) {
            return mPrinters.get(id);
        }
        return null;
    }

    public void removePrinter(PrinterId printerId) {
        mPrinters.remove(printerId);
    }

    /**
     * An existing entry whose address is unchanged keeps its object and only receives the new
     * info. A new id or a changed address gets a fresh ChannelPrinter, which replaces any old
     * entry under that id.
     */
    public void updatePrinters(ChannelPrinterInfo printerInfo, PrinterId printerId, ChannelPrintService service) {
        // Reuse the existing printer object if its address is unchanged, otherwise create a new one
        if (mPrinters.containsKey(printerId) && getPrinter(printerId).getPrinterInfo().getAddress().equals(printerInfo.getAddress())) {
            mPrinters.get(printerId).updatePrinterInfo(printerInfo);
        } else {

            SelectedPrinterManager selectedPrinterManager = SelectedPrinterManager.getInstance();
            // setSelectedPrinter runs before getSelectedPrinterConnection, so the connection given
            // to the new printer is read after this printer has been selected.
            selectedPrinterManager.setSelectedPrinter(printerInfo.getConnectionType(), printerInfo.getAddress(), printerInfo.getPrinterName());
            ChannelPrinter printer = new ChannelPrinter(service, printerId, printerInfo,selectedPrinterManager.getSelectedPrinterConnection());
            // Add local object to centralized objects list.
            mPrinters.put(printerId, printer);
        }
    }
}
