package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZplPrintMode;
import com.zebra.sdk.util.internal.CPCLUtilities;

/**
 * CPCL implementation of the {@link PrinterStatus} class
 */
public class PrinterStatusCpcl extends PrinterStatus
{
	private static final int EXPECTED_RESPONSE_SIZE = 1;
	
	/**
	 * Constructor.
	 *
	 * @param inPrinterConnection connection the printer to query status from
     * @throws ConnectionException if the status could not be obtained
	 */
	public PrinterStatusCpcl(Connection inPrinterConnection) throws ConnectionException 
	{
		super(inPrinterConnection);
	}	
	
    /* (non-Javadoc)
     * @see com.zebra.sdk.printer.PrinterStatus#updateStatus()
     */
    @Override
    protected void updateStatus() throws ConnectionException {
        // The reply must be exactly one status byte. Any other length is treated as malformed.
        byte[] response = (new PrinterCommandImpl(CPCLUtilities.PRINTER_STATUS)).sendAndWaitForResponse(printerConnection);

        if (response.length != EXPECTED_RESPONSE_SIZE) {
            throw new ConnectionException("Malformed status response - unable to determine printer status (received " + response.length + " bytes)");
        }

        // The CPCL status only has enough info to update a few fields
        labelsRemainingInBatch = 0;
        numberOfFormatsInReceiveBuffer = 0;
        isPartialFormatInProgress = false;
        isHeadCold = false;
        // Bit 0x04 of the byte means the head is open, and bit 0x02 means paper out. For example,
        // 0x06 sets both flags.
        isHeadOpen = (response[0] & 0x04) == 0x04 ? true : false;
        isHeadTooHot = false;
        isPaperOut = (response[0] & 0x02) == 0x02 ? true : false;
        isRibbonOut = false;
        isReceiveBufferFull = false;
        isPaused = false;
        labelLengthInDots = 0;
        printMode = ZplPrintMode.UNKNOWN;
    }
}
