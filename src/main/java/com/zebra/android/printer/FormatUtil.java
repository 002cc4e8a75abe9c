package com.zebra.android.printer;

/**
 * Legacy stored-format access of a printer.
 */
public interface FormatUtil {
}
