package com.zebra.sdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.comm.snmp.internal.SnmpV1;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The printer's TCP port table by an SNMP walk and, where SNMP cannot be used, from
 * ip.netstat; SNMP get and set with SnmpPrinter. SNMP goes to the stand-in's agent (SnmpV1.port).
 */
public class PortStatusAndSnmpTest extends StandInPrinterBase {

    private int snmpPort;

    @Before
    public void pointSnmpAtPrinter() {
        snmpPort = SnmpV1.port;
        SnmpV1.port = printer.snmpPort();
    }

    @After
    public void restoreSnmpPort() {
        SnmpV1.port = snmpPort;
    }

    /** @return "port state" for each row; the remote ports are the clients' own */
    private static List<String> rows(List<TcpPortStatus> table) {
        List<String> rows = new ArrayList<>();
        for (TcpPortStatus port : table) {
            rows.add(port.getPrinterPort() + " " + port.getStatus());
        }
        return rows;
    }

    /** @return the rows of a port: listening, then one per client, ports in ascending order */
    private List<String> expected(int rawClients, int statusClients) {
        List<String> rows = new ArrayList<>();
        for (int port : new int[] {Math.min(printer.rawPort(), printer.statusPort()), Math.max(printer.rawPort(), printer.statusPort())}) {
            rows.add(port + " LISTEN");
            for (int i = port == printer.rawPort() ? rawClients : statusClients; i > 0; i--) {
                rows.add(port + " ESTABLISHED");
            }
        }
        return rows;
    }

    @Test
    public void portTableBySnmpWalkAndFromNetstat() throws Exception {
        assertEquals(expected(1, 0), rows(linkOs().getPortStatus()));

        // A two-channel connection has no address of its own for SNMP: the table comes from ip.netstat.
        MultichannelTcpConnection twoChannels = new MultichannelTcpConnection(HOST, printer.rawPort(), printer.statusPort(), 2000, 100);
        twoChannels.open();
        try {
            assertEquals(expected(2, 1), rows(ZebraPrinterFactory.getLinkOsPrinter(twoChannels).getPortStatus()));
            assertTrue(printer.commands().contains("! U1 getvar \"ip.netstat\""));
        } finally {
            twoChannels.close();
        }
    }

    @Test
    public void snmpPrinterGetsAndSets() throws Exception {
        SnmpPrinter snmp = new SnmpPrinter(HOST);
        assertEquals("V84.20.18Z", snmp.getOidValue("1.3.6.1.4.1.32473.1.2.0"));
        snmp.setOidValue("1.3.6.1.4.1.32473.1.4.0", 6);
        snmp.setOidValue("1.3.6.1.2.1.1.5.0", "DOCK-7");
        assertEquals("6", printer.get("media.speed"));
        assertEquals("DOCK-7", printer.get("device.friendly_name"));
        assertThrows(SnmpException.class, () -> snmp.getOidValue("1.3.6.1.4.1.32473.9.9.0"));
    }
}
