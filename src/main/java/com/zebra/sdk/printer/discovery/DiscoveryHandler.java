package com.zebra.sdk.printer.discovery;

/**
 * Receives the results of a discovery. A discovery reports each printer once, then ends with
 * either discoveryFinished or discoveryError.
 */
public interface DiscoveryHandler {

    /**
     * @param printer a printer that was found
     */
    public void foundPrinter(DiscoveredPrinter printer);

    /**
     * The discovery ended normally.
     */
    public void discoveryFinished();

    /**
     * The discovery ended because of an error.
     *
     * @param message the description of the error
     */
    public void discoveryError(String message);
}
