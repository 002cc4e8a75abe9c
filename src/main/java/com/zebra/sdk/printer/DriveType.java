package com.zebra.sdk.printer;

/**
 * The kind of a printer drive, as the printer names it ("RAM", "ONBOARD FLASH", "READ ONLY").
 */
public enum DriveType {
    RAM,
    ONBOARD_FLASH,
    READ_ONLY,
    UNKNOWN
}
