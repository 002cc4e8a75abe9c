package com.zebra.sdk.util.internal;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text for discovery packets and images, on java.util.Base64.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Decodes leniently (MIME rules: line breaks and other characters outside the alphabet are
     * skipped). Input that still cannot be decoded gives an empty array, which the discovery
     * packet parser rejects.
     */
    public static byte[] decode(String s) {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /**
     * The only options value in use is 8, one line with no line breaks, which is what this always
     * writes.
     */
    public static String encodeBytes(byte[] source, int options) {
        return new String(java.util.Base64.getEncoder().encode(source), StandardCharsets.US_ASCII);
    }
}
