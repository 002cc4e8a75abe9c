/*
 * Declares a smart card reader that runs scripted commands, returns the ATR bytes and can be
 * closed.
 */
package com.zebra.sdk.device;

import com.zebra.sdk.comm.ConnectionException;

public interface SmartcardReader {

    public abstract void close();

    public abstract byte[] doCommand(String scriptedCommand) throws ConnectionException;

    public abstract byte[] getATR() throws ConnectionException;


}
