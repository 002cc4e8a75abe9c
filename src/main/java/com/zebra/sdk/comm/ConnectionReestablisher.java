package com.zebra.sdk.comm;

import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveryException;

import java.util.concurrent.TimeoutException;

/**
 * Interface for classes that can attempt to re-establish connection.
 *
 */
public interface ConnectionReestablisher
{
    /**
     * Attempts to establish the supplied Connection and executes PrinterReconnectionHandler callback
     *  @param handler to be executed after the connection is successfully re-established
     */
	public void reestablishConnection(PrinterReconnectionHandler handler) throws ConnectionException, ZebraPrinterLanguageUnknownException, DiscoveryException, TimeoutException;
}
