package com.zebra.sdk.util.internal;

/**
 * Object types by extension. The ones the ZPL ^HZO object query returns (chosen here, the callers
 * fix only ZPL): ZPL stored formats, GRF graphics and FNT bitmap fonts.
 */
public class FileWrapper {

    private static final String[] HZO_EXTENSIONS = { "ZPL", "GRF", "FNT" };

    private FileWrapper() {
    }

    /**
     * @param extension without the dot, in any case
     */
    public static boolean isHzoExtension(String extension) {
        for (String hzoExtension : HZO_EXTENSIONS) {
            if (hzoExtension.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }
}
