/*
 * Part of the printer stand-in (a device, not rebuilt; see PrinterStandIn): its protocol engine. One
 * Session serves one client over an (InputStream, OutputStream) pair until the stream ends.
 */
package host.printer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits what a client sends into commands by their first bytes (the longest prefix registered in
 * the port's command table, see Actions) and hands each to its handler, which reads the rest of its
 * command and replies. Every command is recorded, in order, with the bytes it read; bytes that
 * start no command are recorded as one command when the client pauses. The grammar handlers of the
 * SGD, JSON, ZPL format and tilde commands are here; the names and commands with behaviour are
 * registered in Actions.
 */
final class Session {

    static final ObjectMapper JSON = new ObjectMapper();

    final PrinterStandIn printer;
    final Socket socket;
    private final PushbackInputStream in;
    private final OutputStream out;
    private final Map<String, PrinterStandIn.Command> commands;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private boolean recorded;
    private final List<Runnable> afterReply = new ArrayList<>();

    /** @param socket the TCP socket the streams come from, or null */
    Session(PrinterStandIn printer, InputStream in, OutputStream out, Map<String, PrinterStandIn.Command> commands, Socket socket) {
        this.printer = printer;
        this.in = new PushbackInputStream(new BufferedInputStream(in), 64);
        this.out = out;
        this.commands = commands;
        this.socket = socket;
    }

    /** Serves until the stream ends or the session is closed, then closes the streams. */
    void run() {
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        try {
            int first;
            while ((first = in.read()) >= 0) {
                StringBuilder seen = new StringBuilder().append((char) first);
                String match = null;
                while (true) {
                    String text = seen.toString();
                    if (commands.containsKey(text)) {
                        match = text;
                    }
                    if (!startsLongerPrefix(text)) {
                        break;
                    }
                    int next = in.read();
                    if (next < 0) {
                        break;
                    }
                    seen.append((char) next);
                }
                int keep = match == null ? 1 : match.length();
                for (int i = seen.length() - 1; i >= keep; i--) {
                    in.unread(seen.charAt(i));
                }
                if (match == null) {
                    other.write(first);
                    if (in.available() == 0) {
                        recordOther(other);
                    }
                    continue;
                }
                recordOther(other);
                command.reset();
                command.write(match.getBytes(StandardCharsets.ISO_8859_1));
                recorded = false;
                commands.get(match).run(this, match);
                recordCommand();
                for (Runnable runnable : afterReply) {
                    runnable.run();
                }
                afterReply.clear();
            }
            recordOther(other);
        } catch (IOException e) {
            // the client went away or the printer dropped it
        } finally {
            close();
            printer.ended(this);
        }
    }

    private boolean startsLongerPrefix(String text) {
        for (String prefix : commands.keySet()) {
            if (prefix.length() > text.length() && prefix.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    private void recordOther(ByteArrayOutputStream other) {
        String text = new String(other.toByteArray(), StandardCharsets.UTF_8).trim();
        if (!text.isEmpty()) {
            printer.record(text);
        }
        other.reset();
    }

    private void recordCommand() {
        if (!recorded) {
            recorded = true;
            printer.record(new String(command.toByteArray(), StandardCharsets.UTF_8).trim());
        }
    }

    /** @return the next byte of the current command, or -1 at the end of the stream */
    int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            command.write(b);
        }
        return b;
    }

    /** @return the text read up to and including the end mark (or up to the end of the stream) */
    String readUntil(String end) throws IOException {
        return new String(readBytesUntil(end), StandardCharsets.UTF_8);
    }

    /** @return the bytes read up to and including the end mark (or up to the end of the stream) */
    byte[] readBytesUntil(String end) throws IOException {
        byte[] mark = end.getBytes(StandardCharsets.ISO_8859_1);
        byte[] tail = new byte[mark.length];
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while ((b = read()) >= 0) {
            text.write(b);
            System.arraycopy(tail, 1, tail, 0, tail.length - 1);
            tail[tail.length - 1] = (byte) b;
            if (text.size() >= mark.length && Arrays.equals(tail, mark)) {
                break;
            }
        }
        return text.toByteArray();
    }

    /** Sends a whole reply in one write. */
    void reply(String text) throws IOException {
        reply(text.getBytes(StandardCharsets.UTF_8));
    }

    void reply(byte[] bytes) throws IOException {
        recordCommand();
        out.write(bytes);
        out.flush();
    }

    /** Runs the task once the current command has been answered (for actions that drop the link). */
    void later(Runnable task) {
        afterReply.add(task);
    }

    /** Drops the client. */
    void close() {
        try {
            if (socket != null) {
                socket.close();
            } else {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }

    // ---- the grammar: SGD, JSON, ZPL formats, tilde commands ----

    /** {@code ! U1 getvar "n"}, {@code ! U1 setvar "n" "v"}, {@code ! U1 do "n" "v"}, up to the line end. */
    static void sgd(Session s, String prefix) throws IOException {
        String line = s.readUntil("\n").trim();
        int q1 = line.indexOf('"');
        int q2 = line.indexOf('"', q1 + 1);
        if (q1 < 0 || q2 < 0) {
            return;
        }
        String verb = line.substring(0, q1).trim();
        String name = line.substring(q1 + 1, q2);
        int q3 = line.indexOf('"', q2 + 1);
        int q4 = line.lastIndexOf('"');
        String value = q3 >= 0 && q4 > q3 ? line.substring(q3 + 1, q4) : "";
        if (verb.equals("getvar")) {
            s.reply(quoted(s.printer.value(s, name)));
        } else if (verb.equals("setvar")) {
            s.printer.change(s, name, value);
        } else if (verb.equals("do")) {
            s.reply(quoted(s.printer.change(s, name, value)));
        }
    }

    /** An SGD reply: the value in double quotes (JSON values as their text), unknown {@code "?"}. */
    static String quoted(Object value) throws IOException {
        if (value == null) {
            return "\"?\"";
        }
        return "\"" + (value instanceof String ? value : JSON.writeValueAsString(value)) + "\"";
    }

    /**
     * {@code {}{...}}: null gets, anything else sets (the value, or what the name's action makes of
     * it); the key "get" with {@code {"field":[...],"name":[...]}} asks for fields of settings. The
     * reply is one object with the keys in request order.
     */
    static void json(Session s, String prefix) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int b;
        while ((b = s.read()) >= 0) {
            text.write(b);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (b == '\\') {
                    escaped = true;
                } else if (b == '"') {
                    inString = false;
                }
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}' && --depth == 0) {
                break;
            } else if (depth == 0 && !Character.isWhitespace(b)) {
                return; // not an object
            }
        }
        Object request;
        try {
            request = JSON.readValue(text.toByteArray(), Object.class);
        } catch (JsonProcessingException e) {
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) request).entrySet()) {
            String name = (String) entry.getKey();
            Object value = entry.getValue();
            if (name.equals("get") && value instanceof Map) {
                Map<?, ?> query = (Map<?, ?>) value;
                for (Object setting : (List<?>) query.get("name")) {
                    reply.put((String) setting, fields(s, (String) setting, (List<?>) query.get("field")));
                }
            } else if (value == null) {
                reply.put(name, s.printer.value(s, name));
            } else {
                reply.put(name, s.printer.change(s, name, value));
            }
        }
        s.reply(JSON.writeValueAsString(reply));
    }

    /** @return the fields of a setting ("value", "type", "range", "access", "clone", "archive"), or null if unknown */
    static Map<String, Object> fields(Session s, String name, List<?> fields) throws IOException {
        if (s.printer.settings.get(name) == null) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Object field : fields) {
            result.put((String) field, field.equals("value") ? s.printer.value(s, name) : s.printer.settings.field(name, (String) field));
        }
        return result;
    }

    /**
     * {@code ^XA...^XZ}: the earliest ZPL command in it that has a format handler handles it;
     * otherwise it is a printed label.
     */
    static void format(Session s, String prefix) throws IOException {
        String format = prefix + s.readUntil("^XZ");
        PrinterStandIn.Command handler = null;
        int at = Integer.MAX_VALUE;
        for (Map.Entry<String, PrinterStandIn.Command> entry : s.printer.formats.entrySet()) {
            int index = format.indexOf(entry.getKey());
            if (index >= 0 && index < at) {
                at = index;
                handler = entry.getValue();
            }
        }
        if (handler != null) {
            handler.run(s, format);
        } else {
            s.printer.print(format);
        }
    }

    /** A one-shot {@code ~XX} command with no handler of its own: recorded only. */
    static void tilde(Session s, String prefix) throws IOException {
        s.read();
        s.read();
    }
}
