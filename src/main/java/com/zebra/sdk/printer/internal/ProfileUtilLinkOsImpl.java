/*
 * Builds zip profiles and backups of a Link-OS printer and loads them back onto it. createProfile
 * writes a settings entry, an alerts entry and one entry per object, each filled by a query to the
 * printer. load opens the zip, then runs deleteFiles, loadSettings, loadAlerts, loadFiles,
 * loadSupplement and loadFirmware in turn on the same printer. Backups and profiles share the file
 * layout and differ only in which setting flag (archive or clone) selects values and in whether
 * files may be deleted first.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.FileDeletionOption;
import com.zebra.sdk.printer.FirmwareUpdateHandlerBase;
import com.zebra.sdk.printer.PrinterAlert;
import com.zebra.sdk.printer.PrinterObjectProperties;
import com.zebra.sdk.printer.ProfileUtil;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.operations.internal.DownloadFirmwarePrinterOperation;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.settings.internal.ConnectionUtil;
import com.zebra.sdk.settings.internal.SettingsBuilder;
import com.zebra.sdk.util.fileConversion.internal.DZ_UnwrapperStream;
import com.zebra.sdk.util.fileConversion.internal.MPF_UnwrapperStream;
import com.zebra.sdk.util.internal.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Profiles and backups of a Link-OS printer, as zip files laid out as ProfileHelper describes.
 * <p>
 * Creating one (the same for both) stores all settings, the configured alerts and every object on
 * the writable drives (not Z:) as the download command the printer hands out for it.
 * <p>
 * Loading one, in this order: deletes files as the FileDeletionOption says; sets the settings
 * marked clone (profile) or archive (backup), leaving out the label geometry settings
 * {@code ezpl.print_width} and {@code zpl.label_length} unless geometryOverride is set; configures
 * the alerts; stores the objects; sends the supplement on the printing channel; and last, since
 * the download closes the connection, downloads the firmware if the profile names one.
 */
public class ProfileUtilLinkOsImpl implements ProfileUtil {

    /**
     * loadSettings skips these keys unless geometryOverride is true; List.contains matches them
     * exactly and case-sensitively.
     */
    private static final List<String> GEOMETRY_SETTINGS = Arrays.asList("ezpl.print_width", "zpl.label_length");
    /**
     * shouldDelete upper-cases the object's extension first, so "zpl" and "ZPL" both count as
     * formats.
     */
    private static final List<String> FORMAT_EXTENSIONS = Arrays.asList("ZPL");
    private static final List<String> GRAPHIC_EXTENSIONS = Arrays.asList("GRF", "PNG", "BMP", "PCX");
    /**
     * Compared case-insensitively with each object's drive prefix; objects on this drive are
     * neither saved into a profile nor deleted.
     */
    private static final String READ_ONLY_DRIVE = "Z:";

    private ZebraPrinterLinkOs printer;

    public ProfileUtilLinkOsImpl(ZebraPrinterLinkOs printer) {
        this.printer = printer;
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] contents) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(contents);
        zip.closeEntry();
    }

    private byte[] getConfiguredAlertsReply() throws ConnectionException {
        // Asks for alerts.configured over JSON on the channel ConnectionUtil selects; the reply
        // bytes go into the alerts entry without being parsed.
        return new PrinterCommandImpl("{}{\"alerts.configured\":null}").sendAndWaitForValidJsonResponse(ConnectionUtil.selectConnection(printer.getConnection()));
    }

    private static boolean isOnWritableDrive(PrinterObjectProperties object) {
        return !READ_ONLY_DRIVE.equalsIgnoreCase(object.getDrivePrefix());
    }

    private static boolean shouldDelete(PrinterObjectProperties object, FileDeletionOption filesToDelete) {
        // A null extension becomes empty, which is in neither list, so such an object is deleted
        // only under ALL.
        String extension = object.getExtension() == null ? "" : object.getExtension().toUpperCase();
        switch (filesToDelete) {
            case ALL:
                return true;
            case FORMATS:
                return FORMAT_EXTENSIONS.contains(extension);
            case GRAPHICS:
                return GRAPHIC_EXTENSIONS.contains(extension);
            // NONE ends here with false, though deleteFiles already returns before checking any
            // object for it.
            default:
                return false;
        }
    }

    /**
     * A multipart form starts with its delimiter line; anything else is a {@code ~DY} download.
     */
    private static byte[] unwrapDownloadCommand(byte[] command) throws IOException, ZebraIllegalArgumentException {
        InputStream in = new ByteArrayInputStream(command);
        // Example: a command starting with '-' goes through MPF_UnwrapperStream; one starting with
        // any other byte, or an empty array, goes through DZ_UnwrapperStream. Either way only the
        // file contents come out.
        InputStream contents = command.length > 0 && command[0] == '-' ? new MPF_UnwrapperStream(in) : new DZ_UnwrapperStream(in);
        return IOUtils.toByteArray(contents);
    }

    private void deleteFiles(FileDeletionOption filesToDelete) throws ConnectionException {
        if (filesToDelete == FileDeletionOption.NONE) {
            return;
        }
        List<PrinterObjectProperties> objects;
        try {
            objects = printer.retrieveObjectsProperties();
        } catch (ZebraIllegalArgumentException e) {
            // Rethrown so that every failure of the deletion step is reported as a
            // ConnectionException.
            throw new ConnectionException(e.getLocalizedMessage());
        }
        for (PrinterObjectProperties object : objects) {
            // Example with GRAPHICS: E:LOGO.PNG is deleted, E:LABEL.ZPL is kept, and nothing on Z:
            // is touched.
            if (isOnWritableDrive(object) && shouldDelete(object, filesToDelete)) {
                printer.deleteFile(object.getFullName());
            }
        }
    }

    private void loadSettings(String path, boolean isBackup, boolean geometryOverride) throws ConnectionException, IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        try {
            // The settings come from ProfileHelper reading the file at path itself, not from the
            // ZipUtil that load opened.
            for (Map.Entry<String, Setting> setting : ProfileHelper.getSettingsFromProfile(path).entrySet()) {
                boolean wanted = isBackup ? setting.getValue().isArchive() : setting.getValue().isClone();
                // Example: for a backup with geometryOverride false, an archive setting
                // zpl.label_length is skipped while other archive settings are kept; clone flags
                // are ignored.
                if (wanted && (geometryOverride || !GEOMETRY_SETTINGS.contains(setting.getKey()))) {
                    values.put(setting.getKey(), setting.getValue().getValue());
                }
            }
        } catch (SettingsException e) {
            // A profile that cannot be read becomes an IOException, while a printer that refuses
            // the values becomes a ConnectionException.
            throw new IOException(e.getLocalizedMessage());
        }
        // When no setting qualifies, nothing is sent to the printer.
        if (!values.isEmpty()) {
            try {
                printer.setSettings(values);
            } catch (SettingsException e) {
                throw new ConnectionException(e.getLocalizedMessage());
            }
        }
    }

    private void loadAlerts(String path) throws ConnectionException, IOException {
        List<PrinterAlert> alerts;
        try {
            alerts = ProfileHelper.getAlertsFromJson(path);
        } catch (SettingsException e) {
            throw new IOException(e.getLocalizedMessage());
        }
        if (!alerts.isEmpty()) {
            printer.configureAlerts(alerts);
        }
    }

    private void loadFiles(ZipUtil zip) throws ConnectionException, IOException {
        for (String entryName : zip.getEntryNames()) {
            // Every entry that ProfileHelper does not mark as special is treated as an object; its
            // entry name, such as E:LOGO.PNG as written by createProfile, becomes the file name on
            // the printer.
            if (!ProfileHelper.isSpecialProfileFile(entryName)) {
                try {
                    printer.storeFileOnPrinter(unwrapDownloadCommand(zip.extractEntry(entryName)), entryName);
                } catch (ZebraIllegalArgumentException e) {
                    // The entry name is prefixed so the caller can see which object failed; later
                    // entries are not stored.
                    throw new IOException(entryName + ": " + e.getLocalizedMessage());
                }
            }
        }
    }

    private void loadSupplement(ZipUtil zip) throws ConnectionException, IOException {
        byte[] supplement = zip.extractEntry(ProfileHelper.SUPPLEMENT_ENTRY);
        // Only a non-empty supplement is written, as raw bytes with no reply awaited.
        if (supplement.length > 0) {
            Connection connection = printer.getConnection();
            if (connection instanceof MultichannelConnection) {
                // A multichannel connection sends it on its printing channel; any other connection
                // is written to directly.
                connection = ((MultichannelConnection) connection).getPrintingChannel();
            }
            connection.write(supplement);
        }
    }

    private void loadFirmware(ZipUtil zip) throws ConnectionException, IOException {
        // The name is decoded with the platform's default charset; it is only checked for being
        // non-empty, and both it and the firmware bytes must be present before anything is
        // downloaded.
        String firmwareName = new String(zip.extractEntry(ProfileHelper.FIRMWARE_NAME_ENTRY));
        byte[] firmware = zip.extractEntry(ProfileHelper.FIRMWARE_ENTRY);
        if (!firmwareName.isEmpty() && firmware.length > 0) {
            // The handler discards progress and completion callbacks, so this step gives no
            // feedback before execute returns.
            FirmwareUpdateHandlerBase handler = new FirmwareUpdateHandlerBase() {
                @Override
                public void progressUpdate(int bytesWritten, int totalBytes) {
                    // No one is listening
                }

                @Override
                public void firmwareDownloadComplete() {
                    // No one is listening
                }
            };
            new DownloadFirmwarePrinterOperation(printer.getConnection(), new ByteArrayInputStream(firmware), firmware.length,
                    printer.getPrinterControlLanguage(), handler).execute();
        }
    }

    private void load(String path, FileDeletionOption filesToDelete, boolean isBackup, boolean geometryOverride) throws ConnectionException, IOException {
        // An exception in any step stops the steps after it; changes already made to the printer
        // stay in place.
        ZipUtil zip = new ZipUtil(path);
        deleteFiles(filesToDelete);
        loadSettings(path, isBackup, geometryOverride);
        loadAlerts(path);
        loadFiles(zip);
        loadSupplement(zip);
        loadFirmware(zip);
    }

    @Override
    public void createBackup(String pathToOutputFile) throws ConnectionException, ZebraIllegalArgumentException, IOException {
        // A backup is written exactly as a profile; archive or clone flags only matter when
        // loading.
        createProfile(pathToOutputFile);
    }

    @Override
    public void createProfile(OutputStream profileDestinationStream) throws ConnectionException, ZebraIllegalArgumentException, IOException {
        // Entries are written in this order: settings, alerts, then objects in the order the
        // printer lists them.
        ZipOutputStream zip = new ZipOutputStream(profileDestinationStream);
        try {
            // All settings are serialized as allconfig JSON in UTF-8, whatever their clone or
            // archive flags.
            addEntry(zip, ProfileHelper.SETTINGS_ENTRY, new SettingsBuilder(printer.getAllSettings()).toAllconfigJson().getBytes(StandardCharsets.UTF_8));
        } catch (SettingsException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
        addEntry(zip, ProfileHelper.ALERTS_ENTRY, getConfiguredAlertsReply());
        // Each object's entry holds the download command the printer returns for it, which
        // loadFiles later unwraps back to its contents.
        for (PrinterObjectProperties object : printer.retrieveObjectsProperties()) {
            if (isOnWritableDrive(object)) {
                addEntry(zip, object.getFullName(), printer.getPrinterDownloadableObjectFromPrinter(object.getFullName()));
            }
        }
        // The caller's stream stays open.
        zip.finish();
    }

    @Override
    public void createProfile(String pathToOutputFile) throws ConnectionException, ZebraIllegalArgumentException, IOException {
        // The stream is closed even when createProfile fails, so a partial zip can be left at the
        // path.
        OutputStream out = new FileOutputStream(pathToOutputFile);
        try {
            createProfile(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void loadBackup(String pathToBackup) throws ConnectionException, IOException {
        // A backup loaded this way keeps the printer's label geometry.
        loadBackup(pathToBackup, false);
    }

    @Override
    public void loadBackup(String pathToBackup, boolean geometryOverride) throws ConnectionException, IOException {
        // Backups never delete files before loading.
        load(pathToBackup, FileDeletionOption.NONE, true, geometryOverride);
    }

    @Override
    public void loadProfile(String pathToProfile) throws ConnectionException, IOException {
        // With no deletion and no geometry override, only clone settings other than the geometry
        // keys, the alerts, the objects, the supplement and any firmware are applied.
        loadProfile(pathToProfile, FileDeletionOption.NONE, false);
    }

    @Override
    public void loadProfile(String pathToProfile, FileDeletionOption filesToDelete, boolean geometryOverride) throws ConnectionException, IOException {
        load(pathToProfile, filesToDelete, false, geometryOverride);
    }
}
