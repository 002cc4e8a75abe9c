package com.zebra.smb.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a device that was discovered.
 * This class can also act as a factory for the connection.
 */
public abstract class DiscoveredPrinter implements Serializable {

    private static final long serialVersionUID = 5598511030343358383L;

    /**
     * This is the only field used by equals and hashCode. A null address makes equals throw when
     * called on another instance.
     */
    public final String address;
    /**
     * getDiscoveryDataMap returns this map itself, not a copy, so callers' changes show up in this
     * instance.
     */
    protected Map<String, String> discoSettings;

    /**
     * Creates a discovered printer with the address it can be connected to.
     *
     * @param address must not be null
     */
    public DiscoveredPrinter(String address) {
        this.address = address;
        discoSettings = new HashMap<>();
    }

    /**
     * Gets a Connection instance.
     *
     * @return a Connection instance.
     */
    public abstract Connection getConnection();

    @Override
    /**
     *
     * checks objects equality
     * @param object to compare
     * @return true if objects are equal false otherwise
     */
    public boolean equals(final Object object) {
        if (object instanceof DiscoveredPrinter) {
            DiscoveredPrinter dp = (DiscoveredPrinter) object;
            // Equality depends only on address, so instances of two different subclasses with the
            // same address compare equal.
            return dp.address.equals(address);
        } else {
            return false;
        }
    }

    /**
     * Returns the data provided by the discovery process in a Map of Strings.
     *
     * @return data provided by the discovery process
     */
    public Map<String, String> getDiscoveryDataMap() {
        return discoSettings;
    }

    @Override
    /**
     * Generates hash code
     * @return hash code
     */
    public int hashCode() {
        // The hash comes only from address, which keeps it consistent with equals: equal addresses
        // always give equal hashes.
        return ("DiscoveredPrinter" + address).hashCode();
    }

    @Override
    /**
     *
     * @return textual information about the discovered printer
     */
    public String toString() {
        return address;
    }

}
