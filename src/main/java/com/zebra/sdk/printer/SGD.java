package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.settings.internal.JsonHelper;
import com.zebra.sdk.util.internal.SGDUtilities;
import com.zebra.sdk.util.internal.StringUtilities;

import java.io.IOException;
import java.util.Collections;

/**
 * Reads, sets and runs printer settings (SGD commands) over any connection:
 * <ul>
 * <li>get: {@code ! U1 getvar "name"\r\n}, answered {@code "value"};</li>
 * <li>set: {@code ! U1 setvar "name" "value"\r\n}, not answered;</li>
 * <li>do: {@code ! U1 do "name" "value"\r\n}, answered like get.</li>
 * </ul>
 * A reply is read with the connection's own timeouts and returned without its surrounding quotes;
 * a printer's "?" (unknown setting) is returned as "?", and no reply as "".
 * <p>
 * A status channel (a {@link StatusConnection}) speaks JSON only, so there get is
 * {@code {}{"name":null}}, and set and do are {@code {}{"name":"value"}}; the reply is one object
 * holding the name, whose null value (unknown setting) is returned as "?".
 */
public class SGD {

    private SGD() {
    }

    /**
     * @param settingName the setting, for example "device.languages"
     * @param printerConnection an open connection
     * @return the value, "" if the printer did not answer
     * @throws ConnectionException if the connection fails
     */
    public static String GET(String settingName, Connection printerConnection) throws ConnectionException {
        if (printerConnection instanceof StatusConnection) {
            return sendJson(settingName, null, printerConnection);
        }
        return sendAndRead(SGDUtilities.decorateWithGetCommand(settingName), printerConnection);
    }

    /**
     * @param settingName the setting, for example "device.reset"
     * @param settingValue the value to set
     * @param printerConnection an open connection
     * @throws ConnectionException if the connection fails
     */
    public static void SET(String settingName, String settingValue, Connection printerConnection) throws ConnectionException {
        if (printerConnection instanceof StatusConnection) {
            sendJson(settingName, settingValue, printerConnection);
            return;
        }
        printerConnection.write(("! U1 setvar \"" + settingName + "\" \"" + settingValue + "\"\r\n").getBytes());
    }

    /**
     * @param settingName the setting, for example "zpl.calibrate"
     * @param settingValue the value of the command
     * @param printerConnection an open connection
     * @return the printer's answer, "" if it did not answer
     * @throws ConnectionException if the connection fails
     */
    public static String DO(String settingName, String settingValue, Connection printerConnection) throws ConnectionException {
        if (printerConnection instanceof StatusConnection) {
            return sendJson(settingName, settingValue, printerConnection);
        }
        return sendAndRead("! U1 do \"" + settingName + "\" \"" + settingValue + "\"\r\n", printerConnection);
    }

    private static String sendAndRead(String command, Connection printerConnection) throws ConnectionException {
        byte[] response = printerConnection.sendAndWaitForResponse(command.getBytes(),
                printerConnection.getMaxTimeoutForRead(), printerConnection.getTimeToWaitForMoreData(), null);
        String reply = response == null ? "" : new String(response);
        String trimmed = reply.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return reply;
    }

    private static String sendJson(String settingName, String settingValue, Connection printerConnection) throws ConnectionException {
        byte[] response = printerConnection.sendAndWaitForResponse(JsonHelper.buildSetCommand(Collections.singletonMap(settingName, settingValue)),
                printerConnection.getMaxTimeoutForRead(), printerConnection.getTimeToWaitForMoreData(), null);
        if (response == null || response.length == 0) {
            return "";
        }
        try {
            String value = StringUtilities.convertKeyValueJsonToMap(response).get(settingName);
            return value == null ? "?" : value;
        } catch (IOException e) {
            throw new ConnectionException("Unexpected reply: " + new String(response), e);
        }
    }
}
