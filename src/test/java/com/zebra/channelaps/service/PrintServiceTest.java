/*
 * Runs ChannelPrintService under a print spooler harness and a PdfRenderer shadow. Printers come
 * from rows inserted into the printer_info table and from attached USB devices, and jobs go to the
 * loopback printer. Discovery publishes a PrinterInfo for each printer, with media defaults taken
 * from the row's width and length and shown in the unit saved in Flutter's preferences. A print
 * job renders each PDF page into a ^GFA graphic field. Label parses that field back into a 1-bit
 * raster so tests can measure the share of black dots in an area, while history and notifications
 * report the job's states. The main looper is idled after each spooler step.
 */
package com.zebra.channelaps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrinterId;
import android.print.PrinterInfo;

import com.zebra.channelaps.AppTestBase;

import host.app.PrinterInfoDb;
import host.device.UsbPrinters;
import host.print.PrintSpooler;
import host.print.ShadowPdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A17 (print service discovery) and A18 (print jobs), with the print spooler and PdfRenderer stand-ins. */
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, UsbPrinters.ShadowManager.class,
        UsbPrinters.ShadowConnection.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintServiceTest extends AppTestBase {
    /** ^XA[^MNN^LLn]^PON^FO0,0^GFA,n,n,r,hex[^PQn]^XZ */
    private static final Pattern LABEL =
            Pattern.compile("\\^XA(?:\\^MNN\\^LL(\\d+))?\\^PON\\^FO0,0\\^GFA,(\\d+),\\2,(\\d+),([0-9a-f]+)(?:\\^PQ(\\d+))?\\^XZ\\s*");
    // A 72-point square at the top left. On a 144 x 72 point page (2 x 1 inch) it is the left
    // half, about 203 dots wide at 203 dpi.
    private static final float[] LEFT_HALF = {0, 0, 72, 72};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Opened before each test so rows can be inserted and deleted with SQL, and closed after it.
    private SQLiteDatabase db;
    private PrintSpooler spooler;

    @Before
    public void startSpooler() throws Exception {
        db = PrinterInfoDb.open(RuntimeEnvironment.getApplication());
        // The event listener given to the spooler ignores every event.
        spooler = new PrintSpooler(ChannelPrintService.class, event -> { });
    }

    @After
    public void stopSpooler() throws Exception {
        db.close();
        // JUnit runs this before AppTestBase's teardown, so the spooler is gone and the main
        // looper idled before the app stops.
        spooler.destroy();
        idle();
    }

    @Test
    public void savedPrintersArePublishedInTheChosenUnitAndARemovedOneIsDropped() {
        // Millimeters are chosen as the unit, so a 406 x 203 dot row at 203 dpi (2 x 1 inch, 2000
        // x 1000 mils) is published as 50.80mm x 25.40mm.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.unitOfMeasurement", "UnitOfMeasurement.millimeters").commit();
        save("net", "network", "127.0.0.1:9", 406, 203, 0, "gap");
        save("bt", "bluetooth", "AC:3F:A4:00:00:01", 406, 203, 0, "continuous"); // variable length: 2 x the length shown
        discover();
        assertEquals(List.of("net 50.80mm x 25.40mm 2000x1000 203", "bt 50.80mm x 50.80mm 2000x2000 203"), published());
        // bt is looked up before its row is deleted, because id only finds printers that are still
        // published.
        PrinterId bt = id("bt");

        db.execSQL("DELETE FROM printer_info WHERE printer_id = ?", new Object[] {"bt"});
        discover();
        assertEquals(List.of("net 50.80mm x 25.40mm 2000x1000 203"), published());
        // After the second discovery PrinterManager no longer holds the removed printer.
        assertNull(PrinterManager.getInstance().getPrinter(bt));
    }

    @Test
    public void usbPrinterIsQueriedWhenTrackedUntilItsRowIsSaved() throws Exception {
        String device = "/dev/bus/usb/001/002";
        UsbPrinters.attach(RuntimeEnvironment.getApplication(), device, "XXQ1", "ZD421", printer);
        discover();
        // existing note aside, the check is on the spooler's published map, which stays empty
        // until permission is granted.
        assertTrue(spooler.printers().isEmpty()); // no permission yet
        UsbPrinters.answer(RuntimeEnvironment.getApplication(), device, true);
        discover();
        // A USB printer's local id is its device path followed by ":USB". After permission it is
        // published, with no capabilities until it is tracked.
        PrinterId usb = id(device + ":USB");
        assertNull(spooler.printers().get(usb).getCapabilities());
        // PrinterManager keeps the printer under the same local id as the spooler.
        assertEquals(usb.getLocalId(), PrinterManager.getInstance().getPrinter(usb).getPrinterInfo().getPrinterId());

        // Tracking asks the printer itself, which gives 4000 x 6000 mil media, shown in inches
        // since no unit is saved in this test, and the printer's own friendly name.
        spooler.track(usb);
        idle();
        assertEquals(List.of(usb.getLocalId() + " 4.00\" x 6.00\" 4000x6000 203"), published());
        assertEquals(printer.get("device.friendly_name"), spooler.printers().get(usb).getName());

        // Once saved, its row gives the capabilities (variable length: 2 x the length shown).
        save("XXQ1", "usb", "/dev/bus/usb/009/009", 406, 203, 0, "continuous");
        discover();
        assertEquals(List.of("XXQ1 2.00\" x 2.00\" 2000x2000 203"), published());
    }

    @Test
    public void aUsbPrinterWhoseVersionIsNoNumberStaysWithoutCapabilities() throws Exception {
        String device = "/dev/bus/usb/001/002";
        UsbPrinters.attach(RuntimeEnvironment.getApplication(), device, "XXQ1", "ZD421", printer);
        UsbPrinters.answer(RuntimeEnvironment.getApplication(), device, true);
        // Set before discovery and tracking, so the query made on track reads this version.
        printer.set("appl.link_os_version", "6.3.1");
        discover();
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads are collected instead of going to the default
        // handler. The finally block restores the previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            spooler.track(id(device + ":USB"));
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), uncaught); // the query's thread does not die
        // The printer stays published but still has no capabilities.
        assertNull(spooler.printers().get(id(device + ":USB")).getCapabilities());
    }

    @Test
    public void onePagePrintsAsOneGraphicFieldAndCompletes() throws Exception {
        saveNetwork("net", 406, 203, 0, "gap");
        discover();
        // A 2 x 1 inch page with its left half black, printed once on 2 x 1 inch gap media.
        PrintJobId job = print(pdf(144, 72, LEFT_HALF), "label.pdf", 1, "net");

        assertEquals(List.of("started", "progress 1.0", "completed"), history(job));
        Label label = label(0);
        // 406 dots need 51 bytes per row (408 bits), and 1 inch at 203 dpi gives 203 rows.
        assertEquals(51 + "x" + 203, label.bytesPerRow + "x" + label.rows);
        // Columns 0 to 199 must be black to within 1% and columns 208 to 407 all white. The few
        // columns near the 203-dot edge are in neither area.
        assertEquals(1, label.black(0, 0, 200, 203), 0.01);
        assertEquals(0, label.black(208, 0, 408, 203), 0);
        assertEquals(List.of("The print job was sent to the printer."), notifications());
        // A name too short for a temp file prefix prints as well.
        assertEquals(List.of("started", "progress 1.0", "completed"), history(print(pdf(144, 72, LEFT_HALF), "ab", 1, "net")));
    }

    @Test
    public void copiesRepeatTheDocumentOrGoToThePrinterForOnePage() throws Exception {
        saveNetwork("net", 406, 203, 0, "gap");
        discover();
        // Two pages printed as two copies: the document is sent twice, giving four labels, none
        // with ^PQ. Progress moves in quarters, and 0.5 is reported twice.
        PrintJobId twoPages = print(pdf(144, 72, LEFT_HALF, LEFT_HALF), "two.pdf", 2, "net");
        assertEquals(List.of("started", "progress 0.25", "progress 0.5", "progress 0.5", "progress 0.75", "progress 1.0", "completed"),
                history(twoPages));
        for (int i = 0; i < 4; i++) {
            assertNull(label(i).copies);
        }

        // A one-page job with three copies is sent once with ^PQ3, so the printer makes the
        // copies. It is the fifth label in all.
        PrintJobId onePage = print(pdf(144, 72, LEFT_HALF), "one.pdf", 3, "net");
        assertEquals(List.of("started", "progress 1.0", "completed"), history(onePage));
        assertEquals("3", label(4).copies);
        // Four labels from the two-page job and one from this job.
        assertEquals(5, printer.labels().size());
    }

    @Test
    public void fitToPageScalesThePageToTheMediaAndTurnsALandscapePage() throws Exception {
        // Both rows use fitToPage 1. wide is 2 x 1 inch media and tall is 1 x 2 inch.
        saveNetwork("wide", 406, 203, 1, "gap");
        saveNetwork("tall", 203, 406, 1, "gap");
        discover();
        // A 4 x 2 inch page on 2 x 1 inch media: half the size, the left half black.
        print(pdf(288, 144, new float[] {0, 0, 144, 144}), "big.pdf", 1, "wide");
        Label wide = label(0);
        // The 4 x 2 inch page, halved, fills the 406 x 203 dots, and its black left half is about
        // 203 columns wide.
        assertEquals(51 + "x" + 203, wide.bytesPerRow + "x" + wide.rows);
        assertEquals(1, wide.black(0, 0, 200, 200), 0.01);
        assertEquals(0, wide.black(206, 0, 408, 203), 0);

        // A 2 x 1 inch page on 1 x 2 inch media: turned a quarter clockwise, its left half on top.
        print(pdf(144, 72, LEFT_HALF), "turned.pdf", 1, "tall");
        Label tall = label(1);
        // 203 dots of width need 26 bytes per row (208 bits), and the label has 408 rows.
        assertEquals(26 + "x" + 408, tall.bytesPerRow + "x" + tall.rows);
        assertEquals(1, tall.black(0, 0, 200, 200), 0.01);
        // The left half is on top: rows up to 200 are black and rows from 206 down are white.
        assertEquals(0, tall.black(0, 206, 203, 408), 0);
    }

    @Test
    public void variableLengthStacksTheTrimmedPagesIntoOneLabel() throws Exception {
        saveNetwork("roll", 406, 203, 0, "continuous");
        discover();
        // Two 2 x 1 inch pages with a bar each; the second page loses its top 70 rows, both their white bottoms.
        PrintJobId job = print(pdf(144, 72, new float[] {0, 10, 144, 20}, new float[] {0, 40, 144, 20}), "receipt", 1, "roll");
        assertEquals(List.of("started", "progress 1.0", "completed"), history(job));
        Label label = label(0);
        // A variable-length label carries ^MNN^LL, and its ^LL value equals its row count.
        assertEquals(String.valueOf(label.rows), label.length);
        // At 203 dpi the first bar spans 10 to 30 points, about rows 28 to 85, and that page is
        // cut after row 85. The second bar spans 40 to 60 points, about rows 113 to 169. Dropping
        // that page's top 70 rows moves it to about rows 43 to 99 and keeps 100 rows. 85 + 100
        // gives 185 rows, and the bars sit near rows 28 to 85 and 128 to 185.
        assertEquals(85 + 100, label.rows, 2);
        assertEquals(0, label.black(0, 0, 408, 27), 0);
        assertEquals(1, label.black(0, 30, 408, 83), 0.01);
        assertEquals(0, label.black(0, 87, 408, 126), 0);
        assertEquals(1, label.black(0, 130, 408, 183), 0.01);
        assertEquals(1, printer.labels().size());
    }

    @Test
    public void aRefusedConnectionFailsTheJobWithItsReason() throws Exception {
        // The server socket is closed at once, leaving a local port number with no listener, which
        // the row below uses as the printer's address.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        save("off", "network", "127.0.0.1:" + closed, 406, 203, 0, "gap");
        discover();
        PrintJobId job = print(pdf(144, 72, LEFT_HALF), "label.pdf", 1, "off");
        // The job fails without a started state, and the same reason is the only notification.
        assertEquals(List.of("failed: Could not connect to the printer."), history(job));
        assertEquals(List.of("Could not connect to the printer."), notifications());
    }

    @Test
    public void aQueuedJobIsCancelledAtOnceAndARunningOneBetweenPages() throws Exception {
        saveNetwork("net", 406, 203, 0, "gap");
        discover();
        // The printer's worker thread is held, and let go one step at a time.
        Handler handler = ReflectionHelpers.getField(PrinterManager.getInstance().getPrinter(id("net")), "mMsgHandler");
        Looper worker = handler.getLooper();
        shadowOf(worker).pause();
        PrintJobId running = spooler.print(pdf(144, 72, LEFT_HALF, LEFT_HALF), "running.pdf", 1, id("net"));
        PrintJobId queued = spooler.print(pdf(144, 72, LEFT_HALF), "queued.pdf", 1, id("net"));
        idle();
        // The second job is cancelled while the worker has run nothing, so its history after
        // queued is only canceled.
        spooler.cancel(queued);
        idle();
        assertEquals(List.of("canceled"), history(queued));

        shadowOf(worker).idle(); // connects, takes the first job
        idle(); // starts it
        shadowOf(worker).runOneTask(); // sends page 1
        // The cancel comes after page 1 was sent, so the running job ends between pages at
        // progress 0.5.
        spooler.cancel(running);
        idle();
        shadowOf(worker).unPause();
        runUntil(() -> spooler.ended(running));
        assertEquals(List.of("started", "progress 0.5", "canceled"), history(running));
        // Both cancellations produce the same notification text.
        assertEquals(List.of("The print job was cancelled.", "The print job was cancelled."), notifications());
        label(0); // waits until the stand-in has read page 1
        // Only page 1 of the running job reached the printer.
        assertEquals(1, printer.labels().size());
    }

    // ---- helpers ----

    private void save(String id, String type, String address, int width, int length, int fitToPage, String mediaType) {
        // Every row gets dpi 203, model ZD421, previewLength twice the length, variableLength 1,
        // orientation 0 and mediaRotation 0. The id is also the serial number, and the friendly
        // name is the id plus " printer".
        db.execSQL("INSERT INTO printer_info (printer_id, friendly_name, mac_address, connection_type, dpi, width, length, model,"
                        + " fitToPage, previewLength, variableLength, orientation, media_type, mediaRotation, serial_number)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {id, id + " printer", address, type, 203, width, length, "ZD421", fitToPage, 2 * length, 1, 0, mediaType, 0, id});
    }

    private void saveNetwork(String id, int width, int length, int fitToPage, String mediaType) {
        save(id, "network", "127.0.0.1:" + printer.rawPort(), width, length, fitToPage, mediaType);
    }

    private void discover() {
        try {
            // Checked exceptions from discover are rethrown as AssertionError, and idle then runs
            // what discovery posted to the main looper.
            spooler.discover();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each published printer as "id media-id widthxheight(mils) dpi". */
    private List<String> published() {
        List<String> printers = new ArrayList<>();
        // Calls getDefaults on each printer's capabilities, so it is used only when every
        // published printer has capabilities.
        for (PrinterInfo info : spooler.printers().values()) {
            PrintAttributes defaults = info.getCapabilities().getDefaults();
            printers.add(info.getId().getLocalId() + " " + defaults.getMediaSize().getId() + " " + defaults.getMediaSize().getWidthMils()
                    + "x" + defaults.getMediaSize().getHeightMils() + " " + defaults.getResolution().getHorizontalDpi());
        }
        return printers;
    }

    private PrinterId id(String localId) {
        // Matches on the local id alone. An id that is not published fails the test.
        for (PrinterId id : spooler.printers().keySet()) {
            if (id.getLocalId().equals(localId)) {
                return id;
            }
        }
        throw new AssertionError("not published: " + localId);
    }

    private PrintJobId print(File pdf, String name, int copies, String printerId) throws Exception {
        // Waits until the spooler reports the job ended, whatever its outcome.
        PrintJobId job = spooler.print(pdf, name, copies, id(printerId));
        runUntil(() -> spooler.ended(job));
        return job;
    }

    /** The job's history after "queued". */
    private List<String> history(PrintJobId job) {
        List<String> history = spooler.history(job);
        // subList(1, size) drops the first entry. It would throw on an empty history.
        return history.subList(1, history.size());
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications in the order the shadow manager returns them. One without text shows as
        // "null" through String.valueOf.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** A PDF of width x height points, one page per rectangle {x, y, w, h} (points from the top left) filled black. */
    private File pdf(float width, float height, float[]... rectangles) throws Exception {
        File file = folder.newFile();
        try (PDDocument document = new PDDocument()) {
            for (float[] r : rectangles) {
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Gray level 0 is black for the fill.
                    content.setNonStrokingColor(0f);
                    // PDF space has its origin at the bottom left, so y measured from the top
                    // becomes height - y - h. On a 72-point page, {0, 10, 144, 20} is drawn from y
                    // = 42 to 62.
                    content.addRect(r[0], height - r[1] - r[3], r[2], r[3]);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** The index-th label the stand-in printed, once it has it. */
    private Label label(int index) {
        runUntil(() -> printer.labels().size() > index);
        return new Label(printer.labels().get(index));
    }

    /** A ^GFA label: its raster (1 = black, MSB leftmost), the ^LL length and ^PQ count (null if absent). */
    private static final class Label {
        final String length;
        final String copies;
        final int bytesPerRow;
        final int rows;
        final byte[] raster;

        Label(String format) {
            Matcher m = LABEL.matcher(format);
            // A mismatch shows at most the first 200 characters, since the hex data can be long.
            assertTrue(format.length() > 200 ? format.substring(0, 200) : format, m.matches());
            // The groups are 1 for the ^LL length, 2 for the total byte count, 3 for bytes per
            // row, 4 for the hex data and 5 for the ^PQ copies. The pattern's \2 requires the two
            // byte counts in ^GFA to be equal.
            length = m.group(1);
            copies = m.group(5);
            bytesPerRow = Integer.parseInt(m.group(3));
            // Two hex digits make one byte.
            raster = new byte[m.group(4).length() / 2];
            for (int i = 0; i < raster.length; i++) {
                raster[i] = (byte) Integer.parseInt(m.group(4).substring(2 * i, 2 * i + 2), 16);
            }
            // The declared byte count must equal the number of bytes decoded.
            assertEquals(raster.length, Integer.parseInt(m.group(2)));
            rows = raster.length / bytesPerRow;
            // The data must fill whole rows: 51 bytes per row times 203 rows gives 10353 bytes.
            assertEquals(raster.length, rows * bytesPerRow);
        }

        /** The share of black dots in x0 <= x < x1, y0 <= y < y1. */
        double black(int x0, int y0, int x1, int y1) {
            int black = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    // Row y starts at byte y * bytesPerRow. x / 8 picks the byte and 7 - x % 8
                    // picks the bit, with the leftmost dot in the highest bit. For x = 10 that is
                    // byte 1, bit 5.
                    black += (raster[y * bytesPerRow + x / 8] >> (7 - x % 8)) & 1;
                }
            }
            // The count is divided by the area's dot count. An area with no dots yields NaN.
            return (double) black / ((x1 - x0) * (y1 - y0));
        }
    }
}
