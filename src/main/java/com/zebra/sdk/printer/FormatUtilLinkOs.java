package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;

import java.util.Map;

/**
 * Printing stored formats whose variable fields may also take images.
 */
public interface FormatUtilLinkOs {

    void printStoredFormatWithVarGraphics(String formatPathOnPrinter, Map<Integer, String> vars) throws ConnectionException;

    void printStoredFormatWithVarGraphics(String formatPathOnPrinter, Map<Integer, String> vars, String encoding) throws ConnectionException;

    /**
     * @param imgVars images keyed by the field number they replace
     * @param vars text values keyed by field number
     */
    void printStoredFormatWithVarGraphics(String formatPathOnPrinter, Map<Integer, ZebraImageI> imgVars, Map<Integer, String> vars) throws ConnectionException;

    void printStoredFormatWithVarGraphics(String formatPathOnPrinter, Map<Integer, ZebraImageI> imgVars, Map<Integer, String> vars, String encoding) throws ConnectionException;
}
