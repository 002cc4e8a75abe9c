package com.zebra.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.internal.FileUtilZpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Files on a Link-OS printer (store, list with properties, get, delete; also via FTP), on
 * current firmware (multipart transfers) and before Link-OS 2.5 (CISDF, directory listing, HZO).
 */
public class PrinterFilesTest extends StandInPrinterBase {

    /** Binary bytes with line ends and a multipart-like line inside. */
    private static final byte[] DATA = "\u0000\u00ff\r\n--b\r\n\r\nend".getBytes(StandardCharsets.ISO_8859_1);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesAreStoredListedReadAndDeleted() throws Exception {
        ZebraPrinterLinkOs linkOs = linkOs();
        linkOs.storeFileOnPrinter(DATA, "E:DATA.BIN");
        File logo = folder.newFile("LOGO.GRF");
        Files.write(logo.toPath(), new byte[] {1, 2, 3});
        linkOs.storeFileOnPrinter(logo.getPath());

        assertArrayEquals(new String[] {"E:DATA.BIN", "E:LOGO.GRF"}, linkOs.retrieveFileNames());
        assertArrayEquals(new String[] {"E:LOGO.GRF"}, linkOs.retrieveFileNames(new String[] {".grf"}));
        List<PrinterObjectProperties> objects = linkOs.retrieveObjectsProperties();
        assertEquals(DATA.length, objects.get(0).getFileSize());
        assertArrayEquals(DATA, linkOs.getObjectFromPrinter("E:DATA.BIN"));

        linkOs.deleteFile("E:DATA.BIN");
        assertArrayEquals(new String[] {"E:LOGO.GRF"}, linkOs.retrieveFileNames());
        assertEquals(67108864L - 3, linkOs.getStorageInfo().get(1).bytesAvailable);
    }

    @Test
    public void olderFirmwareUsesCisdfDirectoryAndHzo() throws Exception {
        printer.set("appl.link_os_version", "2.4");
        ZebraPrinterLinkOs linkOs = linkOs();
        linkOs.storeFileOnPrinter("^FO0,0^FDold^FS".getBytes(StandardCharsets.US_ASCII), "E:OLD.ZPL");
        linkOs.storeFileOnPrinter(DATA, "E:DATA.BIN");

        List<PrinterObjectProperties> objects = linkOs.retrieveObjectsProperties();
        assertEquals("E:DATA.BIN", objects.get(0).getFullName());
        assertEquals(DATA.length, objects.get(0).getFileSize());
        assertEquals("^FO0,0^FDold^FS", new String(linkOs.getObjectFromPrinter("E:OLD.ZPL"), StandardCharsets.US_ASCII));
        assertEquals("~DYE:OLD,B,ZPL,15,,^FO0,0^FDold^FS",
                new String(linkOs.getPrinterDownloadableObjectFromPrinter("E:OLD.ZPL"), StandardCharsets.US_ASCII));
        assertThrows(ZebraIllegalArgumentException.class, () -> linkOs.getObjectFromPrinter("E:DATA.BIN"));

        // An HZ listing names an object without its size.
        objects = new FileUtilZpl(connection).extractFilePropertiesFromDirResult("<?xml version='1.0'?>\r\n<ZEBRA-ELTRON-PERSONALITY>\r\n"
                + "<OBJECT MEMORY-LOCATION=\"E:\" TYPE=\"GRF\" SIZE=\"9\">LOGO</OBJECT><OBJECT MEMORY-LOCATION=\"R:\" TYPE=\"ZPL\">FORM</OBJECT>\r\n"
                + "</ZEBRA-ELTRON-PERSONALITY>").getObjectsProperties();
        assertEquals(9, objects.get(0).getFileSize());
        assertEquals("R:FORM.ZPL", objects.get(1).getFullName());
        assertEquals(0, objects.get(1).getFileSize());
    }

    /** The printer's FTP server on port 21 (the port the FTP client uses), with its default user. */
    @Test
    public void objectComesViaFtp() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        ftp.setServerControlPort(21);
        ftp.addUserAccount(new UserAccount("user", "1234", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/"));
        FileEntry logo = new FileEntry("/E:LOGO.GRF");
        logo.setContents(DATA);
        files.add(logo);
        ftp.setFileSystem(files);
        ftp.start();
        try {
            assertArrayEquals(DATA, linkOs().getObjectFromPrinterViaFtp("E:LOGO.GRF", HOST));
        } finally {
            ftp.stop();
        }
    }
}
