package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.SmartcardReader;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;

/**
 * The smartcard reader of a CPCL printer, driven by SGD commands on the printer's connection:
 * <ul>
 * <li>ATR: {@code ! U1 do "smartcard.atr" ""};</li>
 * <li>command: {@code ! U1 do "smartcard.command" "<scripted command>"};</li>
 * <li>close (powers the card off): {@code ! U1 setvar "smartcard.close" ""}, no reply.</li>
 * </ul>
 * The reply to a do is the reader's answer as text in double quotes; it is returned without the
 * quotes, as bytes.
 */
public class SmartcardReaderImpl implements SmartcardReader {

    private ZebraPrinter printer;

    public SmartcardReaderImpl(ZebraPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void close() {
        SGD.SET("smartcard.close", "", printer.getConnection());
    }

    @Override
    public byte[] doCommand(String scriptedCommand) throws ConnectionException {
        return SGD.DO("smartcard.command", scriptedCommand, printer.getConnection()).getBytes();
    }

    @Override
    public byte[] getATR() throws ConnectionException {
        return SGD.DO("smartcard.atr", "", printer.getConnection()).getBytes();
    }
}
