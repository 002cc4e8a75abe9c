package com.zebra.sdk.printer;

/**
 * The Link-OS version of a printer. A major version of -1 means the version is unknown.
 */
public class LinkOsInformation {

    private int major;
    private int minor;

    public LinkOsInformation(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Parses a version such as "5.2" (major 5, minor 2) or "4" (major 4, minor 0). An empty, "?" or
     * unparsable value gives the unknown version -1.-1.
     *
     * @param version the version text, as in {@code appl.link_os_version}
     */
    public LinkOsInformation(String version) {
        this(-1, -1);
        if (version != null) {
            String[] parts = version.trim().split("\\.");
            try {
                int parsedMajor = Integer.parseInt(parts[0]);
                int parsedMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                major = parsedMajor;
                minor = parsedMinor;
            } catch (NumberFormatException e) {
                // Unknown version
            }
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
