/*
 * Mirrors a profile archive onto an FTP server. sendToMirrorServer stores the server and
 * credentials in fields and clears the appl, commands and files folders. It then uploads, in this
 * order, the firmware into appl, the settings as commands/settings.txt, the alerts as
 * commands/alerts.txt, and every remaining archive entry into commands. Each store helper builds
 * its own FTP object from those fields, so the helpers work only after sendToMirrorServer has set
 * them.
 */
package com.zebra.sdk.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.FTP;
import com.zebra.sdk.comm.internal.FtpFileHolder;
import com.zebra.sdk.printer.PrinterAlert;
import com.zebra.sdk.printer.internal.ProfileHelper;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.settings.internal.AlertsUtilLinkOs;
import com.zebra.sdk.settings.internal.JsonHelper;
import com.zebra.sdk.settings.internal.PrinterlessConnection;
import com.zebra.sdk.util.internal.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileToMirrorServer {

    private final String pathToProfile;
    /**
     * Set only by sendToMirrorServer and null until then; every FTP helper reads these three
     * fields.
     */
    private String server;
    private String user;
    private String password;

    public ProfileToMirrorServer(String pathToProfile) {
        this.pathToProfile = pathToProfile;
    }

    /**
     * setAlerts writes the alert commands into a PrinterlessConnection, which keeps the written
     * text instead of sending it. That text is encoded with the platform default charset and
     * stored as commands/alerts.txt.
     */
    private void loadAlertsFromProfile(String pathToProfile) throws ConnectionException, IOException, SettingsException {

        List<PrinterAlert> alerts = ProfileHelper.getAlertsFromJson(pathToProfile);
        PrinterlessConnection printerlessConnection = new PrinterlessConnection();

        AlertsUtilLinkOs.setAlerts(alerts, printerlessConnection);



        storeFileViaFtp("commands", printerlessConnection.getStuffWrittenOnConnection().getBytes(), "alerts.txt");
    }

    private void loadFilesFromProfile(String pathToProfile) throws ConnectionException, IOException {
        List<FtpFileHolder> ftpFiles = new ArrayList<>();
        ZipUtil zu = new ZipUtil(pathToProfile);
        List<String> contents = zu.getEntryNames();
        // Each entry that ProfileHelper.isSpecialProfileFile does not flag is read whole into
        // memory under its own entry name. All of them then go up in one putFiles call.
        for(String filename : contents) {
            if (!ProfileHelper.isSpecialProfileFile(filename)) {
                ftpFiles.add(new FtpFileHolder("commands", filename, new ByteArrayInputStream(zu.extractEntry(filename))));
            }
        }
        storeFilesViaFtp(ftpFiles);
    }

    private void loadFirmwareFromProfile(Profile profile) throws ConnectionException, IOException {
        ZipUtil zu = new ZipUtil(pathToProfile);
        // This entry holds the name the firmware gets in appl, decoded with the platform default
        // charset. An empty name skips the firmware upload entirely.
        String fileName = new String(zu.extractEntry("firmwareFileUserSpecifiedName.txt"));
        if (!fileName.isEmpty()) {
            zu = new ZipUtil(pathToProfile);
            // The firmware entry is streamed rather than extracted, and nothing is uploaded when
            // it is absent. closeStreams runs in the finally block, so the archive is released
            // even if putFile throws.
            InputStream firmware = zu.getInputStreamToEntry("firmwareFile.txt");
            if (firmware != null) {
                try {
                    storeFileViaFtp("appl", fileName, firmware);
                } finally {
                    zu.closeStreams();
                }
            }
        }
    }

    protected void deleteAllFilesOnMirrorServer() throws ConnectionException {
        List<String> folders = Arrays.asList("appl", "commands", "files");
        FTP ftp = new FTP(server, user, password);
        ftp.deleteAllFilesAndSubDirectories(folders);
    }

    /**
     * Credentials are kept in fields because each store helper opens its own FTP session with
     * them. A SettingsException ends only the firmware/settings step or only the alerts step, and
     * the upload carries on; its message is added to the returned errors.
     */
    public List<String> sendToMirrorServer(String server, String user, String password) throws ConnectionException, IOException {
        this.server = server;
        this.user = user;
        this.password = password;
        List<String> errors = new ArrayList<>();

        // Clearing runs first. If a later step throws a ConnectionException or IOException, that
        // exception reaches the caller, the server is left empty or partly filled, and the
        // collected errors are not returned.
        deleteAllFilesOnMirrorServer();

        Profile profile;
        try {
            // Profile construction shares this try block with the firmware and settings steps, so
            // a SettingsException here skips both of them.
            profile = new Profile(pathToProfile);
            loadFirmwareFromProfile(profile);

            byte[] settings = JsonHelper.buildSetCommand(profile.getClonableSettingValues());
            storeFileViaFtp("commands", settings, "settings.txt");
        } catch (SettingsException e) {
            errors.add(e.getLocalizedMessage());
        }

        try {
            loadAlertsFromProfile(pathToProfile);
        } catch (UnsupportedEncodingException | SettingsException e) {
            errors.add(e.getLocalizedMessage());
        }

        loadFilesFromProfile(pathToProfile);

        return errors;

    }


    /**
     * The two storeFileViaFtp overloads differ only in argument order: (path, name, stream)
     * against (path, bytes, name). Both are protected, so a subclass can replace the transfer.
     */
    protected void storeFileViaFtp(String path, String filename, InputStream stream) throws ConnectionException {
        FTP ftp = new FTP(server, user, password);
        ftp.putFile(path, filename, stream);
    }

    protected void storeFileViaFtp(String path, byte[] fileContents, String filename) throws ConnectionException {
        FTP ftp = new FTP(server, user, password);
        ftp.putFile(path, filename, fileContents);
    }

    protected void storeFilesViaFtp(List<FtpFileHolder> ftpFiles) throws ConnectionException {
        FTP ftp = new FTP(server, user, password);
        ftp.putFiles(ftpFiles);
    }

}
