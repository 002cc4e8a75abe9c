package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.comm.TcpStatusConnection;
import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;
import com.zebra.sdk.util.internal.NetworkUtil;
import com.zebra.sdk.util.internal.Sleeper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

/**
 * Class for reestablishing a Link-OS networked (TCP) {@link Connection}.
 */
public class TcpConnectionReestablisher extends ConnectionReestablisherBase {
	/**
	 * Counted in 100 ms polls, so 62 gives about 6.2 s.
	 */
	public static final int INITIAL_DISCOVERY_TIMEOUT = 62;

	private String macAddr;

	/**
	 * Class Constructor
	 * @param connection which is related to the printer
	 * @param thresholdTime timeout 
	 */
	public TcpConnectionReestablisher(Connection connection, long thresholdTime) {
		super(connection, thresholdTime);

		// Runs discovery in the constructor, blocking for up to about 6.2 s. macAddr is null if
		// discovery throws, or empty if no printer answered.
		try {
			macAddr = getPrinterMacAddressViaDiscovery();	
		} catch (Exception e) {
			//ignored: macAddr stays null when the discovery fails
		}
	}

	/** 
	 * Returns the TCP enabled device address 
	 * @return returns the address of the connected device
	 */
	protected String getConnectionAddress() {
		Connection connection = zebraPrinterConnection;
		if (!(connection instanceof TcpConnection)) {
			if (!(connection instanceof MultichannelTcpConnection)) {
				// Connections that are not TCP give an empty address.
				return "";
			}
			connection = ((MultichannelTcpConnection) connection).getPrintingChannel();
		}
		return ((TcpConnection) connection).getAddress();
	}

	/**
	 * Returns the TCP connections port number
	 * @return The port being used
	 */
	protected String getConnectionPortNumber() {
		// Requires a TcpConnection; the multichannel subclass overrides getNewConnection and never
		// calls this.
		return ((TcpConnection) zebraPrinterConnection).getPortNumber();
	}
	
	/**
	 * Will return a new connection of the desired Connection type
	 */
	protected Connection getNewConnection(String connectionAddress) {
		String connectionPortNumber = getConnectionPortNumber();
		// Keeps the status-connection type so the new link matches the original.
		if (zebraPrinterConnection instanceof TcpStatusConnection) {
			return new TcpStatusConnection(connectionAddress, Integer.parseInt(connectionPortNumber));
		}
		return new TcpConnection(connectionAddress, Integer.parseInt(connectionPortNumber));
	}

	/**
	 * Runs a discovery to find the mac address of the device; if the discovery finds no printer
	 * an empty string will be returned.
	 * @return Either a mac address associated with the printer, or empty string
	 * @throws DiscoveryException
	 */
	protected String getPrinterMacAddressViaDiscovery() throws DiscoveryException {
		String address = getConnectionAddress();
		SinglePrinterDiscoveryHandler handler = new SinglePrinterDiscoveryHandler();
		NetworkUtil.startSinglePrinterDiscovery(address, handler);

		for (int i = 0; i < INITIAL_DISCOVERY_TIMEOUT && !handler.isFinished; i++) {
			Sleeper.sleep(100);
		}

		String macAddr = "";
		if (handler.printer != null) {
			// May be null if the discovery data has no HARDWARE_ADDRESS entry.
			macAddr = handler.printer.getDiscoveryDataMap().get("HARDWARE_ADDRESS");
		}
		return macAddr;
	}

	/**
	 * Repeats a single printer discovery of the given address until a printer is found
	 * and returns its firmware version.
	 * @param macAddr
	 * @return The firmware version of the discovered printer
	 * @throws DiscoveryException
	 * @throws TimeoutException
	 */
	protected String getUpdatedFwVersion(String macAddr) throws DiscoveryException, TimeoutException {
		SinglePrinterDiscoveryHandler updateFwHandler = new SinglePrinterDiscoveryHandler();
		boolean gotUpdatedFwVer = false;
		// A discovery that finishes without a printer is restarted with a fresh handler; the loop
		// ends only once a printer was found. timeoutCheck needs startTime from an earlier wait,
		// or it throws at once.
		while (!gotUpdatedFwVer) {
			NetworkUtil.startSinglePrinterDiscovery(macAddr, updateFwHandler);

			do {
				timeoutCheck();
				Sleeper.sleep(100);
				if (updateFwHandler.isFinished && updateFwHandler.printer == null) {
					updateFwHandler = new SinglePrinterDiscoveryHandler();
					break;
				}
			} while (!updateFwHandler.isFinished);

			gotUpdatedFwVer = updateFwHandler.printer != null;
		}

		return updateFwHandler.printer.getDiscoveryDataMap().get("FIRMWARE_VER");
	}

	@Override
	public void reestablishConnection(PrinterReconnectionHandler handler) 
		throws ConnectionException, ZebraPrinterLanguageUnknownException, DiscoveryException, TimeoutException {

		// startTime is set here once, so the threshold covers both discovery and the connection
		// wait below.
		String newConnectionAddress = waitForPrinterToComeOnlineViaSnmpAndSubnetDiscovery(macAddr);
		
		// Gives the printer 2.5 s after it reappears before the first open.
		Sleeper.sleep(2500);
		
		//verify the connectivity
		waitForConnectionToSucceed(newConnectionAddress);
		
		Connection newConnection = getNewConnection(newConnectionAddress);
		// Left open; the new printer object uses it. Closed again when a step below fails.
		newConnection.open();
		
		try {
			String version = SGD.GET("appl.name", newConnection);
			
			handler.printerOnline(ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(newConnection)), version);
		} catch (Exception e) {
			newConnection.close();
			throw e;
		}
	}

	/**
	 * Each attempt uses a fresh connection, closed in finally even on success, since this only
	 * tests reachability. Attempts follow each other with no pause.
	 */
	protected void waitForConnectionToSucceed(String newConnectionAddress) throws TimeoutException {
		boolean keepTrying = true;
		while (keepTrying) {
			Connection testConnection = getNewConnection(newConnectionAddress);
			try {
				testConnection.open();
				keepTrying = false;
			} catch (ConnectionException e1) {
				//self-correcting when looping again on error
				timeoutCheck();
			} finally {
				try {
					testConnection.close();
				} catch (ConnectionException e) {
					//swallow this
				}
			}
		}
	}

	protected String waitForPrinterToComeOnlineViaSnmpAndSubnetDiscovery(String macAddr)
		throws DiscoveryException, TimeoutException {

		startTime = System.currentTimeMillis();

		FullSubnetDiscoveryHandler subnetDiscoveryHandler = new FullSubnetDiscoveryHandler(macAddr);
		SinglePrinterDiscoveryHandler singleDiscoveryHandler = new SinglePrinterDiscoveryHandler();

		// Each round runs two searches: one matching the saved MAC address and one on the subnet
		// of the old host. With macAddr null or unmatched, only the second can succeed.
		while (true) {
			timeoutCheck();

			// The handlers are reused, so their flags are cleared before each round.
			subnetDiscoveryHandler.isFinished = false;
			singleDiscoveryHandler.isFinished = false;

			NetworkDiscoverer.findPrinters(subnetDiscoveryHandler);
			try {
				// Resolves the old connection's host name to an IP for the subnet search.
				String localIpAddress = InetAddress.getByName(zebraPrinterConnection.getSimpleConnectionName()).getHostAddress();
				NetworkDiscoverer.subnetSearch(singleDiscoveryHandler, localIpAddress);
			} catch (UnknownHostException e) {
				throw new DiscoveryException("Unkown Host: " + e.getLocalizedMessage());
			}

			do {
				Sleeper.sleep(100);
				if (subnetDiscoveryHandler.isFinished && subnetDiscoveryHandler.address != null) {
					return subnetDiscoveryHandler.address;
				}

				if (singleDiscoveryHandler.isFinished && singleDiscoveryHandler.printer != null) {
					return singleDiscoveryHandler.printer.address;
				}
			} while (!(subnetDiscoveryHandler.isFinished && singleDiscoveryHandler.isFinished));
		}
	}

	/**
	 * Finishes on the first printer found, or on end or error with printer left null.
	 */
	private final class SinglePrinterDiscoveryHandler implements DiscoveryHandler {
		public volatile boolean isFinished;
		public DiscoveredPrinter printer;

		public SinglePrinterDiscoveryHandler() {
			this.isFinished = false;
		}

		@Override
		public void foundPrinter(DiscoveredPrinter printer) {
			this.printer = printer;	
			isFinished = true;
		}

		@Override
		public void discoveryFinished() {
			isFinished = true;
		}

		@Override
		public void discoveryError(String message) {
			isFinished = true;
		}

	}

	/**
	 * Finishes early only on a MAC match; a null MAC never matches.
	 */
	private final class FullSubnetDiscoveryHandler implements DiscoveryHandler {
		public volatile boolean isFinished;
		public String address;
		private String macAddress;

		public FullSubnetDiscoveryHandler(String macAddress) {
			this.isFinished = false;
			this.macAddress = macAddress;
		}

		@Override
		public void foundPrinter(DiscoveredPrinter printer) {
			if (macAddress != null) {
				if (macAddress.equals(printer.getDiscoveryDataMap().get("HARDWARE_ADDRESS"))) {
					this.address = printer.address;
					isFinished = true;
				}
			}
		}

		@Override
		public void discoveryFinished() {
			isFinished = true;
		}

		@Override
		public void discoveryError(String message) {
			isFinished = true;
		}
	}
}
