package com.zebra.sdk.printer;

import com.zebra.sdk.settings.AlertCondition;
import com.zebra.sdk.settings.AlertDestination;

/**
 * An alert configured on a printer: when the condition is set or cleared, the printer sends a message to the
 * destination (address and port). The alert ID is the trailing field of the printer's alert record, "" when absent.
 * The record's enabled flag is taken but not kept: nothing reads it, and alerts are always sent with N.
 */
public class PrinterAlert {

    private final AlertCondition condition;
    private final AlertDestination destination;
    private final String alertId;
    private final boolean onSet;
    private final boolean onClear;
    private final String destinationAddress;
    private final int port;

    public PrinterAlert(AlertCondition condition, AlertDestination destination, String alertId, boolean onSet, boolean onClear,
            String destinationAddress, int port, boolean enabled) {
        this.condition = condition;
        this.destination = destination;
        this.alertId = alertId;
        this.onSet = onSet;
        this.onClear = onClear;
        this.destinationAddress = destinationAddress;
        this.port = port;
    }

    public PrinterAlert(AlertCondition condition, AlertDestination destination, boolean onSet, boolean onClear,
            String destinationAddress, int port, boolean enabled) {
        this(condition, destination, "", onSet, onClear, destinationAddress, port, enabled);
    }

    public AlertCondition getCondition() {
        return condition;
    }

    public AlertDestination getDestination() {
        return destination;
    }

    /**
     * The destination as the printer's token.
     */
    public String getDestinationAsSgdString() {
        return destination.toString();
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public int getPort() {
        return port;
    }

    public boolean isOnSet() {
        return onSet;
    }

    public boolean isOnClear() {
        return onClear;
    }

    /**
     * The alert ID ("" when the alert has none).
     */
    public String getSgdName() {
        return alertId;
    }
}
