/*
 * Print spooler stand-in (host, not rebuilt): plays Android's print spooler for a print service under
 * Robolectric. It creates the service as Android does (Robolectric's ServiceController), binds it and
 * talks to it through its IPrintService binder, as the system does: a discovery session, printer
 * discovery and state tracking, queued jobs and cancel requests; PrintService itself makes the
 * PrintJob objects from the PrintJobInfo it is sent. The spooler is the service's
 * IPrintServiceClient, the hidden interface that PrinterDiscoverySession, PrintJob and PrintDocument
 * call: it keeps the published printers and each job's PrintJobInfo (state, progress, status; a
 * state set twice is refused, as on a device), and serves a job's document data from its PDF file.
 * A job's attributes are the printer's default media size and resolution, monochrome, no margins,
 * the media turned to the orientation of the document's first page (as a user picks it in the print
 * dialog). Binder calls post to the service's main looper, where the service's calls come back: the
 * caller runs the main looper (paused under Robolectric). Each event is also given to the listener
 * as one line of text.
 */
package host.print;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class PrintSpooler {
    private final Consumer<String> events;
    private final ServiceController<? extends PrintService> controller;
    private final IPrintService service;
    private final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<>();
    private final Map<PrintJobId, Job> jobs = new LinkedHashMap<>();
    private boolean discovering;

    private static final class Job {
        final PrintJobInfo info;
        final File file;
        final List<String> history = new ArrayList<>();

        Job(PrintJobInfo info, File file) {
            this.info = info;
            this.file = file;
        }
    }

    /** Creates and binds the service, becomes its client and opens a printer discovery session. */
    public PrintSpooler(Class<? extends PrintService> type, Consumer<String> events) throws RemoteException {
        this.events = events;
        controller = Robolectric.buildService(type, new Intent(PrintService.SERVICE_INTERFACE)).create();
        service = IPrintService.Stub.asInterface(controller.get().onBind(controller.getIntent()));
        service.setClient(new Client());
        service.createPrinterDiscoverySession();
    }

    /** Starts printer discovery; a running one is stopped first, as when the print dialog opens again. */
    public void discover() throws RemoteException {
        if (discovering) {
            service.stopPrinterDiscovery();
        }
        service.startPrinterDiscovery(new ArrayList<>());
        discovering = true;
    }

    /** Tracks a printer, as the print dialog does for the printer the user picks. */
    public void track(PrinterId printer) throws RemoteException {
        service.startPrinterStateTracking(printer);
    }

    /** The printers the service has published, in the order they came. */
    public Map<PrinterId, PrinterInfo> printers() {
        return printers;
    }

    /** Queues a job printing the PDF file on a published printer that has capabilities. */
    public PrintJobId print(File pdf, String name, int copies, PrinterId printerId) throws IOException, RemoteException {
        PrinterInfo printer = printers.get(printerId);
        if (printer == null) {
            throw new IllegalArgumentException("no printer " + printerId.getLocalId() + " is published");
        }
        PrinterCapabilitiesInfo capabilities = printer.getCapabilities();
        if (capabilities == null) {
            throw new IllegalStateException("printer " + printerId.getLocalId() + " has no media size yet");
        }
        int pages;
        boolean landscape;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            pages = document.getNumberOfPages();
            PDPage first = document.getPage(0);
            boolean wide = first.getCropBox().getWidth() > first.getCropBox().getHeight();
            landscape = first.getRotation() % 180 == 0 ? wide : !wide;
        }
        PrintAttributes.MediaSize media = capabilities.getDefaults().getMediaSize();
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(landscape ? media.asLandscape() : media.asPortrait())
                .setResolution(capabilities.getDefaults().getResolution())
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(name);
        info.setPrinterId(printerId);
        info.setPrinterName(printer.getName());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setAttributes(attributes);
        info.setDocumentInfo(new PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages).build());
        info.setCreationTime(System.currentTimeMillis());
        Job job = new Job(info, pdf);
        jobs.put(info.getId(), job);
        event(job, "queued on " + printerId.getLocalId() + ", " + copies + (copies == 1 ? " copy, " : " copies, ")
                + pages + (pages == 1 ? " page, " : " pages, ") + attributes.getMediaSize().getId()
                + (landscape ? " landscape" : " portrait"));
        service.onPrintJobQueued(new PrintJobInfo(info));
        return info.getId();
    }

    /** Asks the service to cancel the job. */
    public void cancel(PrintJobId id) throws RemoteException {
        service.requestCancelPrintJob(new PrintJobInfo(jobs.get(id).info));
    }

    /** The job as the spooler holds it (state, progress, status). */
    public PrintJobInfo job(PrintJobId id) {
        return new PrintJobInfo(jobs.get(id).info);
    }

    /** What happened to the job: "queued ...", "started", "progress 0.5", "completed", "failed: reason", "canceled". */
    public List<String> history(PrintJobId id) {
        return jobs.get(id).history;
    }

    /** True once the job is completed, failed or cancelled. */
    public boolean ended(PrintJobId id) {
        int state = jobs.get(id).info.getState();
        return state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED || state == PrintJobInfo.STATE_CANCELED;
    }

    /** Closes the discovery session, unbinds and destroys the service; the caller runs the main looper. */
    public void destroy() throws RemoteException {
        service.destroyPrinterDiscoverySession();
        service.setClient(null);
        controller.destroy();
    }

    private void event(Job job, String what) {
        job.history.add(what);
        events.accept("job " + job.info.getLabel() + ": " + what);
    }

    private static String describe(PrinterInfo printer) {
        StringBuilder text = new StringBuilder("printer ").append(printer.getId().getLocalId()).append(": ")
                .append(printer.getName()).append(" (").append(printer.getDescription()).append(")");
        PrinterCapabilitiesInfo capabilities = printer.getCapabilities();
        if (capabilities == null) {
            return text.append(", no capabilities yet").toString();
        }
        PrintAttributes.MediaSize media = capabilities.getDefaults().getMediaSize();
        return text.append(", media ").append(media.getId()).append(" (").append(media.getWidthMils()).append(" x ")
                .append(media.getHeightMils()).append(" mils), ").append(capabilities.getDefaults().getResolution().getHorizontalDpi())
                .append(" dpi").toString();
    }

    /** The spooler's side of the binder: what the service, its jobs and its discovery session call. */
    private final class Client extends IPrintServiceClient.Stub {
        @Override
        public List<PrintJobInfo> getPrintJobInfos() {
            List<PrintJobInfo> infos = new ArrayList<>();
            for (Job job : jobs.values()) {
                infos.add(new PrintJobInfo(job.info));
            }
            return infos;
        }

        @Override
        public PrintJobInfo getPrintJobInfo(PrintJobId id) {
            Job job = jobs.get(id);
            return job == null ? null : new PrintJobInfo(job.info);
        }

        @Override
        public boolean setPrintJobState(PrintJobId id, int state, String error) {
            Job job = jobs.get(id);
            if (job == null || job.info.getState() == state) {
                return false;
            }
            job.info.setState(state);
            job.info.setStatus(error);
            String name = PrintJobInfo.stateToString(state).replace("STATE_", "").toLowerCase();
            event(job, error == null ? name : name + ": " + error);
            return true;
        }

        @Override
        public boolean setPrintJobTag(PrintJobId id, String tag) {
            jobs.get(id).info.setTag(tag);
            return true;
        }

        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                Files.copy(jobs.get(id).file.toPath(), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void setProgress(PrintJobId id, float progress) {
            Job job = jobs.get(id);
            job.info.setProgress(progress);
            event(job, "progress " + progress);
        }

        @Override
        public void setStatus(PrintJobId id, CharSequence status) {
            Job job = jobs.get(id);
            job.info.setStatus(status);
            event(job, "status " + status);
        }

        @Override
        public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {
            Job job = jobs.get(id);
            job.info.setStatus(res, appPackageName);
            event(job, "status resource " + res);
        }

        @Override
        public void onPrintersAdded(ParceledListSlice added) {
            for (Object printer : added.getList()) {
                printers.put(((PrinterInfo) printer).getId(), (PrinterInfo) printer);
                events.accept(describe((PrinterInfo) printer));
            }
        }

        @Override
        public void onPrintersRemoved(ParceledListSlice removed) {
            for (Object id : removed.getList()) {
                printers.remove(id);
                events.accept("printer " + ((PrinterId) id).getLocalId() + " removed");
            }
        }

        @Override
        public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        }
    }
}
