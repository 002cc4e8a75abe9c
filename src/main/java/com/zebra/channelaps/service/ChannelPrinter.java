/*
 * Turns Android print jobs into label-printer graphics commands and writes them over one printer
 * connection, one job at a time. Jobs wait in a thread-safe list, and a background HandlerThread
 * runs the steps in order: start opens the connection, get copies the PDF to a cache file and
 * opens a PdfRenderer on the main looper, and next page renders, encodes as a ^GFA graphic and
 * writes. Each step posts the message for the following one instead of calling it directly, which
 * keeps the steps ordered on their looper. Finish, cancel and failure all clean up on the main
 * looper, then either start the next queued job or disconnect. The current job, renderer, page and
 * copy counters and the progress flags are shared by both threads in that fixed order.
 */
package com.zebra.channelaps.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.commons.codec.binary.Hex;
import com.zebra.channelaps.ChannelApplication;
import com.zebra.channelaps.R;
import com.zebra.channelaps.utils.Constants;
import com.zebra.channelaps.utils.Log;
import com.zebra.channelaps.utils.NotificationUtils;
import com.zebra.channelaps.utils.ZebraPrinterUtils;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements Handler.Callback so the message thread's Handler passes the message codes to
 * handleMessage.
 */
public class ChannelPrinter implements Handler.Callback {

    private static final String TAG = ChannelPrinter.class.getSimpleName();

    /**
     * Message codes for the background handler; handleMessage maps each one to one step.
     */
    private static final int HANDLE_MSG_START_PRINT_JOB = 100;
    private static final int HANDLE_MSG_NEXT_PAGE_PRINT = 101;
    private static final int HANDLE_MSG_GET_PRINT_JOB = 102;
    private static final int HANDLE_MSG_QUIT = 104;

    /**
     * Retry interval for msgStartJob while a disconnect or another job is still running.
     */
    private static final int HANDLE_MSG_DELAY_WAITING_IN_MS = 2 * 1000;
    /**
     * Pause taken after closing a Bluetooth connection, on the thread that calls disconnect, which
     * is blocked for that time.
     */
    private static final int BT_DISCONNECT_DELAY_WAITING_IN_MS = 2500;

    /**
     * Handler on the service's main looper; every PrintJob call, temp file cleanup and queue check
     * is posted here.
     */
    protected Handler mHandler;
    private final ChannelPrintService mService;
    /**
     * Pending jobs in arrival order; the copy-on-write list lets cancelJob iterate it while
     * addPrintJob and msgStartJob change it from other threads.
     */
    private final List<PrintJob> mJobs = new CopyOnWriteArrayList<>();
    private PrintJob mCurrentJob = null;
    private PrinterId mPrinterId = null;
    private HandlerThread mMsgThread;
    /**
     * Handler on mMsgThread that runs connection work, rendering and writes, keeping them off the
     * main looper.
     */
    private final Handler mMsgHandler;
    private Connection mConnection;
    /**
     * Set by cancelJob for the running job and cleared when the next job starts; msgNextPage
     * checks it before rendering each page.
     */
    private boolean bCancelled = false;
    private PrintDocument mPrintDocument = null;
    private boolean mIsInLandscape = false;
    private PdfRenderer renderer = null;
    /**
     * Copy and page counters for the running job; msgNextPage renders page mCurrentPage of copy
     * mCurrentCopy, and the job ends when mCurrentCopy reaches mCopies.
     */
    private int mCopies = 1;
    private int mCurrentCopy = 0;
    private int mPageCount = 0;
    private int mCurrentPage = 0;
    private File mTempFile;
    /**
     * Volatile because disconnect writes it on one thread while msgStartJob reads it before taking
     * a job.
     */
    private volatile boolean mIsDisconnectInProgress;
    /**
     * True from the moment a job leaves the queue until finish, cancel or failure reaches
     * checkForJobsInQueue; addPrintJob and msgStartJob use it to avoid running a second job at
     * once.
     */
    private boolean mIsJobInProgress;
    /**
     * Reused for every page: cleared before rendering and filled with one ^XA to ^XZ label before
     * it is written.
     */
    private final StringBuilder mZPLDataBuilder = new StringBuilder();
    private ChannelPrinterInfo mCPInfo;
    private String mDocumentName;

    /**
     * Starts the message thread at once, so each instance owns a running thread until destroy
     * quits its looper.
     */
    public ChannelPrinter(ChannelPrintService service, PrinterId printerId, ChannelPrinterInfo cpInfo, Connection connection) {
        mService = service;
        mPrinterId = printerId;
        mConnection = connection;
        mCPInfo = cpInfo;
        mHandler = new Handler(mService.getMainLooper());
        mMsgThread = new HandlerThread("ChannelPrinterMsgHandler");
        mMsgThread.start();
        mMsgHandler = new Handler(mMsgThread.getLooper(), this);
    }

    /**
     * Cancel cleanup runs on the main looper: it deletes the temp file, closes the renderer,
     * cancels the PrintJob, shows a notice, then hands control to checkForJobsInQueue.
     */
    private void cancelCurrentJob() {
        Log.e(TAG, "cancelCurrentJob()");

        mHandler.post(() -> {
            if (mTempFile != null) {
                mTempFile.delete();
            }

            if (mCurrentJob != null) {
                renderer.close();
                renderer = null;

                mCurrentJob.cancel();
                Log.i(TAG, "PrintJob Cancelled.");
                mCurrentJob = null;
            }
            NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.print_job_cancelled));
            checkForJobsInQueue();
        });
    }

    /**
     * Runs on the main looper after finish, cancel or failure.
     */
    private void checkForJobsInQueue() {
        // Since we got the result, we are no longer waiting for a print result.
        mIsJobInProgress = false;
        // An empty queue closes the connection on the message thread, behind any page data already
        // queued there; otherwise the next job starts on the connection that is still open.
        if (mJobs.isEmpty()) {
            mMsgHandler.post(() -> {
                // Disconnect on the message thread, after the queued data has been sent
                disconnect();
            });
        } else {
            // The job queue is not empty, service it.
            mMsgHandler.obtainMessage(HANDLE_MSG_START_PRINT_JOB).sendToTarget();
        }
    }

    /**
     * Copies the job's document data into the cache directory. The characters \ / : * ? " < > |
     * are stripped from the document name, which is padded with "_" to the three characters a
     * file name prefix needs. The null suffix gives the file a ".tmp" ending. A read or write
     * failure is logged and thrown on, and the streams are closed in any case.
     */
    private File createTempFileFromPrintJobDocument() throws IOException {
        File outputFile = null;
        try {
            ParcelFileDescriptor descriptor = mPrintDocument.getData();
            outputFile = File.createTempFile(
                    StringUtils.rightPad(mPrintDocument.getInfo().getName().replaceAll("[\\\\/:*?\"<>|]", ""), 3, '_'),
                    null,
                    mService.getCacheDir());
            // Only a fallback; the finish, cancel and failure paths delete the file themselves
            // once the job ends.
            outputFile.deleteOnExit();

            try (InputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                 OutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;

                // read returns -1 only at end of stream, so a zero-byte read keeps the loop going.
                while ((bytesRead = inputStream.read(buffer)) > -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception : Failed to create PrintJobDocument");
            e.printStackTrace();
            throw e;
        }

        return outputFile;
    }

    /**
     * Disconnects the printer.
     */
    private synchronized void disconnect() {

        // Synchronized and flagged with mIsDisconnectInProgress so that a new job
        // is not started while the connection is being closed.
        mIsDisconnectInProgress = true;
        try {
            Log.i(TAG, "disconnect called " + mConnection.toString());
            // A connection that is not open has nothing to close, so the flag is cleared right
            // away.
            if (mConnection.isConnected()) {
                mConnection.close();
                // Wait after closing a Bluetooth connection
                if (mCPInfo.getConnectionType().equalsIgnoreCase("bluetooth"))
                    Thread.sleep(BT_DISCONNECT_DELAY_WAITING_IN_MS);
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is only logged, so the flag below is
            // still cleared.
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        mIsDisconnectInProgress = false;
    }

    /**
     * Same cleanup as cancelCurrentJob, but marks the PrintJob complete and shows the success
     * notice; msgNextPage calls it once the last copy is done.
     */
    private void finishJob() {
        Log.i(TAG, "finishJob()");
        mHandler.post(() -> {
            if (mTempFile != null) {
                mTempFile.delete();
            }

            if (mCurrentJob != null) {
                renderer.close();
                renderer = null;
                mCurrentJob.complete();
                Log.i(TAG, "PrintJob Finished.");
                mCurrentJob = null;
            }
            NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.print_job_sent_successfully));
            checkForJobsInQueue();
        });
    }


    /**
     * Stacks the bitmaps top to bottom, left aligned and in list order, into one ARGB bitmap as
     * wide as the widest and as tall as all heights together. Example: widths 816 and 800 with
     * heights 300 and 500 give an 816 x 800 bitmap, the second drawn at y = 300; narrower bitmaps
     * leave transparent space on the right.
     */
    private Bitmap generateSingleBitmap(ArrayList<Bitmap> bitmaps) {
        int mergedBitmapHeight = 0;
        int mergedBitmapWidth = 0;

        for (int i = 0; i < bitmaps.size(); i++) {
            mergedBitmapWidth = Math.max(mergedBitmapWidth, bitmaps.get(i).getWidth());
            mergedBitmapHeight = mergedBitmapHeight + bitmaps.get(i).getHeight();
        }

        Bitmap mergedBitmap = Bitmap.createBitmap(mergedBitmapWidth, mergedBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mergedBitmap);

        int incrementHeightBy = 0;

        for (int i = 0; i < bitmaps.size(); i++) {
            Log.d(TAG, "Combine: " + i + "/" + bitmaps.size() + "1");
            if (i == 0) {
                incrementHeightBy = 0;
            } else {
                // Each offset is the sum of the heights of the bitmaps above it.
                incrementHeightBy = incrementHeightBy + bitmaps.get(i - 1).getHeight();
            }
            canvas.drawBitmap(bitmaps.get(i), 0f, incrementHeightBy, null);
        }

        return mergedBitmap;
    }

    // Places the rendered page on a white canvas sized to the printer media
    private Bitmap getBitmapOnCanvasForPrinting(Bitmap bitmap) {
        // The page gets an extra quarter turn unless one of the branches below clears this flag.
        boolean isRotationNeeded = true;

        final int printWidth = mCPInfo.getWidth();
        final int printHeight = mCPInfo.getHeight();
        int width = printWidth;
        int height = printHeight;

        // Media wider than long
        if (printWidth > printHeight) {
            if (mIsInLandscape) {
                // Adding 8 and then taking ((x - 1) / 8) * 8 rounds up to a multiple of 8: 203
                // becomes 208, while 200 stays 200.
                width = width + 8;
                width = ((width - 1) / 8) * 8;

                // Wide media with a landscape job needs no extra turn; the height is rounded as
                // well when the media itself is turned by 90 or 270.
                if (mCPInfo.getMediaRotation() == 90 || mCPInfo.getMediaRotation() == 270) {
                    height = height + 8;
                    height = ((height - 1) / 8) * 8;
                }
                isRotationNeeded = false;
            } else {
                // Wide media with a portrait job: the height is rounded and the page gets the
                // extra 90 degree turn.
                height = height + 8;
                height = ((height - 1) / 8) * 8;
            }
        }
        // Media at least as long as wide
        else {
            // PORTRAIT
            if (!mIsInLandscape) {
                // Portrait job on long media: the width is rounded and the page is not turned.
                width = width + 8;
                width = ((width - 1) / 8) * 8;
                isRotationNeeded = false;
            } else {
                // Landscape job on long media: the height is rounded and the page gets the extra
                // 90 degree turn.
                height = height + 8;
                height = ((height - 1) / 8) * 8;
            }
        }

        // Example: a landscape job on 406 x 609 media with media rotation 90 turns by 180 degrees;
        // a portrait job on the same media with rotation 0 gives 0 and skips the matrix.
        float mediaRotation = (isRotationNeeded ? 90f : 0f) + mCPInfo.getMediaRotation();

        if (mediaRotation > 0.0f) {
            Matrix matrix = new Matrix();
            matrix.postRotate(mediaRotation);
            // createBitmap with a matrix returns a new turned copy, with width and height swapped
            // for 90 or 270 degrees.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // The canvas has the rounded media size, not the page size, so drawing at the top-left
        // corner clips anything beyond it and leaves white where the page is smaller.
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig()); // Bitmap which will hold output
        resultBitmap.eraseColor(Color.WHITE); // Set white background

        Canvas canvas = new Canvas(resultBitmap); // Add Canvas
        canvas.drawBitmap(bitmap, 0f, 0f, null); // Combine Original Image with background

        // Frees the source pixels once they are on the canvas; when no turn was applied this is
        // the caller's bitmap.
        bitmap.recycle();

        return resultBitmap;
    }

    /**
     * Runs on the main looper: marks the job started, reads the document name, copy count and
     * orientation, then copies the PDF to a temp file and opens it so msgNextPage can render its
     * pages on the message thread. A failure to copy or open fails the job.
     */
    private void msgGetJob() {
        mHandler.post(() -> {
            mCurrentJob.start();
            mPrintDocument = mCurrentJob.getDocument();
            mDocumentName = mPrintDocument.getInfo().getName();
            PrintJobInfo printJobInfo = mCurrentJob.getInfo();
            if (printJobInfo != null)
                mCopies = printJobInfo.getCopies();
            else
                mCopies = 1;

            PrintAttributes printAttributes = printJobInfo.getAttributes();

            // Orientation comes from the job's media size; landscape changes the rounding and turn
            // in getBitmapOnCanvasForPrinting and the fit-to-page ratio.
            mIsInLandscape = !printAttributes.getMediaSize().isPortrait();
            mCurrentCopy = 0;

            try {
                mTempFile = createTempFileFromPrintJobDocument();
                renderer = new PdfRenderer(ParcelFileDescriptor.open(mTempFile, ParcelFileDescriptor.MODE_READ_ONLY));
                mPageCount = renderer.getPageCount();
                mCurrentPage = 0;
                // Rendering starts from page 0 of copy 0.
                mMsgHandler.obtainMessage(HANDLE_MSG_NEXT_PAGE_PRINT).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "IOException : " + e.getMessage());
                onFailed(ChannelApplication.getAppContext().getString(R.string.internal_error));
            }
        });
    }


    /**
     * One step of the page loop on the message thread: renders one page, or every page stacked,
     * encodes it as one label, writes it, updates progress and posts itself again. Connection,
     * permission and other failures each fail the job with their own notice.
     */
    private void msgNextPage() {
        try {
            // Past the last page, one copy is counted as done, and then the job either finishes or
            // restarts at page 0. Example: with 3 pages and 2 copies, the step after the third
            // page of copy 0 moves to copy 1 and sets progress to 3/6 = 0.5.
            if (mCurrentPage >= mPageCount) {
                mCurrentCopy++;
                if (mCurrentCopy >= mCopies)
                    finishJob();
                else {
                    mCurrentPage = 0;
                    setProgress(((float) (0 + (mCurrentCopy * mPageCount))) / ((float) mPageCount * mCopies));
                    mMsgHandler.obtainMessage(HANDLE_MSG_NEXT_PAGE_PRINT).sendToTarget();
                }
            } else if (bCancelled) {
                // Cancellation is checked only before a page is rendered, so the page being
                // written completes, and a cancel that arrives after the last page of the last
                // copy ends in finishJob.
                cancelCurrentJob();
            } else {
                Log.d(TAG, "Rendering Page :" + (mCurrentPage + 1) + "/" + mPageCount);
                Bitmap trimmedBitmap = null;
                Bitmap bitmap = null;
                String sBitmapHex = null;

                mZPLDataBuilder.setLength(0);
                // Variable-length mode sends content as continuous media sized to the image.
                if (mCPInfo.isVariableLengthEnabled()) {
                    // Document names containing "pdf" are sent one page per step, at printer
                    // resolution and without trimming.
                    if (mDocumentName != null && mDocumentName.contains("pdf")) {
                        // Render only the current page at printer resolution
                        PdfRenderer.Page currentPage = renderer.openPage(mCurrentPage);
                        // PDF pages are measured in points, 72 to the inch. Example: 288 pt at 203
                        // dpi gives 812 dots, padded to 816 below.
                        int width = (currentPage.getWidth() * mCPInfo.getDpi()) / 72;
                        int height = (currentPage.getHeight() * mCPInfo.getDpi()) / 72;
                        // ((width + 7) / 8) << 3 rounds up to a multiple of 8 so that every row
                        // fills whole bytes.
                        bitmap = Bitmap.createBitmap(((width + 7) / 8) << 3, height, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        currentPage.close();
                    } else {
                        // Other documents have all their pages rendered in this one step, trimmed
                        // and stacked into a single label.
                        ArrayList<Bitmap> listOfBitmaps = new ArrayList<>(mPageCount);
                        for (int i = 0; i < mPageCount; i++) {
                            PdfRenderer.Page currentPage = renderer.openPage(i);

                            int width = (currentPage.getWidth() * mCPInfo.getDpi()) / 72;
                            int height = (currentPage.getHeight() * mCPInfo.getDpi()) / 72;
                            // Mono based printers needs image width as multiple
                            // of 8 to send binary data
                            width = ((width + 7) / 8) << 3;
                            Bitmap pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Log.d(TAG, "created Bitmap Size : " + width + "," + height);

                            pageBitmap.eraseColor(Color.WHITE);
                            currentPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            // Blank pages trim to null and are left out of the list.
                            trimmedBitmap = trimBitmap(pageBitmap, Color.WHITE, i);
                            currentPage.close();
                            pageBitmap.recycle();

                            if (trimmedBitmap != null) {
                                Log.d(TAG, "trimmedBitmap Size :" + trimmedBitmap.getWidth() + "," + trimmedBitmap.getHeight());
                                listOfBitmaps.add(trimmedBitmap);
                            }
                            // Advancing mCurrentPage here brings it to mPageCount, so the next
                            // step goes straight to the copy check.
                            mCurrentPage++;
                        }

                        //Generate Single Bitmap
                        if (listOfBitmaps.size() > 1) {
                            // Several kept pages are merged and their separate bitmaps recycled; a
                            // single kept page is used as it is.
                            bitmap = generateSingleBitmap(listOfBitmaps);

                            for (Bitmap listOfBitmap : listOfBitmaps) {
                                listOfBitmap.recycle();
                            }
                        } else {
                            bitmap = listOfBitmaps.get(0);
                        }
                    }
                } else {
                    // Standard mode renders the current page either scaled to the media or at
                    // printer resolution, then places it on the media canvas.
                    PdfRenderer.Page currentPage = renderer.openPage(mCurrentPage);
                    int width = currentPage.getWidth();
                    int height = currentPage.getHeight();
                    int mediaWidth;
                    int mediaHeight;

                    float scale = 1f;
                    int fitToPage = mCPInfo.getFitToPage();
                    Log.d(TAG, "FitToPage: " + fitToPage + "mediaRotation " + mCPInfo.getMediaRotation());

                    if (fitToPage == 1) {
                        final int printWidth = mCPInfo.getWidth();
                        final int printHeight = mCPInfo.getHeight();
                        mediaWidth = printWidth;
                        mediaHeight = printHeight;

                        // The smaller ratio keeps the aspect ratio. Example: a 612 x 792 pt page
                        // on 812 x 1218 media gives min(1.33, 1.54), about 1.33, so the page
                        // renders at about 812 x 1050.
                        scale = Math.min(((float) printWidth / (float) width), ((float) printHeight / (float) height));

                        // When job and media orientation differ, the page will be turned, so the
                        // media sides are swapped in the ratio.
                        if (mIsInLandscape && printWidth < printHeight)
                            scale = Math.min(((float) printHeight / (float) width), ((float) printWidth / (float) height));
                        if (!mIsInLandscape && printWidth > printHeight)
                            scale = Math.min(((float) printWidth / (float) height), ((float) printHeight / (float) width));

                        // A ratio of zero or less falls back to 1, leaving the page at its point
                        // size.
                        if (Float.compare(scale, 0.0f) <= 0)
                            scale = 1;

                        width = (int) ((float) width * scale);
                        height = (int) ((float) height * scale);

                        trimmedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    } else {
                        // convert from PDF points to inches; then multiply by DPI
                        width = (currentPage.getWidth() * mCPInfo.getDpi()) / 72;
                        height = (currentPage.getHeight() * mCPInfo.getDpi()) / 72;
                        // Mono based printers needs image width as multiple
                        // of 8 to send binary data
                        width = ((width + 7) / 8) << 3;
                        // Without fit to page, the logged media size is the page size at printer
                        // resolution.
                        mediaWidth = width;
                        mediaHeight = height;
                        trimmedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }

                    Log.d(TAG, "Media Size: width " + mediaWidth + ", Height: " + mediaHeight + " & Page Size width: " + currentPage.getWidth() + ", height: " + currentPage.getHeight() + ", mDPI: " + mCPInfo.getDpi() + " isLandscape: " + mIsInLandscape);

                    trimmedBitmap.eraseColor(Color.WHITE);
                    currentPage.render(trimmedBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    currentPage.close();

                    Log.d(TAG, "Rendered Bitmap Size : width: " + trimmedBitmap.getWidth() + ", height: " + trimmedBitmap.getHeight() + " Scale: " + scale);

                    // The result is sized to the media from mCPInfo, not to the rendered page.
                    bitmap = getBitmapOnCanvasForPrinting(trimmedBitmap);
                    trimmedBitmap.recycle();
                }

                //Bitmap to Bytes
                byte[] compressedBytes = ZebraPrinterUtils.getBytesFromBitmap(bitmap);

                //Convert To Grayscale
                byte[] grayscaleBytes = ZebraPrinterUtils.convertToGrayscale(compressedBytes);

                //Convert to Hex
                sBitmapHex = String.valueOf(Hex.encodeHex(grayscaleBytes));

                //get byte data
                int iWidth = (bitmap.getWidth() + 7) / 8; // Convert into Bytes
                final int bytesInBitmap = sBitmapHex.length() / 2; // Two hex characters per byte
                // iWidth rounds the dot width up to whole bytes at eight dots per byte: 816 dots
                // give 102.
                Log.d(TAG, "Sending Bitmap Size : iWidth: " + bitmap.getWidth() + ", height: " + bitmap.getHeight() + ", iSize: " + bytesInBitmap);
                //-------------------------------------------------
                //Generate ZPL Code
                mZPLDataBuilder.append("^XA");

                // ^MNN selects continuous media with no gap sensing, and ^LL sets the label length
                // in dots to the bitmap height, so the label is as long as its content.
                if (mCPInfo.isVariableLengthEnabled()) {
                    mZPLDataBuilder.append("^MNN");
                    mZPLDataBuilder.append("^LL").append(bitmap.getHeight());
                }

                // ^PON prints the label as is and ^POI turns it 180 degrees.
                if (mCPInfo.getPrintOrientation() == Constants.NORMAL_ORIENTATION)
                    mZPLDataBuilder.append("^PON");
                else
                    mZPLDataBuilder.append("^POI");

                // The pixels are already held in sBitmapHex, so the bitmap is freed before the
                // long label string is built.
                bitmap.recycle();

                // ^FO0,0 places the graphic at the label origin; ^GFA takes ASCII hex data with
                // the total byte count, the field byte count (the same value here), bytes per row,
                // then the data.
                mZPLDataBuilder.append("^FO0,0^GFA,").append(bytesInBitmap).append(",").append(bytesInBitmap).append(",").append(iWidth).append(",");
                mZPLDataBuilder.append(sBitmapHex);

                // A single-page job lets the printer repeat the label through ^PQ; moving the copy
                // index to the last copy makes the next step finish the job after one write.
                if (mPageCount == 1 && mCopies > 1) {
                    mZPLDataBuilder.append("^PQ").append(mCopies);
                    mCurrentCopy = mCopies - 1;
                }

                // ^XZ closes the label; the blank lines after it only separate labels in the
                // stream.
                mZPLDataBuilder.append("^XZ" + "\r\n" + "\r\n");
                //-------------------------------------------------
                Log.d(TAG, "ZPL Data: \n" + mZPLDataBuilder);

                //SEND DATA
                sendDataToPrint();
                //-------------------------------------------------

                final int cpyIdx = mCurrentCopy;
                // The pre-increment makes progress count the page just sent. Example: with 3 pages
                // and 2 copies, page 2 of the second copy gives (2 + 1 * 3) / 6, about 0.83. Stacked
                // variable-length pages have already counted every page.
                final int currentPage = mCurrentPage < mPageCount ? ++mCurrentPage : mCurrentPage;
                final int pageCount = mPageCount;

                if (pageCount == 1 && mCopies > 1)
                    setProgress(1.0f);
                else
                    setProgress(((float) (currentPage + (cpyIdx * pageCount))) / ((float) (pageCount * mCopies)));
                // Posting the next step instead of looping hands the thread back to its looper
                // between pages.
                mMsgHandler.obtainMessage(HANDLE_MSG_NEXT_PAGE_PRINT).sendToTarget();
            }
        } catch (ConnectionException e) {
            // Any failure in a step fails only the current job; onFailed then moves on to the
            // queue.
            Log.e(TAG, e.getMessage());
            NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.printer_connection_failed));
            onFailed(ChannelApplication.getAppContext().getString(R.string.printer_connection_failed));
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException : " + e.getMessage());
            NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.printer_connection_permission));
            onFailed(ChannelApplication.getAppContext().getString(R.string.printer_connection_permission));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.print_job_failed));
            onFailed(ChannelApplication.getAppContext().getString(R.string.print_job_failed));
        }
    }

    private void msgStartJob() {

        // Clears any cancel request left over from the previous job.
        bCancelled = false;

        // A START with nothing queued, for example one posted by both addPrintJob and
        // checkForJobsInQueue, is ignored.
        if (mJobs.isEmpty()) {
            return;
        }

        // If a disconnection is in progress, or a job is still in process,
        // post a delayed message and then test again
        if (mIsDisconnectInProgress || mIsJobInProgress) {
            // Keeps retrying every 2000 ms until both flags clear.
            Log.d(TAG, "msgStartJob post delayed");
            mMsgHandler.sendMessageDelayed(
                    mMsgHandler.obtainMessage(HANDLE_MSG_START_PRINT_JOB), HANDLE_MSG_DELAY_WAITING_IN_MS);
        } else {
            // Get the next job in the queue
            mCurrentJob = mJobs.remove(0);
            // Set before the connection opens, so a job added meanwhile does not post its own
            // START.
            mIsJobInProgress = true;

            try {
                Log.d(TAG, "msgStartJob: Connection open " + mConnection.toString());
                // The connection is reused across jobs while it stays open.
                if (!mConnection.isConnected()) {
                    mConnection.open();
                }
                // GET runs msgGetJob, which moves the work on to the main looper.
                mMsgHandler.obtainMessage(HANDLE_MSG_GET_PRINT_JOB).sendToTarget();
            } catch (ConnectionException e) {
                Log.e(TAG, "ConnectionException : " + e.getMessage());
                NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.printer_connection_failed));
                onFailed(ChannelApplication.getAppContext().getString(R.string.printer_connection_failed));
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException : " + e.getMessage());
                NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.printer_connection_permission));
                onFailed(ChannelApplication.getAppContext().getString(R.string.printer_connection_permission));
            } catch (Exception e) {
                Log.e(TAG, "Exception : " + e.getMessage());
                NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.print_job_failed));
                onFailed(ChannelApplication.getAppContext().getString(R.string.print_job_failed));
            }
        }
    }

    /**
     * Fails the current job on the main looper with the given reason, then checks the queue, so
     * one failed job does not stop later ones. Like a cancel, it deletes the temp file and closes
     * the job's renderer, if it was opened.
     */
    private void onFailed(String reason) {
        Log.e(TAG, "onFailed() -> " + reason);
        mHandler.post(() -> {
            if (mTempFile != null) {
                mTempFile.delete();
            }

            if (mCurrentJob != null) {
                if (renderer != null) {
                    renderer.close();
                    renderer = null;
                }
                mCurrentJob.fail(reason);
                Log.i(TAG, "PrintJob Failed with reason: " + reason);
                mCurrentJob = null;
            }
            checkForJobsInQueue();
        });
    }

    /**
     * Sends data to the printer
     */
    private void sendDataToPrint() throws ConnectionException {
        // Reopens a connection closed between steps, so a page write does not rely on the open in
        // msgStartJob.
        if (!mConnection.isConnected()) {
            mConnection.open();
        }

        Log.i(TAG, "sending print job to connected Printer " + mConnection);
        // getBytes uses the default charset; the label holds only ASCII commands, digits and hex
        // characters.
        mConnection.write(mZPLDataBuilder.toString().getBytes());
    }

    /**
     * Progress is applied on the main looper; the null check drops updates that arrive after the
     * job has ended.
     */
    private void setProgress(final float progress) {
        Log.d(TAG, "setProgress() -> :" + progress);
        mHandler.post(() -> {
            if (mCurrentJob != null) mCurrentJob.setProgress(progress);
        });
    }

    /**
     * Called from public API to add a print job to the printer.
     *
     * @param printJob The print job to be printed
     */
    public void addPrintJob(PrintJob printJob) {
        Log.i(TAG, "addPrintJob() : " + printJob.getId());
        mJobs.add(printJob);
        // If not already started, add this message to the queue
        // If already started, we don't need to post a message now
        // because it will get picked up in checkForJobsInQueue
        // which happens on a completed or failed print job
        if (!mIsJobInProgress) {
            mMsgHandler.obtainMessage(HANDLE_MSG_START_PRINT_JOB).sendToTarget();
        }
    }

    /**
     * Called from public API when a print job cancellation is requested
     *
     * @param printjobId PrintJobId of the print job to cancel
     */
    public void cancelJob(PrintJobId printjobId) {
        // Queued jobs are removed and cancelled at once; the running job is only flagged, and
        // msgNextPage acts on the flag before its next page.
        Log.e(TAG, "cancelJob() : " + printjobId);

        // Check the job queue to find the job
        for (final PrintJob printJob : mJobs) {
            if (printJob.getId().equals(printjobId)) {
                // Removing inside the loop works because the copy-on-write list iterates a
                // snapshot, and the method returns right after.
                mJobs.remove(printJob);
                printJob.cancel();
                NotificationUtils.showNotification(ChannelApplication.getAppContext().getString(R.string.print_job_cancelled));
                return;
            }
        }

        // If it is not on the queue, then check if it's in progress
        if (mCurrentJob != null) {
            if (mCurrentJob.getId().equals(printjobId))
                bCancelled = true;
        }
    }

    /**
     * Called by the public API when the print service is being destroyed.
     */
    public void destroy() {
        // A second call returns at once, since the thread reference is cleared below.
        Log.i(TAG, "destroy()");
        try {
            if (mMsgThread == null)
                return;

            //Cleanup
            mMsgHandler.removeCallbacksAndMessages(null);
            // Pending steps are dropped first, then QUIT is queued so the connection closes on the
            // message thread; quitSafely still delivers messages that are already due, so QUIT
            // runs before the looper stops.
            mMsgHandler.obtainMessage(HANDLE_MSG_QUIT).sendToTarget();
            mMsgHandler.getLooper().quitSafely();
            mMsgThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the settings object that the rendering steps read on each page.
     */
    public ChannelPrinterInfo getPrinterInfo() {
        return mCPInfo;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Unknown codes return false and are left unhandled.
        switch (message.what) {
            case HANDLE_MSG_START_PRINT_JOB:
                Log.i(TAG, "Handle Message START_PRINT_JOB");
                msgStartJob();
                return true;

            case HANDLE_MSG_NEXT_PAGE_PRINT:
                Log.i(TAG, "Handle Message NEXT_PAGE_PRINT_JOB");
                msgNextPage();
                return true;

            case HANDLE_MSG_GET_PRINT_JOB:
                Log.i(TAG, "Handle Message GET_PRINT_JOB");
                msgGetJob();
                return true;

            case HANDLE_MSG_QUIT:
                Log.i(TAG, "Handle Message QUIT");
                disconnect();
                return true;
        }
        return false;
    }

    /**
     * Called when the print service threads are started.
     */
    public void startTracking() {
        // Only logs; no tracking state is kept.
        Log.d(TAG, "startTracking() -> " + mPrinterId.getLocalId());
    }

    /**
     * Called when the print service threads are stopped.
     */
    public void stopTracking() {
        Log.d(TAG, "stopTracking() -> " + mPrinterId.getLocalId());
    }

    //FOR LENGTH MODE
    public Bitmap trimBitmap(Bitmap bmp, int unwantedColor, int pageNo) {
        // Called only in variable-length mode for documents whose name does not contain "pdf".
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        // Copies every pixel into one int array, row by row, so pixel (x, y) sits at index y *
        // width + x.
        int[] allPixels = new int[imgHeight * imgWidth];
        bmp.getPixels(allPixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        //Top is 0 for the first page, 70 pixels for the following pages
        int topMostPixel = pageNo > 0 ? (70/*Pixels*/) : 0;
        int bottomMostPixel = 0;

        //Get Bottom most Pixel
        outer:
        for (int height = imgHeight - 1; height >= 0; height--) {
            // Rows are scanned from the bottom up, each right to left, stopping at the first pixel
            // that differs from unwantedColor exactly; near-white pixels count as content.
            for (int width = imgWidth - 1; width >= 0; width--) {
                if (allPixels[imgWidth * height + width] != unwantedColor) {
                    // bottomMostPixel is exclusive. Example: a 1000-row page whose last ink is on
                    // row 899 gives 900, and as page 2 it keeps rows 70 to 899, which is 830 rows.
                    bottomMostPixel = height + 1;
                    break outer;
                }
            }
        }
        Log.d(TAG, "trimmed Bitmap of page " + pageNo + " : " + topMostPixel + " " + bottomMostPixel);

        int newBitmapHeight = bottomMostPixel - topMostPixel;

        // A blank page, or a later page with no ink below row 70, leaves zero rows or fewer and
        // returns null.
        return (newBitmapHeight > 0) ? Bitmap.createBitmap(bmp, 0, topMostPixel, bmp.getWidth(), newBitmapHeight) : null;
    }

    /**
     * Replaces the settings used by later rendering steps, including the steps of a job already
     * running.
     */
    public void updatePrinterInfo(ChannelPrinterInfo cpInfo) {
        mCPInfo = cpInfo;
    }
}
