package com.zebra.sdk.printer;

/**
 * Which files are deleted from the printer before a profile is loaded.
 */
public enum FileDeletionOption {
    /**
     * Keep every file.
     */
    NONE,
    /**
     * Delete the stored formats (.ZPL).
     */
    FORMATS,
    /**
     * Delete the stored graphics (.GRF, .PNG, .BMP, .PCX).
     */
    GRAPHICS,
    /**
     * Delete every file on the writable drives.
     */
    ALL
}
