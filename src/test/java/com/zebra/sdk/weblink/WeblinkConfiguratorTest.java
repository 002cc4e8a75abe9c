package com.zebra.sdk.weblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.NotALinkOsPrinterException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;

import host.printer.PrinterStandIn;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Weblink set-up against the printer stand-in, found by network discovery on loopback: the URL is set, the printer
 * resets, the configurator finds it again, and the connection count of the chosen slot is verified.
 * <p>
 * The configurator waits 30 s for the printer to go down after the reset (Sleeper.sleep). Sleeper ends a sleep when the
 * thread is interrupted and leaves the interrupt set: when a reset was sent, the updater waits on ReconnectToPrinter
 * until the printer refuses connections, then interrupts the configuring thread, and clears the interrupt on
 * VerifyWeblinkConnection (unless the new server is down, so the polls for its connection do not wait either). So the
 * waits before the printer is found again are skipped; the rest runs as on a printer.
 */
public class WeblinkConfiguratorTest {

    private static final String URL = "https://weblink.example.com:8443/zebra/weblink/";

    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private PrinterStandIn printer;
    private final List<WeblinkConfigurationState> states = new ArrayList<>();
    private boolean resetExpected;
    /** The new server does not answer: after the reset the printer's slot 2 stays unconnected. */
    private boolean serverDown;

    private final WeblinkConfigurationStateUpdater updater = new WeblinkConfigurationStateUpdater() {
        @Override
        public void updateState(WeblinkConfigurationState state) {
            states.add(state);
            if (state == WeblinkConfigurationState.ReconnectToPrinter && resetExpected) {
                awaitPrinterDown();
                if (serverDown) {
                    printer.set("weblink.ip.conn2.num_connections", "0");
                }
                Thread.currentThread().interrupt();
            } else if (state == WeblinkConfigurationState.VerifyWeblinkConnection && !serverDown) {
                Thread.interrupted();
            }
        }

        @Override
        public void progressUpdate(String message) {
        }
    };

    @Before
    public void startPrinter() throws Exception {
        printer = new PrinterStandIn().start();
        printer.setResetMillis(300);
        System.setProperty("discovery.targets", "127.0.0.1");
        System.setProperty("discovery.port", String.valueOf(printer.discoveryPort()));
        System.setProperty("discovery.timeoutMs", "300");
    }

    @After
    public void stopPrinter() {
        Thread.interrupted();
        printer.stop();
        System.setProperties(savedProperties);
    }

    private WeblinkConfigurator configurator() {
        return new WeblinkConfigurator(new TcpConnection("127.0.0.1", printer.rawPort(), 2000, 100));
    }

    private void awaitPrinterDown() {
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", printer.rawPort())) {
                Thread.sleep(10);
            } catch (IOException e) {
                return;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the printer did not reset");
    }

    private DiscoveredPrinter discover() throws Exception {
        CompletableFuture<DiscoveredPrinter> found = new CompletableFuture<>();
        NetworkDiscoverer.findPrinters(new DiscoveryHandler() {
            @Override
            public void foundPrinter(DiscoveredPrinter discovered) {
                found.complete(discovered);
            }

            @Override
            public void discoveryFinished() {
            }

            @Override
            public void discoveryError(String message) {
                found.completeExceptionally(new AssertionError(message));
            }
        });
        return found.get(2, TimeUnit.SECONDS);
    }

    @Test
    public void configuresAUrlResetsAndVerifiesTheConnection() throws Exception {
        printer.set("rtc.date", "06-30-2012");
        printer.set("weblink.ip.conn1.location", "https://old.example.com/weblink/");
        DiscoveredPrinter discovered = discover();
        assertTrue(discovered.getConnection() instanceof MultichannelTcpConnection);
        WeblinkConfigurator configurator = new WeblinkConfigurator(discovered);
        resetExpected = true;
        configurator.configure(URL, WeblinkAddressStrategy.AUTO_SELECT, updater);

        assertEquals(ConfigurationStatus.SUCCESSFULLY_COMPLETED, configurator.getStatus());
        assertEquals(URL, printer.get("weblink.ip.conn2.location"));
        assertEquals("1", printer.get("weblink.ip.conn2.num_connections"));
        assertEquals("01-01-2013", printer.get("rtc.date"));
        assertTrue(printer.commands().contains("! U1 setvar \"device.reset\" \"\""));
        assertEquals(Arrays.asList(WeblinkConfigurationState.ConnectToPrinter, WeblinkConfigurationState.GetSettings,
                WeblinkConfigurationState.ConfigureWeblink, WeblinkConfigurationState.RestartPrinter,
                WeblinkConfigurationState.ReconnectToPrinter, WeblinkConfigurationState.VerifyWeblinkConnection,
                WeblinkConfigurationState.VerifyWeblinkConnection), states);

        // Already connected: nothing is set and the printer is not reset again.
        int sent = printer.commands().size();
        configurator = configurator();
        resetExpected = false;
        configurator.configure(URL, WeblinkAddressStrategy.AUTO_SELECT, updater);
        assertEquals(ConfigurationStatus.SUCCESSFULLY_COMPLETED, configurator.getStatus());
        for (String command : printer.commands().subList(sent, printer.commands().size())) {
            assertFalse(command, command.contains("device.reset") || command.contains("\":\""));
        }

        // Slot 2 was connected to the old server; the new one does not answer after the reset.
        configurator = configurator();
        resetExpected = true;
        serverDown = true;
        try {
            configurator.configure("https://new.example.com/weblink/", WeblinkAddressStrategy.FORCE_CONNECTION_2, updater);
            fail("a connection to the new server was reported");
        } catch (ZebraWeblinkException expected) {
            assertTrue(expected.getMessage().startsWith("Could not verify the connection"));
        }
    }

    @Test
    public void refusesABadUrlAndAPrinterWithoutLinkOs() throws Exception {
        WeblinkConfigurator configurator = configurator();
        assertFalse(configurator.isValidWeblinkUrl("http://weblink.example.com/"));
        try {
            configurator.configure("http://weblink.example.com/", WeblinkAddressStrategy.AUTO_SELECT, updater);
            fail("an http address was accepted");
        } catch (ZebraWeblinkException expected) {
            assertEquals(ConfigurationStatus.CONFIGURATION_FAILED, configurator.getStatus());
            assertTrue(printer.commands().isEmpty());
        }

        printer.set("appl.link_os_version", "?");
        configurator = configurator();
        try {
            configurator.configure(URL, WeblinkAddressStrategy.FORCE_CONNECTION_1, updater);
            fail("a printer without Link-OS was configured");
        } catch (ZebraWeblinkException expected) {
            assertTrue(expected.getCause() instanceof NotALinkOsPrinterException);
            assertEquals(ConfigurationStatus.CONFIGURATION_FAILED, configurator.getStatus());
            assertEquals("", printer.get("weblink.ip.conn1.location"));
        }
    }
}
