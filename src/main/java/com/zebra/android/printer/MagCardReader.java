package com.zebra.android.printer;

/**
 * Legacy magnetic card reader of a CPCL printer.
 */
public interface MagCardReader {
}
