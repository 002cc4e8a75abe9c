package com.zebra.sdk.printer.internal;

import com.zebra.sdk.printer.PrinterObjectProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The files listed by a printer.
 */
public class PrinterFilePropertiesList {

    private List<PrinterObjectProperties> objectsProperties = new ArrayList<PrinterObjectProperties>();

    public void add(PrinterObjectProperties properties) {
        objectsProperties.add(properties);
    }

    public void addAll(List<PrinterObjectProperties> properties) {
        objectsProperties.addAll(properties);
    }

    /**
     * @return the list itself, not a copy, so removals through it change this list
     */
    public List<PrinterObjectProperties> getObjectsProperties() {
        return objectsProperties;
    }

    /**
     * @return the full names, e.g. "E:LOGO.GRF"
     */
    public String[] getFileNamesFromProperties() {
        String[] names = new String[objectsProperties.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = objectsProperties.get(i).getFullName();
        }
        return names;
    }

    /**
     * @param extensions the extensions to keep, with or without the dot, in any case; null or empty
     *            keeps every file
     * @return a new list with the files whose extension is one of them
     */
    public PrinterFilePropertiesList filterByExtension(String[] extensions) {
        PrinterFilePropertiesList filtered = new PrinterFilePropertiesList();
        for (PrinterObjectProperties properties : objectsProperties) {
            if (extensions == null || extensions.length == 0 || hasExtension(properties, extensions)) {
                filtered.add(properties);
            }
        }
        return filtered;
    }

    private static boolean hasExtension(PrinterObjectProperties properties, String[] extensions) {
        for (String extension : extensions) {
            if (extension != null && extension.replaceFirst("^\\.", "").equalsIgnoreCase(properties.getExtension())) {
                return true;
            }
        }
        return false;
    }
}
