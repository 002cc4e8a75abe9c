package com.zebra.sdk.comm.snmp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.StandInPrinterBase;
import com.zebra.sdk.settings.internal.SettingType;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The error paths of the SNMP v1 requests under the port-status and SNMP-printer jobs (run by
 * PortStatusAndSnmpTest): an unknown OID or setting type, and an agent that does not answer.
 */
public class SnmpTest extends StandInPrinterBase {

    private static final String FRIENDLY_NAME = "1.3.6.1.2.1.1.5.0";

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
        try {
            new Snmp("public", "public", SettingType.INTEGER).set(HOST, FRIENDLY_NAME, "12a");
            fail("not a number");
        } catch (ZebraIllegalArgumentException expected) {
            // refused before sending
        }
        assertEquals("SIM24020001", printer.get("device.friendly_name"));
    }

    @Test
    public void requestWithoutAnswerTimesOut() throws Exception {
        // Port 0 binds any free UDP port; nothing ever reads this socket, so requests sent to it
        // get no answer, and try-with-resources closes it.
        try (DatagramSocket silent = new DatagramSocket(0)) {
            SnmpV1.port = silent.getLocalPort();
            SnmpGet get = new SnmpGet(HOST, new SnmpPreferences());
            get.init(FRIENDLY_NAME);
            // Shortens the retry schedule so the request gives up quickly on the silent socket.
            get.getPdu().setRetryIntervals(new int[] {100, 100});
            get.sendRequest();
            // Blocks until the PDU is finished, here by timing out; destroy runs before the result
            // is inspected.
            get.getPdu().waitForSelf();
            get.destroy();
            assertTrue(get.getPdu().isTimedOut());
            try {
                get.getReturnValue();
                fail("no answer came");
            } catch (OidNotFoundException expected) {
                // nothing bound
            }
        }
    }
}
