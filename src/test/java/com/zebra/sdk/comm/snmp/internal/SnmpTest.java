package com.zebra.sdk.comm.snmp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.StandInPrinterBase;
import com.zebra.sdk.settings.internal.SettingType;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SNMP v1 get, set and get-next walk under the port-status and SNMP-printer jobs (S20), sent to
 * the printer stand-in's SNMP port.
 */
public class SnmpTest extends StandInPrinterBase {

    private static final String FRIENDLY_NAME = "1.3.6.1.2.1.1.5.0";
    private static final String MEDIA_SPEED = "1.3.6.1.4.1.32473.1.4.0";
    private static final String TCP_CONN_STATE = "1.3.6.1.2.1.6.13.1.1";

    private final int savedPort = SnmpV1.port;

    @Before
    public void pointSnmpAtThePrinter() {
        SnmpV1.port = printer.snmpPort();
    }

    @After
    public void restoreSnmpPort() {
        SnmpV1.port = savedPort;
    }

    @Test
    public void getAndSetReachThePrinter() throws Exception {
        assertEquals("SIM24020001", new Snmp("public", "public", SettingType.STRING).get(HOST, FRIENDLY_NAME));

        new Snmp("public", "public", SettingType.STRING).set(HOST, FRIENDLY_NAME, "SHELF-3");
        assertEquals("SHELF-3", printer.get("device.friendly_name"));

        Snmp integers = new Snmp("public", "public", SettingType.INTEGER);
        integers.set(HOST, MEDIA_SPEED, "6");
        assertEquals("6", printer.get("media.speed"));
        assertEquals("6", integers.get(HOST, MEDIA_SPEED));
    }

    @Test
    public void unknownOidAndUnknownTypeAreRefused() throws Exception {
        try {
            new Snmp("public", "public", SettingType.STRING).get(HOST, "1.3.6.1.4.1.32473.9.9.0");
            fail("no such OID");
        } catch (OidNotFoundException expected) {
            // noSuchName
        }
        try {
            new Snmp("public", "public", null).set(HOST, FRIENDLY_NAME, "x");
            fail("no setting type");
        } catch (ZebraIllegalArgumentException expected) {
            // refused before sending
        }
        assertEquals("SIM24020001", printer.get("device.friendly_name"));
    }

    @Test
    public void getNextWalksTheTcpConnectionTable() throws Exception {
        TcpConnection client = open();
        SGD.GET("appl.name", client); // the printer has taken the client once it answers
        Map<String, String> states = new LinkedHashMap<>();
        SnmpGetNext walk = new SnmpGetNext(HOST, new SnmpPreferences());
        try {
            String oid = TCP_CONN_STATE;
            while (true) {
                walk.init(oid);
                walk.sendRequest();
                walk.getPdu().processResponse();
                oid = (String) walk.getReturnOid();
                if (!oid.startsWith(TCP_CONN_STATE + ".")) {
                    break;
                }
                states.put(oid.substring(TCP_CONN_STATE.length() + 1), walk.getReturnValue().toString());
            }
        } finally {
            walk.destroy();
        }
        assertEquals("2", states.get(HOST + "." + printer.rawPort() + ".0.0.0.0.0"));
        assertEquals("2", states.get(HOST + "." + printer.statusPort() + ".0.0.0.0.0"));
        assertTrue(states.toString(), states.containsValue("5"));
    }

    @Test
    public void requestWithoutAnswerTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0)) {
            SnmpV1.port = silent.getLocalPort();
            SnmpGet get = new SnmpGet(HOST, new SnmpPreferences());
            get.init(FRIENDLY_NAME);
            get.getPdu().s(new int[] {100, 100});
            get.sendRequest();
            get.destroy();
            assertTrue(get.getPdu().j());
            try {
                get.getPdu().processResponse();
                fail("no answer came");
            } catch (IOException expected) {
                // the walk stops here
            }
            try {
                get.getReturnValue();
                fail("no answer came");
            } catch (OidNotFoundException expected) {
                // nothing bound
            }
        }
    }
}
