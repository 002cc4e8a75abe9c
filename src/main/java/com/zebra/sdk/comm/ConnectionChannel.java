package com.zebra.sdk.comm;

/**
 * The two channels a printer offers over one transport.
 */
public enum ConnectionChannel {
    /** The channel that takes print data and raw commands. */
    PRINTING_CHANNEL,
    /** The channel that answers status and settings queries (JSON). */
    STATUS_CHANNEL
}
