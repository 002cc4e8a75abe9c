/*
 * Printer stand-in: a device, not rebuilt. It plays a network label printer on 127.0.0.1 so that the
 * project's code can run without one, and it speaks the wire protocol only (it depends on no project
 * class, only on the JDK, Jackson and snmp4j):
 * - raw port (9100 by default): SGD "! U1 getvar|setvar|do" lines, JSON "{}{...}", ~HS, other ~XX
 *   commands (recorded), ZPL formats ^XA...^XZ (recorded as printed labels, in order);
 * - status port (9200 by default): JSON only;
 * - UDP discovery port: any datagram is answered with the discovery packet, UTF-8 KEY=VALUE lines
 *   (ADDRESS, PORT_NUMBER, JSON_PORT_NUMBER, HARDWARE_ADDRESS, SERIAL_NUMBER, SYSTEM_NAME,
 *   FIRMWARE_VER, LINK_OS_MAJOR_VER, LINK_OS_MINOR_VER) built from its state; ip.discovery_packet
 *   is the Base64 of the same bytes;
 * - SNMP v1 get/set/get-next: the settings of the OID table in the settings file, and the TCP
 *   connection table 1.3.6.1.2.1.6.13.1.1 of its own ports.
 * Its state comes from printer-settings.txt beside this file (see Settings), optionally overridden
 * by another file; what it is sent changes it. device.reset drops every client, refuses connections
 * for a while (setResetMillis) and then accepts again. Each reply goes out in one write, and it
 * sends nothing that was not asked for. Commands and names with behaviour are registered in Actions.
 *
 * Run by hand (from the project root):
 *   mvn -q test-compile exec:exec@printer -Dprinter.args="[raw status discovery snmp [settings [folder]]]"
 * Ports default to 9100 9200 4201 1161 (0 = any free port); settings is an override file and
 * folder a directory where every received command (received.txt) and label (label-N.zpl) is
 * written ("-" for none).
 */
package host.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class PrinterStandIn {

    /** A command, found by its first bytes, or a format, found by a ZPL command in it. */
    interface Command {
        /** @param text the prefix that selected the command, or the whole format */
        void run(Session session, String text) throws IOException;
    }

    /** Behaviour behind a setting name. */
    interface Action {
        /**
         * @param session the asking client (null for SNMP)
         * @param value null for a get, else the value set (a String, or for JSON any parsed value)
         * @return the reply value: a String, or a Map/List sent as JSON; null = unknown
         */
        Object run(Session session, String name, Object value) throws IOException;
    }

    static final String ADDRESS = "127.0.0.1";

    final Settings settings = new Settings();
    final Map<String, Command> commands = new HashMap<>();
    final Map<String, Command> statusCommands = new HashMap<>();
    final Map<String, Command> formats = new HashMap<>();
    final Map<String, Action> actions = new HashMap<>();
    /** Stored files, "E:LOGO.GRF" to their bytes; guarded by this printer's lock. */
    final Map<String, byte[]> files = new TreeMap<>();

    private final List<String> received = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private volatile long resetMillis = 3000;
    private volatile Path folder;

    private Listener raw;
    private Listener status;
    private DatagramSocket discovery;
    private SnmpAgent snmp;
    private int rawPort;
    private int statusPort;
    private int resets;
    private boolean stopped;

    /** A printer with the settings of printer-settings.txt; not listening yet. */
    public PrinterStandIn() throws IOException {
        settings.load(Settings.DEFAULT_FILE);
        Actions.register(this);
    }

    /** Overrides settings from a file in the same format. */
    public PrinterStandIn load(Path file) throws IOException {
        settings.load(file);
        return this;
    }

    /** Listens on free loopback ports. */
    public PrinterStandIn start() throws IOException {
        return start(0, 0, 0, 0);
    }

    /** Listens on 127.0.0.1; a port of 0 takes a free one. */
    public synchronized PrinterStandIn start(int rawPort, int statusPort, int discoveryPort, int snmpPort) throws IOException {
        raw = new Listener(rawPort, commands);
        status = new Listener(statusPort, statusCommands);
        this.rawPort = raw.server.getLocalPort();
        this.statusPort = status.server.getLocalPort();
        discovery = new DatagramSocket(new InetSocketAddress(ADDRESS, discoveryPort));
        daemon(this::answerDiscovery);
        snmp = new SnmpAgent(this, snmpPort);
        return this;
    }

    public int rawPort() {
        return rawPort;
    }

    public int statusPort() {
        return statusPort;
    }

    public int discoveryPort() {
        return discovery.getLocalPort();
    }

    public int snmpPort() {
        return snmp.port();
    }

    /** @return the ZPL formats printed so far, in order */
    public synchronized List<String> labels() {
        return new ArrayList<>(labels);
    }

    /** @return every command received so far (formats included), in order */
    public synchronized List<String> commands() {
        return new ArrayList<>(received);
    }

    /** @return the stored value of a setting (not what an action computes), or null */
    public String get(String name) {
        return settings.get(name);
    }

    /** Changes a setting (an unknown name becomes a string setting). */
    public void set(String name, String value) {
        settings.put(name, value);
    }

    /** How long device.reset refuses connections (3000 ms by default). */
    public void setResetMillis(long millis) {
        resetMillis = millis;
    }

    /** Writes every received command to folder/received.txt and every label to folder/label-N.zpl. */
    private void recordTo(Path folder) throws IOException {
        Files.createDirectories(folder);
        this.folder = folder;
    }

    /**
     * Serves one client over a pair of streams (a Bluetooth or USB pipe) on the calling thread until
     * the input ends or a reset drops it; then closes both streams.
     */
    public void serve(InputStream in, OutputStream out) {
        serve(new Session(this, in, out, commands, null));
    }

    /**
     * Drops every client, refuses connections for the reset time, then listens again on the same
     * ports (a firmware download can change appl.name first).
     */
    public void reset() {
        int reset;
        synchronized (this) {
            if (stopped) {
                return;
            }
            if (raw != null) {
                raw.close();
                status.close();
            }
            reset = ++resets;
        }
        for (Session session : sessions) {
            session.close();
        }
        daemon(() -> {
            try {
                Thread.sleep(resetMillis);
                synchronized (this) {
                    if (!stopped && reset == resets && raw != null) {
                        raw = new Listener(rawPort, commands);
                        status = new Listener(statusPort, statusCommands);
                    }
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /** Stops listening and drops every client. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            if (raw != null) {
                raw.close();
                status.close();
            }
            if (discovery != null) {
                discovery.close();
            }
            if (snmp != null) {
                snmp.close();
            }
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    // ---- used by the engine and the actions ----

    /** @return what a get of the name answers: its action's result, its value, or null if unknown */
    Object value(Session session, String name) throws IOException {
        Action action = actions.get(name);
        return action != null ? action.run(session, name, null) : settings.get(name);
    }

    /** Sets a value. @return the reply value: the action's result, the new value, or null if unknown */
    Object change(Session session, String name, Object value) throws IOException {
        Action action = actions.get(name);
        if (action != null) {
            return action.run(session, name, value);
        }
        return settings.set(name, String.valueOf(value)) ? settings.get(name) : null;
    }

    /** @return the stored files of one drive, name (without the drive) to bytes */
    synchronized Map<String, byte[]> files(String drive) {
        Map<String, byte[]> result = new LinkedHashMap<>();
        files.forEach((path, data) -> {
            if (path.startsWith(drive + ":")) {
                result.put(path.substring(drive.length() + 1), data);
            }
        });
        return result;
    }

    synchronized void record(String command) {
        received.add(command);
        write("received.txt", command + "\n", true);
    }

    synchronized void print(String label) {
        labels.add(label);
        write("label-" + labels.size() + ".zpl", label, false);
    }

    void ended(Session session) {
        sessions.remove(session);
    }

    /** The discovery packet from the current state. */
    byte[] discoveryPacket() {
        StringBuilder packet = new StringBuilder();
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put("ADDRESS", ADDRESS);
        keys.put("PORT_NUMBER", String.valueOf(rawPort));
        keys.put("JSON_PORT_NUMBER", String.valueOf(statusPort));
        keys.put("HARDWARE_ADDRESS", settings.get("interface.network.active.mac_addr"));
        keys.put("SERIAL_NUMBER", settings.get("device.unique_id"));
        keys.put("SYSTEM_NAME", settings.get("device.friendly_name"));
        keys.put("FIRMWARE_VER", settings.get("appl.name"));
        String version = String.valueOf(settings.get("appl.link_os_version"));
        if (version.matches("\\d+\\.\\d+")) {
            keys.put("LINK_OS_MAJOR_VER", version.substring(0, version.indexOf('.')));
            keys.put("LINK_OS_MINOR_VER", version.substring(version.indexOf('.') + 1));
        }
        keys.forEach((key, value) -> packet.append(key).append('=').append(value).append('\n'));
        return packet.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** @return the TCP connection table: index a.b.c.d.lport.e.f.g.h.rport to its state (2 LISTEN, 5 ESTABLISHED) */
    synchronized Map<String, Integer> tcpConnections() {
        Map<String, Integer> table = new LinkedHashMap<>();
        for (Listener listener : new Listener[] {raw, status}) {
            if (listener != null && !listener.server.isClosed()) {
                table.put(ADDRESS + "." + listener.server.getLocalPort() + ".0.0.0.0.0", 2);
            }
        }
        for (Session session : sessions) {
            Socket socket = session.socket;
            if (socket != null && !socket.isClosed()) {
                table.put(ADDRESS + "." + socket.getLocalPort() + "." + ADDRESS + "." + socket.getPort(), 5);
            }
        }
        return table;
    }

    /** A TCP port and the thread that accepts its clients. */
    private final class Listener {
        final ServerSocket server = new ServerSocket();
        private final Thread acceptor;

        Listener(int port, Map<String, Command> table) throws IOException {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ADDRESS, port));
            acceptor = new Thread(() -> {
                while (true) {
                    Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        return; // closed by reset or stop
                    }
                    try {
                        if (server.isClosed()) {
                            socket.close(); // came in while closing
                            return;
                        }
                        serve(new Session(PrinterStandIn.this, socket.getInputStream(), socket.getOutputStream(), table, socket));
                    } catch (IOException e) {
                        closeQuietly(socket);
                    }
                }
            }, "printer-stand-in");
            acceptor.setDaemon(true);
            acceptor.start();
        }

        /** Stops listening; returns once the port refuses connections. */
        void close() {
            closeQuietly(server);
            try {
                acceptor.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve(Session session) {
        sessions.add(session);
        if (session.socket == null) {
            session.run();
        } else {
            daemon(session::run);
        }
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1500];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                byte[] packet = discoveryPacket();
                discovery.send(new DatagramPacket(packet, packet.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop, or the asker went away
            }
        }
    }

    private void write(String file, String text, boolean append) {
        Path dir = folder;
        if (dir == null) {
            return;
        }
        try {
            Files.write(dir.resolve(file), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Starts a printer from the main's arguments: the ports raw status discovery snmp (the given
     * defaults where missing), an override settings file and a folder to record to ("-" for none).
     */
    public static PrinterStandIn fromArgs(String[] args, int... ports) throws IOException {
        for (int i = 0; i < ports.length && i < args.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        PrinterStandIn printer = new PrinterStandIn();
        if (args.length > 4 && !args[4].equals("-")) {
            printer.load(Paths.get(args[4]));
        }
        if (args.length > 5 && !args[5].equals("-")) {
            printer.recordTo(Paths.get(args[5]));
        }
        return printer.start(ports[0], ports[1], ports[2], ports[3]);
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = fromArgs(args, 9100, 9200, 4201, 1161);
        System.out.println("printer stand-in on " + ADDRESS + ": raw " + printer.rawPort() + ", status " + printer.statusPort()
                + ", discovery " + printer.discoveryPort() + ", snmp " + printer.snmpPort());
        Thread.currentThread().join();
    }
}
