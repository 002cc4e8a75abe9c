package com.zebra.android.printer;

/**
 * Legacy graphics access of a printer.
 */
public interface GraphicsUtil {
}
