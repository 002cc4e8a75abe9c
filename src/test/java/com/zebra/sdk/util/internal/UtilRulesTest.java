package com.zebra.sdk.util.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class UtilRulesTest {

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
}
