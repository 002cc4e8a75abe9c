/*
 * Part of the printer stand-in (a device, not rebuilt; see PrinterStandIn): stored formats and
 * objects, the file transfers, firmware, CPCL status and the smartcard reader (printer area; its
 * settings are in the "printer" section of printer-settings.txt).
 */
package host.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Objects live in PrinterStandIn.files under upper-case paths such as "E:LOGO.GRF" (a name without
 * a drive goes to E:). What it understands:
 * <ul>
 * <li>{@code ^XA^DF<path>^FS<body>^XZ} stores the body as a format (nothing is printed);
 * {@code ^XA^XF<path>^FS^FN1^FD<v>^FS...^XZ} prints {@code ^XA<body>^XZ} with each {@code ^FN<n>}
 * (and its optional "name") that has a value replaced by {@code ^FD<v>};
 * {@code ^XA^HF<path>^XZ} is answered {@code ^XA^DF<path>^FS<body>^XZ}; {@code ^XA^HZO,<path>^XZ}
 * is answered with the object in HZO XML (Z64: Base64 of the zlib data, CRC not computed, 0000).
 * CPCL: {@code ! UF <path>} prints the stored format with each {@code \\} replaced by the next line
 * sent.</li>
 * <li>Downloads: {@code ~DG<path>,<n>,<row>,<hex>} (stored as .GRF), {@code ~DY<path>,B,<ext>,<n>,,<bytes>}
 * (ext E = .TTE, T = .TTF, G = .GRF, P = .PNG, else as given), CISDF
 * ({@code ! CISDFCRC16\r\n<crc>\r\n<name>\r\n<size, 8 hex>\r\n<checksum>\r\n<bytes>}, no answer) and
 * multipart forms on both ports: "file" parts are stored and answered with their
 * {@code {"file.drive_listing":...}}; a "get" part is answered with a form holding that file.</li>
 * <li>{@code do "file.dir"}: one line {@code * E:LOGO.GRF 1234} per object; {@code file.delete}
 * (SGD or JSON) removes one; {@code ip.netstat}: the TCP table of its ports, two heading lines and
 * rows {@code tcp 0 0 127.0.0.1.9100 127.0.0.1.51234 ESTABLISHED} ({@code *.*} when listening).</li>
 * <li>Firmware: a file starting with the line {@code ! FIRMWARE <version> <size>} followed by size
 * bytes. Once it is in, appl.name becomes the version and the printer resets.</li>
 * <li>CPCL (appl.name starts with "CPCL"): ESC h is answered with one status byte, 0x02 paper out
 * (media.status out), 0x04 head open (head.latch open). Smartcard: {@code do "smartcard.atr"} and
 * {@code do "smartcard.command"} answer the settings smartcard.atr and smartcard.response.</li>
 * </ul>
 */
final class FileActions {

    private static final Pattern FIELD = Pattern.compile("\\^FN(\\d+)(\"[^\"]*\")?");
    private static final Pattern VALUE = Pattern.compile("\\^FN(\\d+)\\^FD(.*?)\\^FS", Pattern.DOTALL);
    private static final Map<String, String> EXTENSIONS = Map.of("E", "TTE", "T", "TTF", "G", "GRF", "P", "PNG");

    private FileActions() {
    }

    static void register(PrinterStandIn p) {
        p.formats.put("^DF", (s, format) -> store(p, between(format, "^DF", "^FS"),
                between(format, "^FS", null).getBytes(StandardCharsets.UTF_8)));
        p.formats.put("^XF", (s, format) -> recall(p, format));
        p.formats.put("^HF", (s, format) -> {
            String path = path(between(format, "^HF", "^XZ"));
            byte[] body = file(p, path);
            if (body != null) {
                s.reply("^XA^DF" + path + "^FS" + new String(body, StandardCharsets.UTF_8) + "^XZ");
            }
        });
        p.formats.put("^HZO,", (s, format) -> hzo(s, path(between(format, "^HZO,", "^XZ"))));
        p.commands.put("! UF ", (s, prefix) -> {
            byte[] stored = file(p, s.readUntil("\n").trim());
            String format = stored == null ? "" : new String(stored, StandardCharsets.UTF_8);
            StringBuilder label = new StringBuilder();
            for (int field; (field = format.indexOf("\\\\")) >= 0; format = format.substring(field + 2)) {
                label.append(format, 0, field).append(s.readUntil("\n").trim());
            }
            if (stored != null) {
                p.print(label.append(format).toString());
            }
        });
        p.commands.put("~DG", (s, prefix) -> {
            String path = field(s);
            int size = Integer.parseInt(field(s).trim());
            field(s);
            byte[] hex = bytes(s, 2 * size);
            byte[] data = new byte[size];
            for (int i = 0; i < size; i++) {
                data[i] = (byte) Integer.parseInt(new String(hex, 2 * i, 2, StandardCharsets.US_ASCII), 16);
            }
            store(p, path.contains(".") ? path : path + ".GRF", data);
        });
        p.commands.put("~DY", (s, prefix) -> {
            String path = field(s);
            field(s);
            String extension = field(s);
            int size = Integer.parseInt(field(s).trim());
            field(s);
            store(p, path + "." + EXTENSIONS.getOrDefault(extension, extension), bytes(s, size));
        });
        p.commands.put("! CISDFCRC16", (s, prefix) -> {
            s.readUntil("\n");
            s.readUntil("\n");
            String name = s.readUntil("\n").trim();
            int size = Integer.parseInt(s.readUntil("\n").trim(), 16);
            s.readUntil("\n");
            store(p, name, bytes(s, size));
        });
        p.commands.put("--", FileActions::multipart);
        p.statusCommands.put("--", FileActions::multipart);
        p.commands.put("! FIRMWARE ", (s, prefix) -> {
            String[] header = s.readUntil("\n").trim().split(" ");
            bytes(s, Integer.parseInt(header[1]));
            s.later(() -> {
                p.set("appl.name", header[0]);
                p.reset();
            });
        });
        p.commands.put("\u001Bh", (s, prefix) -> {
            if (p.get("appl.name").startsWith("CPCL")) {
                s.reply(new byte[] {(byte) (("out".equals(p.get("media.status")) ? 2 : 0) | ("open".equals(p.get("head.latch")) ? 4 : 0))});
            }
        });

        p.actions.put("file.dir", (s, name, value) -> {
            StringBuilder listing = new StringBuilder();
            synchronized (p) {
                p.files.forEach((path, data) -> listing.append("* ").append(path).append(' ').append(data.length).append("\r\n"));
            }
            return listing.toString();
        });
        p.actions.put("file.delete", (s, name, value) -> {
            synchronized (p) {
                return value == null || p.files.remove(path(value.toString())) == null ? "" : value;
            }
        });
        p.actions.put("ip.netstat", (s, name, value) -> netstat(p));
        p.actions.put("smartcard.atr", (s, name, value) -> p.get("smartcard.atr"));
        p.actions.put("smartcard.command", (s, name, value) -> p.get("smartcard.response"));
    }

    /** @return the text after from (up to to, or to the format's final ^XZ when to is null), trimmed */
    private static String between(String text, String from, String to) {
        int start = text.indexOf(from) + from.length();
        int end = to == null ? text.lastIndexOf("^XZ") : text.indexOf(to, start);
        return text.substring(start, end < start ? text.length() : end).trim();
    }

    private static String path(String name) {
        return (name.contains(":") ? name : "E:" + name).toUpperCase();
    }

    private static void store(PrinterStandIn p, String name, byte[] data) {
        synchronized (p) {
            p.files.put(path(name), data);
        }
    }

    private static byte[] file(PrinterStandIn p, String name) {
        synchronized (p) {
            return p.files.get(path(name));
        }
    }

    /** @return the next header field of a download command, up to its comma */
    private static String field(Session s) throws IOException {
        String field = s.readUntil(",");
        return field.substring(0, field.length() - 1);
    }

    private static byte[] bytes(Session s, int count) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int b;
        while (data.size() < count && (b = s.read()) >= 0) {
            data.write(b);
        }
        return data.toByteArray();
    }

    private static void recall(PrinterStandIn p, String format) {
        byte[] body = file(p, between(format, "^XF", "^FS"));
        if (body == null) {
            p.print(format);
            return;
        }
        Map<Integer, String> values = new LinkedHashMap<>();
        Matcher value = VALUE.matcher(format);
        while (value.find()) {
            values.put(Integer.parseInt(value.group(1)), value.group(2));
        }
        Matcher field = FIELD.matcher(new String(body, StandardCharsets.UTF_8));
        StringBuffer label = new StringBuffer("^XA");
        while (field.find()) {
            String fill = values.get(Integer.parseInt(field.group(1)));
            field.appendReplacement(label, Matcher.quoteReplacement(fill == null ? field.group() : "^FD" + fill));
        }
        p.print(field.appendTail(label).append("^XZ").toString());
    }

    private static void hzo(Session s, String path) throws IOException {
        byte[] data = file(s.printer, path);
        if (data == null) {
            return;
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(zlib)) {
            deflater.write(data);
        }
        int dot = path.lastIndexOf('.');
        s.reply("<?xml version='1.0'?>\r\n<ZEBRA-ELTRON-PERSONALITY>\r\n<OBJECT MEMORY-LOCATION=\"" + path.substring(0, 2)
                + "\" NAME=\"" + path.substring(2, dot) + "\" TYPE=\"" + path.substring(dot + 1) + "\" SIZE=\"" + data.length
                + "\" FORMAT=\"Z64\">:Z64:" + Base64.getEncoder().encodeToString(zlib.toByteArray())
                + ":0000</OBJECT>\r\n</ZEBRA-ELTRON-PERSONALITY>\r\n");
    }

    /** A multipart form: each part is CR LF, headers, a blank line, the body and CR LF before the next delimiter. */
    private static void multipart(Session s, String prefix) throws IOException {
        String delimiter = "--" + s.readUntil("\r\n").trim();
        String form = new String(s.readBytesUntil(delimiter + "--\r\n"), StandardCharsets.ISO_8859_1);
        Map<String, Object> stored = new LinkedHashMap<>();
        for (String part : form.split(Pattern.quote("\r\n" + delimiter))) {
            int blank = part.indexOf("\r\n\r\n");
            if (blank < 0) {
                continue;
            }
            String headers = part.substring(0, blank);
            byte[] body = part.substring(blank + 4).getBytes(StandardCharsets.ISO_8859_1);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                store(s.printer, filename.group(1), body);
                CRC32 crc = new CRC32();
                crc.update(body);
                String path = path(filename.group(1));
                @SuppressWarnings("unchecked")
                Map<String, Object> drive = (Map<String, Object>) stored.computeIfAbsent(path.substring(0, 1), d -> new LinkedHashMap<>());
                drive.put(path.substring(2), Map.of("size", body.length, "crc32", crc.getValue()));
            } else if (headers.contains("name=\"get\"")) {
                String path = path(new String(body, StandardCharsets.ISO_8859_1).trim());
                byte[] data = file(s.printer, path);
                if (data != null) {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write((delimiter + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + path
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    reply.write(data);
                    reply.write(("\r\n" + delimiter + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    s.reply(reply.toByteArray());
                }
            }
        }
        if (!stored.isEmpty()) {
            s.reply(Session.JSON.writeValueAsString(Map.of("file.drive_listing", stored)));
        }
    }

    private static String netstat(PrinterStandIn p) {
        StringBuilder table = new StringBuilder("Active Internet connections\r\nProto Recv-Q Send-Q Local Address Foreign Address State\r\n");
        p.tcpConnections().forEach((index, state) -> {
            String[] n = index.split("\\.");
            String local = String.join(".", n[0], n[1], n[2], n[3], n[4]);
            String remote = state == 2 ? "*.*" : String.join(".", n[5], n[6], n[7], n[8], n[9]);
            table.append("tcp 0 0 ").append(local).append(' ').append(remote).append(state == 2 ? " LISTEN" : " ESTABLISHED").append("\r\n");
        });
        return table.toString();
    }
}
