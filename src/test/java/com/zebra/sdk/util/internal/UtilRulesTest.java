package com.zebra.sdk.util.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void base64DecodesDiscoveryTextAndGivesNothingForBadInput() {
        assertArrayEquals("ABCDEF".getBytes(StandardCharsets.US_ASCII), Base64.decode("QUJD\r\nREVG"));
        assertEquals(0, Base64.decode("not*base64!").length);
        assertEquals("QUJDREVG", Base64.encodeBytes("ABCDEF".getBytes(StandardCharsets.US_ASCII), 8));
    }

    @Test
    public void regexGivesEveryGroupWithNullForMissingOnes() {
        // The connection-string pattern TcpConnection uses: the port group is absent here.
        String tcp = "^\\s*((?i)TCP:)?([^:]+)(:([\\d]{1,5}))?\\s*$";
        assertEquals(Arrays.asList("tcp:printer", "tcp:", "printer", null, null), RegexUtil.getMatches(tcp, "tcp:printer"));
        assertEquals("9100", RegexUtil.getMatches(tcp, "printer:9100").get(4));
        assertEquals(Collections.emptyList(), RegexUtil.getMatches(tcp, "a:b:c"));
        assertEquals(Collections.emptyList(), RegexUtil.getMatches(tcp, null));
    }

    @Test
    public void jsonRepliesBecomeTextMaps() throws Exception {
        Map<String, String> map = StringUtilities.convertKeyValueJsonToMap(
                "{\"device.languages\":\"zpl\",\"n\":5,\"b\":true,\"z\":null,\"o\":{\"k\":[1]}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("device.languages", "n", "b", "z", "o"), Arrays.asList(map.keySet().toArray()));
        assertEquals("zpl", map.get("device.languages"));
        assertEquals("5", map.get("n"));
        assertEquals("true", map.get("b"));
        assertNull(map.get("z"));
        assertEquals("{\"k\":[1]}", map.get("o"));
        assertThrows(IOException.class, () -> StringUtilities.convertKeyValueJsonToMap("[1]".getBytes()));
        assertThrows(IOException.class, () -> StringUtilities.convertKeyValueJsonToMap("\"?\"".getBytes()));
    }

    @Test
    public void printerFileNamesSplitIntoDriveNameAndExtension() throws Exception {
        PrinterFilePath path = FileUtilities.parseDriveAndExtension("E:LOGO.GRF");
        assertEquals(Arrays.asList("E", "LOGO", ".GRF"), Arrays.asList(path.getDrive(), path.getFileName(), path.getExtension()));
        path = FileUtilities.parseDriveAndExtension("MY.LOGO.BMP");
        assertEquals(Arrays.asList("", "MY.LOGO", ".BMP"), Arrays.asList(path.getDrive(), path.getFileName(), path.getExtension()));
        assertNull(FileUtilities.parseDriveAndExtension("R:FORMAT").getExtension());
        assertThrows(ZebraIllegalArgumentException.class, () -> FileUtilities.parseDriveAndExtension("E:.GRF"));
        assertThrows(ZebraIllegalArgumentException.class, () -> FileUtilities.parseDriveAndExtension(""));

        assertEquals("E:ARIAL.TTE", FileUtilities.changeExtension("E:ARIAL.TTF", ".TTE"));
        assertEquals("E:ARIAL.TTF", FileUtilities.changeExtension("E:ARIAL", ".TTF"));
        assertEquals("E:ARIAL", FileUtilities.changeExtension("E:ARIAL.TTE", ""));
    }

    @Test
    public void classesAreFoundUnderAPathWithASpace() throws Exception {
        File root = tmp.newFolder("class path");
        File dir = new File(root, "com/zebra/sdk/util/internal");
        dir.mkdirs();
        Files.copy(getClass().getResourceAsStream("Sleeper.class"), new File(dir, "Sleeper.class").toPath());
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] {root.toURI().toURL()}, null));
        try {
            assertEquals(Collections.singleton(Sleeper.class), ReflectionUtil.getClassesInPackage("com.zebra.sdk.util.internal"));
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    /** An entry is added and removed by rewriting the archive: every other entry, with its extra field, stays. */
    @Test
    public void zipRewritesKeepTheOtherEntriesOrFail() throws Exception {
        Path path = new File(tmp.getRoot(), "profile.zip").toPath();
        ZipUtil zip = new ZipUtil(path.toString());
        zip.addEntry("a", "first".getBytes(StandardCharsets.UTF_8), "extra".getBytes(StandardCharsets.UTF_8));
        zip.addEntry("b", new byte[100]);
        assertEquals("extra", zip.getEntryExtraContent("a"));

        // A file that cannot be read is not added, and the archive keeps what it held.
        assertThrows(IOException.class, () -> zip.addEntry("c", new File(tmp.getRoot(), "missing.grf")));
        assertEquals("first", zip.getEntryContents("a"));

        // An archive cut short in the last entry's data, or in its header, is not rewritten without that entry.
        byte[] whole = Files.readAllBytes(path);
        int last = new String(whole, StandardCharsets.ISO_8859_1).lastIndexOf("PK\u0003\u0004");
        for (int cut : new int[] {last + 33, last + 30}) {
            Files.write(path, Arrays.copyOf(whole, cut));
            assertThrows(IOException.class, () -> zip.removeEntry("a"));
            assertEquals(cut, Files.size(path));
        }
    }
}
