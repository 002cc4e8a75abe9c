package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZplPrintMode;

import java.util.ArrayList;
import java.util.List;

/**
 * ZPL implementation of the {@link PrinterStatus} class. It sends {@code ~HS} once and reads the
 * three host status strings, each framed as STX ... ETX CR LF:
 * <ul>
 * <li>line 1 {@code aaa,b,c,dddd,eee,f,g,h,iii,j,k,l}: b paper out, c paused, dddd label length in
 * dots, eee formats in the receive buffer, f buffer full, h partial format in progress, k head
 * cold, l head too hot;</li>
 * <li>line 2 {@code mmm,n,o,p,q,r,s,t,uuuuuuuu,v,www}: o head open, p ribbon out, r print mode,
 * uuuuuuuu labels remaining in the batch;</li>
 * <li>line 3 {@code xxxx,y}: not used.</li>
 * </ul>
 * A flag is set when its field is "1".
 */
public class PrinterStatusZpl extends PrinterStatus {

    private static final String HOST_STATUS_COMMAND = "~HS";

    /**
     * @param printerConnection connection to the printer to query status from
     * @throws ConnectionException if the status could not be obtained
     */
    public PrinterStatusZpl(Connection printerConnection) throws ConnectionException {
        super(printerConnection);
    }

    @Override
    protected void updateStatus() throws ConnectionException {
        byte[] response = new PrinterCommandImpl(HOST_STATUS_COMMAND).sendAndWaitForResponse(printerConnection);
        if (response == null) {
            throw new ConnectionException("Malformed status response - unable to determine printer status (no response)");
        }

        // STX, ETX, CR and LF all separate the status strings; empty pieces are dropped.
        List<String> lines = new ArrayList<String>();
        for (String piece : new String(response).split("[\\u0002\\u0003\\r\\n]+")) {
            if (piece.trim().length() > 0) {
                lines.add(piece.trim());
            }
        }
        if (lines.size() < 2) {
            throw new ConnectionException("Malformed status response - unable to determine printer status");
        }
        String[] first = lines.get(0).split(",");
        String[] second = lines.get(1).split(",");
        if (first.length < 12 || second.length < 9) {
            throw new ConnectionException("Malformed status response - unable to determine printer status");
        }

        try {
            isPaperOut = isSet(first[1]);
            isPaused = isSet(first[2]);
            labelLengthInDots = Integer.parseInt(first[3].trim());
            numberOfFormatsInReceiveBuffer = Integer.parseInt(first[4].trim());
            isReceiveBufferFull = isSet(first[5]);
            isPartialFormatInProgress = isSet(first[7]);
            isHeadCold = isSet(first[10]);
            isHeadTooHot = isSet(first[11]);

            isHeadOpen = isSet(second[2]);
            isRibbonOut = isSet(second[3]);
            String mode = second[5].trim();
            printMode = mode.isEmpty() ? ZplPrintMode.UNKNOWN : ZplPrintMode.fromCode(mode.charAt(0));
            labelsRemainingInBatch = Integer.parseInt(second[8].trim());
        } catch (NumberFormatException e) {
            throw new ConnectionException("Malformed status response - unable to determine printer status");
        }
    }

    private static boolean isSet(String flag) {
        return flag.trim().equals("1");
    }
}
