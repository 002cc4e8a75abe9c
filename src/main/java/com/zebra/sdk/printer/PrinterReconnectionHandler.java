package com.zebra.sdk.printer;

/**
 * Told when a printer is back online after a reboot.
 */
public interface PrinterReconnectionHandler {

    /**
     * @param printer the printer on its new connection
     * @param firmwareVersion the firmware version the printer now reports
     */
    void printerOnline(ZebraPrinterLinkOs printer, String firmwareVersion);
}
