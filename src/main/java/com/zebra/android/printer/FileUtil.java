package com.zebra.android.printer;

/**
 * Legacy file access of a printer.
 */
public interface FileUtil {
}
