/*
 * Part of the printer stand-in (a device, not rebuilt; see PrinterStandIn): the one place where its
 * commands and the setting names with behaviour are registered. A new command or action is one
 * line in register().
 */
package host.printer;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

final class Actions {

    /** The drives of file.drive_info and file.drive_listing: letter, type, size in bytes. */
    private static final String[][] DRIVES = {{"R", "RAM", "8388608"}, {"E", "ONBOARD FLASH", "67108864"}};

    private Actions() {
    }

    static void register(PrinterStandIn p) {
        // Commands on the raw port, by their first bytes (the longest registered prefix wins).
        p.commands.put("! U1 ", Session::sgd);
        p.commands.put("{}", Session::json);
        p.commands.put("^XA", Session::format);
        p.commands.put("~", Session::tilde);
        p.commands.put("~HS", (s, prefix) -> s.reply(hostStatus(p) + "\0"));

        // Commands on the status port: JSON only.
        p.statusCommands.put("{}", Session::json);

        // Setting names with behaviour, for SGD getvar/setvar/do and JSON get/set. The value is
        // null for a get; the result is the reply value (a String, or a Map/List sent as JSON).
        // device.reset resets on a set or do (not on a get), after the reply.
        p.actions.put("device.reset", (s, name, value) -> {
            if (value != null) {
                s.later(p::reset);
            }
            return "";
        });
        p.actions.put("device.host_status", (s, name, value) -> hostStatus(p));
        p.actions.put("ip.discovery_packet", (s, name, value) -> Base64.getEncoder().encodeToString(p.discoveryPacket()));
        p.actions.put("allconfig", (s, name, value) -> allconfig(s));
        p.actions.put("file.drive_info", (s, name, value) -> driveInfo(p));
        String[] listedDrive = {""}; // set by setvar, read by getvar; "" = all drives
        p.actions.put("file.drive_listing", (s, name, value) -> {
            if (value != null) {
                listedDrive[0] = value.toString();
            }
            return driveListing(p, listedDrive[0]);
        });
        OpsActions.register(p);
        FileActions.register(p);
    }

    /**
     * The three ~HS lines from the settings media.status (out = paper out), device.pause (on =
     * paused), head.latch (open = head open), ribbon.status (out = ribbon out) and
     * zpl.label_length; the rest is fixed (tear-off mode, nothing buffered). The ~HS reply adds a
     * NUL after them, since the app waits for one.
     */
    static String hostStatus(PrinterStandIn p) {
        String length = p.settings.get("zpl.label_length");
        return String.format("\u0002030,%s,%s,%04d,000,0,0,0,000,0,0,0\u0003\r\n"
                        + "\u0002001,0,%s,%s,1,2,6,0,00000000,1,000\u0003\r\n"
                        + "\u00021234,0\u0003\r\n",
                flag(p, "media.status", "out"), flag(p, "device.pause", "on"),
                length != null && length.matches("\\d+") ? Integer.parseInt(length) : 0,
                flag(p, "head.latch", "open"), flag(p, "ribbon.status", "out"));
    }

    private static String flag(PrinterStandIn p, String name, String on) {
        return on.equals(p.settings.get(name)) ? "1" : "0";
    }

    private static Map<String, Object> allconfig(Session s) throws java.io.IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        for (String name : s.printer.settings.names()) {
            all.put(name, Session.fields(s, name, List.of(Settings.FIELDS)));
        }
        return all;
    }

    /** {"R":{"type":"RAM","bytes_free":...},"E":{"type":"ONBOARD FLASH","bytes_free":...}} */
    private static Map<String, Object> driveInfo(PrinterStandIn p) {
        Map<String, Object> drives = new LinkedHashMap<>();
        for (String[] drive : DRIVES) {
            long free = Long.parseLong(drive[2]);
            for (byte[] data : p.files(drive[0]).values()) {
                free -= data.length;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("type", drive[1]);
            info.put("bytes_free", free);
            drives.put(drive[0], info);
        }
        return drives;
    }

    /** {"E":{"LOGO.GRF":{"size":...,"crc32":...,"access":"RW","date":"","flags":""}}} for one drive, or all for "" */
    private static Map<String, Object> driveListing(PrinterStandIn p, String letter) {
        Map<String, Object> drives = new LinkedHashMap<>();
        for (String[] drive : DRIVES) {
            if (letter.isEmpty() || letter.equalsIgnoreCase(drive[0])) {
                Map<String, Object> files = new LinkedHashMap<>();
                for (Map.Entry<String, byte[]> file : p.files(drive[0]).entrySet()) {
                    CRC32 crc = new CRC32();
                    crc.update(file.getValue());
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("size", file.getValue().length);
                    entry.put("crc32", crc.getValue());
                    entry.put("access", "RW");
                    entry.put("date", "");
                    entry.put("flags", "");
                    files.put(file.getKey(), entry);
                }
                drives.put(drive[0], files);
            }
        }
        return drives;
    }
}
