package com.zebra.sdk.comm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.StandInPrinterBase;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import java.util.Properties;

import org.junit.Test;

/**
 * The TCP reestablisher under the reset and firmware jobs, for the app's two-channel connection:
 * after device.reset it finds the printer again by discovery (pointed at the stand-in) and hands
 * over a Link-OS printer on a new two-channel connection.
 */
public class TcpConnectionReestablisherTest extends StandInPrinterBase {

    @Test
    public void printerIsFoundAgainAfterReset() throws Exception {
        // A clone, so the setProperty calls below leave this copy untouched; restoring it in
        // finally stops the discovery settings leaking out even when an assertion fails.
        Properties savedProperties = (Properties) System.getProperties().clone();
        try {
            System.setProperty("discovery.targets", "127.0.0.1");
            System.setProperty("discovery.port", String.valueOf(printer.discoveryPort()));
            System.setProperty("discovery.timeoutMs", "300");

            MultichannelTcpConnection connection = new MultichannelTcpConnection(HOST, printer.rawPort(), printer.statusPort(), 2000, 100);
            connection.open();
            // Taken while the connection is still open and the printer still answers, since the
            // reset follows at once.
            ConnectionReestablisher reestablisher = connection.getConnectionReestablisher(15000);
            SGD.SET("device.reset", "", connection);
            connection.close();

            // One-element arrays let the lambda, which can only capture effectively final locals,
            // hand back what the handler receives.
            ZebraPrinterLinkOs[] online = new ZebraPrinterLinkOs[1];
            String[] version = new String[1];
            // The assertions right after this call rely on the handler having already run when
            // reestablishConnection returns.
            reestablisher.reestablishConnection((linkOsPrinter, firmwareVersion) -> {
                online[0] = linkOsPrinter;
                version[0] = firmwareVersion;
            });

            assertEquals("V84.20.18Z", version[0]);
            assertTrue(online[0].getConnection() instanceof MultichannelTcpConnection);
            assertTrue(online[0].getConnection().isConnected());
            assertEquals("SIM24020001", SGD.GET("device.unique_id", online[0].getConnection()));
            online[0].getConnection().close();
        } finally {
            System.setProperties(savedProperties);
        }
    }
}
