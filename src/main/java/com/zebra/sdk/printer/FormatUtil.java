package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Stored formats: their variable fields, printing them with values, and reading them back.
 */
public interface FormatUtil {

    /**
     * @param formatContents the text of a format
     * @return its variable fields ({@code ^FN}), ascending by field number
     */
    FieldDescriptionData[] getVariableFields(String formatContents);

    /**
     * Prints a stored format, filling the variable fields keyed by field number.
     */
    void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars) throws ConnectionException;

    void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars, String encoding) throws ConnectionException, UnsupportedEncodingException;

    /**
     * Prints a stored format; vars[i] fills field i + 1.
     */
    void printStoredFormat(String formatPathOnPrinter, String[] vars) throws ConnectionException;

    void printStoredFormat(String formatPathOnPrinter, String[] vars, String encoding) throws ConnectionException, UnsupportedEncodingException;

    void retrieveFormatFromPrinter(OutputStream formatData, String formatPathOnPrinter) throws ConnectionException;

    byte[] retrieveFormatFromPrinter(String formatPathOnPrinter) throws ConnectionException;
}
