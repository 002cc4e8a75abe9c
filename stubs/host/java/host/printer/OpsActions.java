/*
 * Part of the printer stand-in (a device, not rebuilt; see PrinterStandIn): the behaviour behind the
 * names that the printer operations, alerts and Weblink set-up send (their settings are in the
 * "ops" section of printer-settings.txt).
 */
package host.printer;

import java.util.ArrayList;
import java.util.List;

final class OpsActions {

    private OpsActions() {
    }

    static void register(PrinterStandIn p) {
        // "all" puts every value back to the one in printer-settings.txt; "ip" changes nothing here.
        p.actions.put("device.restore_defaults", (s, name, value) -> {
            if ("all".equals(value)) {
                p.settings.load(Settings.DEFAULT_FILE);
            }
            return value == null ? "" : value;
        });
        // Setting it restarts the network: every client is dropped, as by device.reset.
        p.actions.put("ip.restart", (s, name, value) -> {
            if (value != null) {
                s.later(p::reset);
            }
            return "";
        });
        // A reset connects each Weblink slot that holds a location (one connection) and disconnects the others.
        PrinterStandIn.Action reset = p.actions.get("device.reset");
        p.actions.put("device.reset", (s, name, value) -> {
            for (int slot = 1; slot <= 2 && value != null; slot++) {
                String location = p.settings.get("weblink.ip.conn" + slot + ".location");
                p.settings.set("weblink.ip.conn" + slot + ".num_connections", location.isEmpty() ? "0" : "1");
            }
            return reset.run(s, name, value);
        });
        // An alert replaces the configured one of the same condition and destination (its first two fields).
        p.actions.put("alerts.add", (s, name, value) -> {
            if (value != null) {
                List<String> alerts = new ArrayList<>();
                for (String alert : p.settings.get("alerts.configured").split("\\|")) {
                    if (!alert.isEmpty() && !conditionAndDestination(alert).equals(conditionAndDestination(value.toString()))) {
                        alerts.add(alert);
                    }
                }
                alerts.add(value.toString());
                p.settings.set("alerts.configured", String.join("|", alerts));
            }
            return value == null ? "" : value;
        });
    }

    private static String conditionAndDestination(String alert) {
        String[] fields = alert.split(",", 3);
        return fields[0] + "," + (fields.length > 1 ? fields[1] : "");
    }
}
