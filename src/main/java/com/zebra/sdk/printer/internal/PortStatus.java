/*
 * Lists a printer's TCP connections as TcpPortStatus entries, first by walking an SNMP table on
 * IP-addressable connections and, if that raises ConnectionException, by parsing the text of the
 * ip.netstat SGD setting. Both paths give each entry a printer port, a service label from
 * lookupType, a remote address and port, and a state. The SNMP path maps numeric states through
 * lookupStatus, while the SGD path keeps the state text as read. Only the SGD result is sorted, by
 * printer port and then by remote port.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.IpAddressable;
import com.zebra.sdk.comm.internal.ConnectionAttributeProvider;
import com.zebra.sdk.comm.internal.ConnectionAttributes;
import com.zebra.sdk.comm.snmp.internal.OidNotFoundException;
import com.zebra.sdk.comm.snmp.internal.SnmpGetNext;
import com.zebra.sdk.comm.snmp.internal.SnmpPreferences;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.TcpPortStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortStatus {

    /**
     * Root of the SNMP walk; returned OIDs are expected to extend it with local address, local
     * port, remote address and remote port.
     */
    private static final String PORT_STATUS_OID = "1.3.6.1.2.1.6.13.1.1";

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private PortStatus() {}

    public static List<TcpPortStatus> getPortStatus(Connection connection, String snmpGetCommunityName) throws ConnectionException {
        try {
            // Any ConnectionException from the SNMP path triggers the SGD fallback on the same
            // connection, including one for a connection that is not IpAddressable and wrapped OID
            // or I/O errors.
            return getPortStatusViaSnmp(connection, snmpGetCommunityName);
        } catch (ConnectionException e) {
            return getPortStatusViaSGD(connection);
        }
    }

    private static ArrayList<TcpPortStatus> getPortStatusViaSGD(Connection connection) throws ConnectionException {
        // The first two lines of the netstat text are skipped, so the output must have at least
        // three lines or a ConnectionException is thrown.
        int startingIndex = 2;
        ArrayList<TcpPortStatus> statuses = new ArrayList<TcpPortStatus>();

        String netstat = SGD.GET("ip.netstat", connection);

        String[] lines = netstat.split("\r\n");
        if (lines.length <= startingIndex) {
            throw new ConnectionException("Port status could not be obtained.");
        }

        for(int i = startingIndex; i < lines.length; i++){
            // Columns are split on runs of whitespace; a line with leading whitespace yields an
            // empty first field and is not treated as tcp.
            String[] parts = lines[i].split("\\s+");
            if(parts.length > 4){
                if(parts[0].equals("tcp")){

                    String printerPort = parts[3];
                    printerPort = printerPort.substring(printerPort.lastIndexOf('.') + 1);
                    String remoteIP = parts[4];
                    remoteIP = remoteIP.substring(0, remoteIP.lastIndexOf('.'));
                    String remotePort = parts[4];
                    remotePort = remotePort.substring(remotePort.lastIndexOf('.') + 1);
                    String state = "";
                    // The state column is optional; with only five fields the state stays empty.
                    if(parts.length > 5){
                        state = parts[5];
                    }
                    if(remoteIP.equals("*")){
                        remoteIP = "0.0.0.0";
                    }
                    if(remotePort.equals("*")){
                        remotePort = "0";
                    }
                    statuses.add(new TcpPortStatus(printerPort, lookupType(printerPort), remoteIP, remotePort, state));
                }
            }
        }
        // Sorts ascending by printer port, then by remote port; both must parse as integers or
        // Integer.parseInt throws a NumberFormatException out of this method.
        Collections.sort(statuses, new Comparator<TcpPortStatus>(){

            @Override
            public int compare(TcpPortStatus first, TcpPortStatus second) {

                int firstPort = Integer.parseInt(first.getPrinterPort());
                int secondPort = Integer.parseInt(second.getPrinterPort());
                if(firstPort<secondPort){
                    return -1;
                } else if (firstPort>secondPort){
                    return 1;
                } else {
                    firstPort = Integer.parseInt(first.getRemotePort());
                    secondPort = Integer.parseInt(second.getRemotePort());
                    if(firstPort<secondPort){
                        return -1;
                    } else if (firstPort>secondPort){
                        return 1;
                    } else {
                        return 0;
                    }
                }

            }

        });

        return statuses;
    }

    private static ArrayList<TcpPortStatus> getPortStatusViaSnmp(Connection connection, String snmpGetCommunityName) throws ConnectionException {
        ArrayList<TcpPortStatus> statuses = new ArrayList<TcpPortStatus>();

        if (!(connection instanceof IpAddressable)) {
            throw new ConnectionException("Connection does not support SNMP");
        }

        // Captures local address, local port, remote address and remote port from each returned
        // OID; only groups 2 to 4 are used.
        String patternString = PORT_STATUS_OID + ".([0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}).([0-9]{1,5}).([0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}).([0-9]{1,5})";

        Pattern pattern = Pattern.compile(patternString);

        ConnectionAttributeProvider connectionAttributeProvider = new ConnectionAttributeProvider();
        ConnectionAttributes connectionAttributes = connectionAttributeProvider.getAttributes(connection);

        // The caller's community name overrides whatever the connection attributes held before the
        // SNMP session is built.
        connectionAttributes.snmpGetCommunityName = snmpGetCommunityName;

        String ipAddress = ((IpAddressable) connection).getAddress();
        SnmpGetNext snmp = null;

        try {
            snmp = new SnmpGetNext(ipAddress, new SnmpPreferences(connectionAttributes));

            String oid = PORT_STATUS_OID;
            // Seeded with a value other than UNKNOWN so the loop runs at least once.
            String status = "KNOWN";

            // Walk the TCP connection table until a non-TCP-state value is returned
            while(!status.equals("UNKNOWN")) {
                // Each GETNEXT starts from the OID returned by the previous pass, so the walk
                // advances one table row per pass.
                snmp.init(oid);
                snmp.sendRequest();
                snmp.getPdu().waitForSelf();

                oid = (String)snmp.getReturnOid();

                Matcher matcher = pattern.matcher(oid);

                // The loop ends on the first value that lookupStatus maps to UNKNOWN, meaning a
                // non-number or a number outside 1 to 11; that last row is still added if its OID
                // matches the pattern.
                status = lookupStatus(snmp.getReturnValue().toString());

                // An OID that does not match the four-part pattern adds no entry, but does not
                // stop the walk by itself.
                if(matcher.find()){
                    String printerPort = matcher.group(2);
                    String remoteIP = matcher.group(3);
                    String remotePort = matcher.group(4);
                    statuses.add(new TcpPortStatus(printerPort, lookupType(printerPort), remoteIP, remotePort, status));
                }
            }

            return statuses;
        } catch (OidNotFoundException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            // The session is destroyed on success and on every failure path.
            if (snmp != null) {
                snmp.destroy();
            }
        }
    }

    /**
     * Maps numeric states 1 to 11 to names; anything else, including text that is not a number,
     * becomes UNKNOWN, which also ends the SNMP walk.
     */
    private static String lookupStatus(String status) {
        String result = "UNKNOWN";
        try {
            int stat = Integer.parseInt(status);
            switch(stat){
            case 1:
                result = "CLOSED";
                break;
            case 2:
                result = "LISTEN";
                break;
            case 3:
                result = "SYN_SENT";
                break;
            case 4:
                result = "SYN_RCVD";
                break;
            case 5:
                result = "ESTABLISHED";
                break;
            case 6:
                result = "FIN_WAIT_1";
                break;
            case 7:
                result = "FIN_WAIT_2";
                break;
            case 8:
                result = "CLOSED_WAIT";
                break;
            case 9:
                result = "LAST_ACK";
                break;
            case 10:
                result = "CLOSING";
                break;
            case 11:
                result = "TIME_WAIT";
                break;
            default:
                result = "UNKNOWN";
            }
        } catch (Exception e){
            result = "UNKNOWN";
        }
        return result;
    }

    /**
     * Labels well-known printer ports: 6101 and 9100 to 9112 as RAW, 515 as LPD, 20 and 21 as FTP,
     * 631 as IPP, 23 as Telnet, 80 as HTTP, 110 as POP3 and 25 as SMTP; any other or unparseable
     * port gives an empty string.
     */
    private static String lookupType(String printerPort) {
        String result = "";
        try {
            int port = Integer.parseInt(printerPort);
            switch(port){
            case 6101:
            case 9100:
            case 9101:
            case 9102:
            case 9103:
            case 9104:
            case 9105:
            case 9106:
            case 9107:
            case 9108:
            case 9109:
            case 9110:
            case 9111:
            case 9112: result += "RAW";
                break;
            case 515: result += "LPD";
                break;
            case 21: result += "FTP";
                break;
            case 20: result += "FTP";
                break;
            case 631: result += "IPP";
                break;
            case 23: result += "Telnet";
                break;
            case 80: result += "HTTP";
                break;
            case 110: result += "POP3";
                break;
            case 25: result += "SMTP";
                break;
            default:
            }
        } catch (Exception e){
        }
        return result;
    }
}
