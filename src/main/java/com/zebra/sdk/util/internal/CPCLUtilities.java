package com.zebra.sdk.util.internal;

/**
 * CPCL constants. The callers fix neither value, so these are chosen here:
 * <ul>
 * <li>PRINTER_STATUS is the CPCL status inquiry ESC h (0x1B 0x68). The printer answers with one
 * status byte: 0x04 set = head open, 0x02 set = paper out.</li>
 * <li>VERSION_PREFIXES: an appl.name value that starts with "CPCL" means a CPCL printer; every
 * other value is taken as ZPL.</li>
 * </ul>
 */
public class CPCLUtilities {

    public static final String PRINTER_STATUS = "\u001Bh";

    public static final String[] VERSION_PREFIXES = { "CPCL" };

    private CPCLUtilities() {
    }
}
