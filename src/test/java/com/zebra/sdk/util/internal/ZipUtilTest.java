package com.zebra.sdk.util.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String profile() throws Exception {
        File zip = tmp.newFile("profile.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("settings.json"));
            out.write("{\"a\":\"1\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("E:LOGO.GRF"));
            out.write(new byte[] {1, 2, 3});
            out.putNextEntry(new ZipEntry("profileSupplement.txt"));
        }
        return zip.getPath();
    }

    @Test
    public void readsNamesEntriesAndStreams() throws Exception {
        ZipUtil zip = new ZipUtil(profile());
        assertEquals(Arrays.asList("settings.json", "E:LOGO.GRF", "profileSupplement.txt"), zip.getEntryNames());
        assertEquals("{\"a\":\"1\"}", zip.getEntryContents("settings.json"));
        assertArrayEquals(new byte[] {1, 2, 3}, zip.extractEntry("E:LOGO.GRF"));
        // An empty entry and a missing one both read as no bytes.
        assertEquals(0, zip.extractEntry("profileSupplement.txt").length);
        assertEquals(0, zip.extractEntry("firmwareFile.txt").length);
        assertNull(zip.getInputStreamToEntry("firmwareFile.txt"));

        InputStream in = zip.getInputStreamToEntry("E:LOGO.GRF");
        assertArrayEquals(new byte[] {1, 2, 3, -1}, new byte[] {(byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read()});
        zip.closeStreams();

        File out = new File(tmp.getRoot(), "logo.grf");
        zip.extractEntry(out.getPath(), "E:LOGO.GRF");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(out.toPath()));
    }
}
