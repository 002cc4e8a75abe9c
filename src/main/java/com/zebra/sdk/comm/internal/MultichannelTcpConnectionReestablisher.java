/*
 * Reuses the TCP reestablishment flow but builds a multichannel connection at the newly discovered
 * address, keeping the printing and status ports of the old connection.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.comm.TcpStatusConnection;

public class MultichannelTcpConnectionReestablisher extends TcpConnectionReestablisher {

	public MultichannelTcpConnectionReestablisher(MultichannelConnection connection, long thresholdTime) {
		super(connection, thresholdTime);
	}

	@Override
	protected Connection getNewConnection(String connectionAddress) {
		MultichannelConnection connection = (MultichannelConnection) zebraPrinterConnection;
		// Port numbers are held as strings, so they are parsed back to ints; the casts require
		// TcpConnection and TcpStatusConnection channels.
		int printingPort = Integer.parseInt(((TcpConnection) connection.getPrintingChannel()).getPortNumber());
		int statusPort = Integer.parseInt(((TcpStatusConnection) connection.getStatusChannel()).getPortNumber());
		return new MultichannelTcpConnection(connectionAddress, printingPort, statusPort);
	}
}
