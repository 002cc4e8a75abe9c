package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.FormatUtilLinkOs;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Stored formats with variable graphics on a Link-OS printer.
 * <p>
 * Without images the stored format is recalled as FormatUtilZpl does. With images, the format is
 * read back from the printer and sent whole, filled in: each variable field {@code ^FN<n>} (with its
 * optional name) that has an image becomes that image as {@code ^GFA,<bytes>,<bytes>,<bytes per
 * row>,<hex>} (1 = black, at the field's {@code ^FO}), and each one that has a text value becomes
 * {@code ^FD<value>}. Fields with neither are left as they are.
 */
public class FormatUtilLinkOsImpl implements FormatUtilLinkOs {

    private ZebraPrinterLinkOs printer;

    public FormatUtilLinkOsImpl(ZebraPrinterLinkOs printer) {
        this.printer = printer;
    }

    private void send(String zpl, String encoding) throws ConnectionException {
        try {
            printer.getConnection().write(encoding == null ? zpl.getBytes() : zpl.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }

    private static String toGraphicField(ZebraImageI image) {
        byte[] rows = GraphicsUtilZpl.getMonochromeRows(image, 0, 0);
        return "^GFA," + rows.length + "," + rows.length + "," + GraphicsUtilZpl.getBytesPerRow(image) + "," + GraphicsUtilZpl.toHex(rows);
    }

    private void printWithGraphics(String formatPathOnPrinter, Map<Integer, ZebraImageI> imgVars, Map<Integer, String> vars, String encoding) throws ConnectionException {
        if (imgVars == null || imgVars.isEmpty()) {
            send(FormatUtilZpl.generateStoredFormat(formatPathOnPrinter, vars, null), encoding);
            return;
        }
        String format = new String(printer.retrieveFormatFromPrinter(formatPathOnPrinter), encoding == null ? Charset.defaultCharset() : Charset.forName(encoding));
        Matcher matcher = FormatUtilZpl.FIELD_NUMBER.matcher(format);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            int fieldNumber = Integer.parseInt(matcher.group(1));
            String replacement = matcher.group();
            if (imgVars.containsKey(fieldNumber)) {
                replacement = toGraphicField(imgVars.get(fieldNumber));
            } else if (vars.containsKey(fieldNumber)) {
                replacement = "^FD" + vars.get(fieldNumber);
            }
            matcher.appendReplacement(filled, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(filled);
        send(filled.toString(), encoding);
    }

    @Override
    public void printStoredFormatWithVarGraphics(String formatPathOnPrinter, Map<Integer, String> vars) throws ConnectionException {
        printWithGraphics(formatPathOnPrinter, Collections.<Integer, ZebraImageI>emptyMap(), vars, null);
    }

    @Override
    public void printStoredFormatWithVarGraphics(String formatPathOnPrinter, Map<Integer, String> vars, String encoding) throws ConnectionException {
        printWithGraphics(formatPathOnPrinter, Collections.<Integer, ZebraImageI>emptyMap(), vars, encoding);
    }

    @Override
    public void printStoredFormatWithVarGraphics(String formatPathOnPrinter, Map<Integer, ZebraImageI> imgVars, Map<Integer, String> vars) throws ConnectionException {
        printWithGraphics(formatPathOnPrinter, imgVars, vars, null);
    }

    @Override
    public void printStoredFormatWithVarGraphics(String formatPathOnPrinter, Map<Integer, ZebraImageI> imgVars, Map<Integer, String> vars, String encoding) throws ConnectionException {
        printWithGraphics(formatPathOnPrinter, imgVars, vars, encoding);
    }
}
