package com.zebra.android.discovery;

/**
 * A printer found by a legacy discovery, known by its address.
 */
public abstract class DiscoveredPrinter {

	public final String address;

	protected DiscoveredPrinter(String address) {
		this.address = address;
	}
}
