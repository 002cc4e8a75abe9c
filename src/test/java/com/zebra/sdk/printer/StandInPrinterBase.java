package com.zebra.sdk.printer;

import com.zebra.sdk.comm.TcpConnection;

import host.printer.PrinterStandIn;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Starts a printer stand-in on loopback for each test and opens raw connections to it with short
 * read timeouts, as a program would before it asks ZebraPrinterFactory for a printer.
 */
public abstract class StandInPrinterBase {

    protected static final String HOST = "127.0.0.1";

    protected PrinterStandIn printer;
    protected TcpConnection connection;

    @Before
    public void startPrinter() throws IOException {
        printer = new PrinterStandIn().start();
        printer.setResetMillis(200);
    }

    @After
    public void stopPrinter() {
        if (connection != null) {
            connection.close();
        }
        printer.stop();
    }

    protected TcpConnection open() {
        connection = new TcpConnection(HOST, printer.rawPort(), 2000, 100);
        connection.open();
        return connection;
    }

    protected ZebraPrinterLinkOs linkOs() {
        return ZebraPrinterFactory.getLinkOsPrinter(open());
    }

    /** Waits up to 2 s for what the printer does with data written where no query can follow it. */
    protected static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** @return what the printer received, once it has answered a query sent after what was written before */
    protected List<String> received() {
        SGD.GET("appl.name", connection);
        return printer.commands();
    }
}
