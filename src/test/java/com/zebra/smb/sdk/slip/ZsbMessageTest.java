/*
 * Checks the SLIP framing used for ZSB traffic and the method/params/id JSON requests that
 * ZsbMessage builds. Frames are checked byte for byte and by round trip. Messages are compared as
 * exact strings numbered from the shared static id, or parsed with Jackson to prove that escaping
 * yields valid JSON.
 */
package com.zebra.smb.sdk.slip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ZsbMessageTest {

    /**
     * Takes ints so bytes above 0x7F, such as 0xC0, need no cast each.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void slipFramesEscapeAndDecode() {
        byte[] frame = SlipMessage.encodePacket(bytes(0x41, 0xC0, 0xDB, 0x42));
        // END 0xC0 becomes ESC 0xDB then 0xDC, ESC becomes 0xDB 0xDD, and a single END closes the
        // frame; 0x41 and 0x42 pass through unchanged.
        assertArrayEquals(bytes(0x41, 0xDB, 0xDC, 0xDB, 0xDD, 0x42, 0xC0), frame);
        assertArrayEquals(bytes(0x41, 0xC0, 0xDB, 0x42), SlipMessage.decodePacket(frame));
        // An empty payload encodes to the closing END alone.
        assertArrayEquals(bytes(0xC0), SlipMessage.encodePacket(new byte[0]));
        // Two frames read together merge; an ESC before another byte is kept, a trailing ESC dropped.
        assertArrayEquals(bytes(0x41, 0x42), SlipMessage.decodePacket(bytes(0xC0, 0x41, 0xC0, 0x42, 0xC0)));
        assertArrayEquals(bytes(0xDB, 0x41), SlipMessage.decodePacket(bytes(0xDB, 0x41, 0xDB)));

        String message = ZsbMessage.systemRebootMessage();
        byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(payload, SlipMessage.decodePacket(SlipMessage.encodePacket(payload)));
    }

    @Test
    public void messagesHaveTheDeviceJsonAndRisingIds() {
        // The counter rises by one for each message built, so the n-th message here carries id+n;
        // any other message built in between would shift these values.
        int id = ZsbMessage.id;
        assertEquals("{\"method\":\"get\",\"params\":[\"device.friendly_name\",\"ip.addr\"],\"id\":" + (id + 1) + "}",
                ZsbMessage.getSettingsMessage("device.friendly_name", "ip.addr"));
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("a", "1");
        settings.put("b", "2");
        assertEquals("{\"method\":\"set\",\"params\":[{\"a\":\"1\"},{\"b\":\"2\"}],\"id\":" + (id + 2) + "}",
                ZsbMessage.setSettingsMessage(settings));
        // The timestamp goes out as a JSON number, while the file offset and length below are
        // strings.
        assertEquals("{\"method\":\"set\",\"params\":[{\"rtc.unix_timestamp\":1700000000}],\"id\":" + (id + 3) + "}",
                ZsbMessage.setRtcTimeStampMessage(1700000000L));
        assertEquals("{\"method\":\"file.read\",\"params\":{\"name\":\"E:X.ZPL\",\"offset\":\"0\",\"length\":\"512\"},\"id\":"
                + (id + 4) + "}", ZsbMessage.fileReadMessage("E:X.ZPL", 0, 512));
        // The null last argument adds no key, leaving a DHCP address_resolution only.
        assertEquals("{\"method\":\"wlan.add_configuration\",\"params\":{\"essid\":\"MyNet\",\"priority\":3,"
                + "\"security\":\"wpa2_psk\",\"address_resolution\":{\"type\":\"dhcp\"}},\"id\":" + (id + 5) + "}",
                ZsbMessage.wlanAddConfigurationMessageDhcp("MyNet", 3, "wpa2_psk", null));
        // The null priority stays a JSON null in its place.
        assertEquals("{\"method\":\"wlan.set_priorities\",\"params\":[\"A\",\"B\",null,\"D\",\"E\"],\"id\":" + (id + 6) + "}",
                ZsbMessage.wlanSetPrioritiesMessage("A", "B", null, "D", "E"));
        // With no arguments the params key is absent.
        assertEquals("{\"method\":\"wlan.list_essids\",\"id\":" + (id + 7) + "}", ZsbMessage.wlanListEssidsMessage());
    }

    @Test
    public void quotesAndBackslashesInValuesGiveValidJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode add = mapper.readTree(ZsbMessage.wlanAddConfigurationMessageStatic("My \"Net\"", 1, "wpa2_psk",
                "p\\w\"d", "10.0.0.2", "255.0.0.0", "10.0.0.1", "10.0.0.1", null));
        JsonNode params = add.get("params");
        assertEquals("My \"Net\"", params.get("essid").asText());
        assertEquals("p\\w\"d", params.get("psk").asText());
        assertEquals("static", params.get("address_resolution").get("type").asText());
        // The null entry is kept as JSON null in the dns array.
        assertEquals("[\"10.0.0.1\",null]", params.get("address_resolution").get("dns").toString());

        Map<String, String> settings = new LinkedHashMap<>();
        // The quotes in the key and the newline in the value must be escaped for the parse to
        // succeed.
        settings.put("device.\"x\"", "a\nb");
        JsonNode set = mapper.readTree(ZsbMessage.setSettingsMessage(settings));
        assertEquals("a\nb", set.get("params").get(0).get("device.\"x\"").asText());
    }
}
