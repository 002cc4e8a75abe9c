package com.zebra.sdk.util.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Reads whole local files, such as templates.
 */
public class FileReader {

    private FileReader() {
    }

    /**
     * The file as UTF-8 text, or "" when it is missing or cannot be read.
     */
    public static String toString(String path) {
        try {
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static byte[] toByteArray(String path) throws IOException {
        return FileUtils.readFileToByteArray(new File(path));
    }
}
