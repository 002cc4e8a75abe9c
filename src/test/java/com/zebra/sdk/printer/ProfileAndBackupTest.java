/*
 * Builds a profile zip from the printer started for each test after changing an alert, two
 * settings and a stored ZPL file. It then checks how that profile and a backup load onto a second
 * printer, and how the profile is unpacked onto an in-process FTP server. createProfile opens the
 * base class's shared connection through linkOs(), so it must run before anything that uses
 * connection, as the backup call in the first test does. The temporary folder owns every zip, so
 * each test starts from fresh files.
 */
package com.zebra.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.device.ProfileToMirrorServer;
import com.zebra.sdk.util.internal.ZipUtil;

import host.printer.PrinterStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * A profile (and a backup) made from one printer and loaded onto another, and a profile
 * uploaded to an FTP mirror server (an in-process server on port 21, the FTP client's port).
 */
public class ProfileAndBackupTest extends StandInPrinterBase {

    /**
     * Stored as E:LABEL.ZPL and expected back byte for byte, both from the second printer and as
     * the text of the mirror server's E_LABEL.ZPL.
     */
    private static final byte[] LABEL = "^XA^FDprofile^FS^XZ".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** @return a profile of the printer with a setting, an alert and a stored format changed */
    private String createProfile() throws Exception {
        // Set on the printer side directly rather than through the SDK; the profile must still
        // pick it up as alerts.json.
        printer.set("alerts.configured", "PAPER OUT,SDK,Y,N,127.0.0.1,9100,Y");
        ZebraPrinterLinkOs source = linkOs();
        source.setSettings(java.util.Map.of("media.speed", "6", "ezpl.print_width", "600"));
        source.storeFileOnPrinter(LABEL, "E:LABEL.ZPL");
        String profile = folder.newFile("printer.zip").getPath();
        source.createProfile(profile);
        return profile;
    }

    @Test
    public void profileAndBackupMoveToAnotherPrinter() throws Exception {
        String profile = createProfile();
        String backup = folder.newFile("backup.zip").getPath();
        // Taken after createProfile, so the backup holds media.speed 6 and can later undo the
        // change to 2 made on the target.
        ZebraPrinterFactory.getLinkOsPrinter(connection).createBackup(backup);
        try (ZipFile zip = new ZipFile(profile)) {
            // The profile holds settings, alerts and each stored file as separate zip entries, the
            // file named as the printer names it.
            assertTrue(zip.getEntry("settings.json") != null && zip.getEntry("alerts.json") != null && zip.getEntry("E:LABEL.ZPL") != null);
        }

        PrinterStandIn target = new PrinterStandIn().start();
        TcpConnection targetConnection = new TcpConnection(HOST, target.rawPort(), 2000, 100);
        try {
            targetConnection.open();
            ZebraPrinterLinkOs linkOs = ZebraPrinterFactory.getLinkOsPrinter(targetConnection);
            // A file the profile lacks; after the second load with FileDeletionOption.GRAPHICS it
            // is gone and E:LABEL.ZPL is the only file left.
            linkOs.storeFileOnPrinter(new byte[] {1}, "E:EXTRA.GRF");
            linkOs.loadProfile(profile);
            assertEquals("6", target.get("media.speed"));
            // The plain load leaves ezpl.print_width at the target's 812; only the load below with
            // FileDeletionOption.GRAPHICS and true brings the 600 across.
            assertEquals("812", target.get("ezpl.print_width"));
            // Only the prefix is compared, so the last field of the alert as loaded may differ
            // from the source's Y.
            assertTrue(target.get("alerts.configured").startsWith("PAPER OUT,SDK,Y,N,127.0.0.1,9100,"));
            assertArrayEquals(LABEL, linkOs.getObjectFromPrinter("E:LABEL.ZPL"));

            linkOs.loadProfile(profile, FileDeletionOption.GRAPHICS, true);
            assertEquals("600", target.get("ezpl.print_width"));
            assertArrayEquals(new String[] {"E:LABEL.ZPL"}, linkOs.retrieveFileNames());

            target.set("media.speed", "2");
            linkOs.loadBackup(backup);
            assertEquals("6", target.get("media.speed"));
        } finally {
            targetConnection.close();
            target.stop();
        }
    }

    @Test
    public void profileGoesToMirrorServer() throws Exception {
        String profile = createProfile();
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 21 is where the client in ProfileToMirrorServer connects, so the fake server must
        // listen there.
        ftp.setServerControlPort(21);
        ftp.addUserAccount(new UserAccount("mirror", "secret", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        // Directories that must exist before the upload; a stale /files/OLD.GRF is added so the
        // test can show that the upload clears it.
        for (String directory : new String[] {"/", "/appl", "/commands", "/files"}) {
            files.add(new DirectoryEntry(directory));
        }
        files.add(new FileEntry("/files/OLD.GRF", "old"));
        ftp.setFileSystem(files);
        ftp.start();
        try {
            // An empty result means no step reported an error.
            assertTrue(new ProfileToMirrorServer(profile).sendToMirrorServer(HOST, "mirror", "secret").isEmpty());
            assertFalse(files.exists("/files/OLD.GRF"));
            assertTrue(read(files, "/commands/settings.txt").contains("\"media.speed\":\"6\""));
            assertTrue(read(files, "/commands/alerts.txt").contains("PAPER OUT,SDK,Y,N,127.0.0.1,9100"));
            // The drive colon becomes an underscore in the file name on the server.
            assertTrue(read(files, "/commands/E_LABEL.ZPL").contains("^XA^FDprofile^FS^XZ"));

            // Without settings and with an alert cut short, both steps report an error.
            ZipUtil zip = new ZipUtil(profile);
            // Edits the same zip in place, so the second upload reads the changed profile.
            zip.removeEntry("settings.json");
            zip.addEntry("alerts.json", "{\"alerts.configured\":\"PAPER OUT,SDK\"}".getBytes(StandardCharsets.UTF_8));
            // Two errors: one for the missing settings and one for the cut-short alert.
            // E_LABEL.ZPL from the first upload is still present afterwards.
            assertEquals(2, new ProfileToMirrorServer(profile).sendToMirrorServer(HOST, "mirror", "secret").size());
            assertTrue(files.exists("/commands/E_LABEL.ZPL"));
        } finally {
            ftp.stop();
        }
    }

    private static String read(UnixFakeFileSystem files, String path) throws Exception {
        // Expects path to name a file entry in the fake file system; the content is decoded as
        // UTF-8.
        try (InputStream in = ((FileEntry) files.getEntry(path)).createInputStream()) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }
}
