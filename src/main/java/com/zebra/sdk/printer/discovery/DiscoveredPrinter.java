package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.Connection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A printer found by a discoverer. It carries the address to connect to and the data the
 * discovery reported, and makes the matching connection.
 */
public abstract class DiscoveredPrinter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The address of the printer: an IP address, a Bluetooth MAC address or a USB device name.
     */
    public final String address;

    /**
     * The discovery data; getDiscoveryDataMap returns this map itself, so callers may add to it.
     */
    protected Map<String, String> discoSettings = new HashMap<String, String>();

    /**
     * @param address the address the printer can be connected to
     */
    public DiscoveredPrinter(String address) {
        this.address = address;
    }

    /**
     * @return a new, unopened connection to this printer
     */
    public abstract Connection getConnection();

    /**
     * @return the data provided by the discovery process
     */
    public Map<String, String> getDiscoveryDataMap() {
        return discoSettings;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof DiscoveredPrinter) {
            return Objects.equals(((DiscoveredPrinter) object).address, address);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ("DiscoveredPrinter" + address).hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
