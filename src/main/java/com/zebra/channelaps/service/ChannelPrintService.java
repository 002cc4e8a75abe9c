/*
 * Hands Android print-service events to per-printer ChannelPrinter objects held by the
 * PrinterManager singleton. onCreate fetches that manager, so the job callbacks and onDestroy rely
 * on it having run first. Queued jobs and cancel requests are routed to the printer that matches
 * the job's printer id. A printer discovery session is made on request. On destroy, every printer
 * is destroyed and then the manager's printer map is cleared.
 */
package com.zebra.channelaps.service;

import android.print.PrinterId;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.zebra.channelaps.R;
import com.zebra.channelaps.utils.Log;

import java.util.Map;

public class ChannelPrintService extends PrintService {

    // Logging tag
    public static final String TAG = ChannelPrintService.class.getSimpleName();

    // Reference to the printer manager
    public PrinterManager mPrinterManager;

    @Override
    protected void onConnected() {
        super.onConnected();
        Log.i(TAG, "onConnected()");
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate() ");
        mPrinterManager = PrinterManager.getInstance();
        super.onCreate();
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Log.i(TAG, "onCreatePrinterDiscoverySession");
        // A new session object, bound to this service, is returned for each discovery request.
        return new ChannelPrinterDiscoverySession(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // Each printer is destroyed before clearPrinters runs, because once the map is emptied
        // those printers can no longer be reached to release them.
        for (Map.Entry<PrinterId, ChannelPrinter> entry : mPrinterManager.getAllPrinters().entrySet()) {
            ChannelPrinter channelPrinter = entry.getValue();
            channelPrinter.destroy();
        }

        Log.d(TAG, "Clearing Printers");
        mPrinterManager.clearPrinters();

        super.onDestroy();
    }

    @Override
    protected void onDisconnected() {
        Log.i(TAG, "onDisconnected()");
        super.onDisconnected();
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        Log.d(TAG, "onPrintJobQueued()");

        // Add print job to channel print job map
        ChannelPrinter channelPrinter = mPrinterManager.getChannelPrinterFromJobId(this, printJob.getInfo().getPrinterId());
        // A job for an unknown printer is not added anywhere and is failed, so it does not stay
        // queued.
        if (channelPrinter == null) {
            printJob.fail(getString(R.string.print_job_failed));
            return;
        }

        channelPrinter.addPrintJob(printJob);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Log.d(TAG, "onRequestCancelPrintJob()");

        // Cancel the print job
        ChannelPrinter channelPrinter = mPrinterManager.getChannelPrinterFromJobId(this, printJob.getInfo().getPrinterId());
        if (channelPrinter == null) {
            // When no printer matches, the job is cancelled here so the cancel request still
            // completes.
            printJob.cancel();
            return;
        }

        channelPrinter.cancelJob(printJob.getId());
    }
}
