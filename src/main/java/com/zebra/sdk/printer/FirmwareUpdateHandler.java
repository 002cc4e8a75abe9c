package com.zebra.sdk.printer;

/**
 * Told about a firmware update from the download until the printer is back online.
 */
public interface FirmwareUpdateHandler extends FirmwareUpdateHandlerBase, PrinterReconnectionHandler {
}
