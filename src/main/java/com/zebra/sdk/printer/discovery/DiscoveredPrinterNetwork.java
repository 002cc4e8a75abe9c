/*
 * Represents a printer found on the network, with its discovery data kept in the inherited
 * discoSettings map under keys such as ADDRESS, PORT_NUMBER, JSON_PORT_NUMBER and SERIAL_NUMBER.
 * Equality and hashing use the address and serial number, and getConnection builds a connection
 * from the stored address and ports.
 */
package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.comm.TcpConnection;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A printer capable of network communication that has been discovered via some
 * means.
 */
public class DiscoveredPrinterNetwork extends DiscoveredPrinter {

    private static final long serialVersionUID = -8672214006905822089L;

    /**
     * Constructs a DiscoveredPrinterNetwork instance.
     *
     * @param address
     *            the address of the printer.
     * @param port
     *            the port of the printer.
     */
    public DiscoveredPrinterNetwork(String address, int port) {
        super(address);

        // The port is stored as a string so that getConnection can read it back through
        // Integer.parseInt like any other discovery value.
        this.discoSettings.put("ADDRESS", address);
        this.discoSettings.put("PORT_NUMBER", String.valueOf(port));
    }

    /**
     * Constructs a DiscoveredPrinterNetwork instance.
     *
     *
     * @param discoSettings
     *            The discovery data for the printer.
     */
    public DiscoveredPrinterNetwork(Map<String, String> discoSettings) {
        super(discoSettings.get("ADDRESS"));

        // The given map takes the place of the inherited one instead of being merged into it.
        this.discoSettings = discoSettings;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (!(obj instanceof DiscoveredPrinterNetwork)) {
            isEqual = false;
        } else if (obj == this) {
            isEqual = true;
        } else {
            DiscoveredPrinter rhs = (DiscoveredPrinterNetwork) obj;

            // A missing or empty serial number is compared as "UNKNOWN"
            String ourSn = this.discoSettings.get("SERIAL_NUMBER");
            // A missing serial and an empty serial both become "UNKNOWN", so two such printers at
            // the same address compare equal.
            ourSn = (ourSn != null && !ourSn.isEmpty()) ? ourSn : "UNKNOWN";

            String theirSn = rhs.getDiscoveryDataMap().get("SERIAL_NUMBER");
            theirSn = (theirSn != null && !theirSn.isEmpty()) ? theirSn : "UNKNOWN";

            isEqual = new EqualsBuilder().append(ourSn.trim(), theirSn.trim()).append(this.address, rhs.address).isEquals();
        }

        return isEqual;
    }

    @Override
    public Connection getConnection() {
        String address = this.discoSettings.get("ADDRESS");
        String portNumber = this.discoSettings.get("PORT_NUMBER");
        String jsonPortNumber = this.discoSettings.get("JSON_PORT_NUMBER");

        Connection conn;
        // For example, a JSON_PORT_NUMBER that is absent, empty or "0" gives a plain TcpConnection
        // on PORT_NUMBER, while "1234" gives a MultichannelTcpConnection with both ports. A
        // non-numeric port value makes parseInt throw NumberFormatException.
        if (jsonPortNumber == null || jsonPortNumber.length() == 0 || Integer.parseInt(jsonPortNumber) == 0) {
            conn = new TcpConnection(address, Integer.parseInt(portNumber));
        } else {
            conn = new MultichannelTcpConnection(address, Integer.parseInt(portNumber), Integer.parseInt(jsonPortNumber));
        }

        return conn;
    }

    @Override
    public int hashCode() {
        String serial = this.discoSettings.get("SERIAL_NUMBER");
        serial = serial != null && !serial.isEmpty() ? serial : "UNKNOWN";

        // Uses the same address and trimmed serial, with the same "UNKNOWN" substitution, as
        // equals, so printers that are equal share a hash code.
        return new HashCodeBuilder(47, 3).append(address).append(serial.trim()).toHashCode();
    }
}
