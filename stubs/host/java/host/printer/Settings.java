/*
 * Part of the printer stand-in (a device, not rebuilt; see PrinterStandIn): its settings, loaded from
 * printer-settings.txt beside this file, and its table of SNMP OIDs.
 */
package host.printer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings file is plain UTF-8 text, one entry a line; blank lines and lines starting with '#'
 * are skipped:
 * <ul>
 * <li>{@code <name> <type> <access> <clone> <archive> <range> = <value>}: a setting. type is what
 * allconfig reports (string, integer, enum, bool...), access R, W or RW, clone and archive Y or N,
 * range the text the range query answers ({@code -} for none). The value is the rest of the line
 * after the first '=', trimmed (it may be empty and may hold spaces).</li>
 * <li>{@code <name> = <value>}: changes the value of a known setting, keeping its other fields; an
 * unknown name becomes a string setting (RW, clone and archive N, no range). An override file
 * usually holds only such lines.</li>
 * <li>{@code oid <OID> <name>}: SNMP serves the setting under that OID.</li>
 * </ul>
 * The file is found relative to the working directory, which is the project root both for Maven's
 * tests and for the README's command line.
 */
final class Settings {

    static final Path DEFAULT_FILE = Paths.get("stubs/host/java/host/printer/printer-settings.txt");

    static final String[] FIELDS = {"value", "type", "range", "access", "clone", "archive"};

    /** One setting. */
    static final class Setting {
        String value = "";
        String type = "string";
        String access = "RW";
        boolean clone;
        boolean archive;
        String range = "";
    }

    private final Map<String, Setting> settings = new LinkedHashMap<>();
    private final Map<String, String> oids = new LinkedHashMap<>();

    synchronized void load(Path file) throws IOException {
        int number = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            number++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int equals = line.indexOf('=');
            String[] head = (equals < 0 ? line : line.substring(0, equals)).trim().split("\\s+");
            if (equals < 0 && head.length == 3 && head[0].equals("oid")) {
                oids.put(head[1], head[2]);
            } else if (equals > 0 && (head.length == 1 || head.length == 6)) {
                Setting setting = settings.computeIfAbsent(head[0], name -> new Setting());
                if (head.length == 6) {
                    setting.type = head[1];
                    setting.access = head[2];
                    setting.clone = head[3].equals("Y");
                    setting.archive = head[4].equals("Y");
                    setting.range = head[5].equals("-") ? "" : head[5];
                }
                setting.value = line.substring(equals + 1).trim();
            } else {
                throw new IOException(file + ":" + number + ": not a setting line: " + line);
            }
        }
    }

    /** @return the value, or null for an unknown name */
    synchronized String get(String name) {
        Setting setting = settings.get(name);
        return setting == null ? null : setting.value;
    }

    /** Changes a known setting. @return false if the name is unknown */
    synchronized boolean set(String name, String value) {
        Setting setting = settings.get(name);
        if (setting != null) {
            setting.value = value;
        }
        return setting != null;
    }

    /** Changes a setting, making a string setting of an unknown name. */
    synchronized void put(String name, String value) {
        settings.computeIfAbsent(name, n -> new Setting()).value = value;
    }

    /** @return the field (one of {@link #FIELDS} but value) of a setting, or null for an unknown name or field */
    synchronized Object field(String name, String field) {
        Setting setting = settings.get(name);
        if (setting == null) {
            return null;
        }
        switch (field) {
            case "type": return setting.type;
            case "range": return setting.range;
            case "access": return setting.access;
            case "clone": return setting.clone;
            case "archive": return setting.archive;
            default: return null;
        }
    }

    synchronized List<String> names() {
        return new ArrayList<>(settings.keySet());
    }

    /** @return OID to setting name, in file order */
    synchronized Map<String, String> oids() {
        return new LinkedHashMap<>(oids);
    }
}
