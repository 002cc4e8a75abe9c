package com.zebra.android.discovery;

/**
 * Receives the results of a legacy discovery.
 */
public interface DiscoveryHandler {

	public void foundPrinter(DiscoveredPrinter printer);

	public void discoveryFinished();

	public void discoveryError(String message);
}
