package com.zebra.android.comm;

import com.zebra.sdk.comm.Connection;

/**
 * A legacy connection, which hands the new-style connection behind it to the new-style API.
 */
public interface ZebraPrinterConnection {

	public Connection getConvertedNewStyleConnection();
}
