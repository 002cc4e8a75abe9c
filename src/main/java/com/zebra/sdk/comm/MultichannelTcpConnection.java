package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ConnectionInfo;
import com.zebra.sdk.comm.internal.MultichannelTcpConnectionReestablisher;
import com.zebra.sdk.comm.internal.NotMyConnectionDataException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.util.internal.RegexUtil;
import com.zebra.sdk.util.internal.StringUtilities;

import java.util.List;
import java.util.Map;

/**
 * This class acts as an addition to the {@link TcpConnection} class.  It digests a multichannel
 * (2 ports) receipt printer setup, as opposed to the single channel setup which TcpConnection
 * uses. Unlike single channel TcpConnection, MultichannelTcpConnection is able to read
 * status/setting information from a printer while simultaneously printing.
 *
 */
public class MultichannelTcpConnection extends MultichannelConnection {
    /**
     * For Link-OS printers the default port is 9100.
     */
    public static final int DEFAULT_MULTICHANNEL_PRINTING_PORT = 9100;
    /**
     * For Link-OS printers the default status port is 9200
     */
    public static final int DEFAULT_MULTICHANNEL_STATUS_PORT = 9200;


    /**
     * Clone constructor. Constructs a MultichannelTCPConnection using the "myData" from another Connection object.
     *
     * @param connectionInfo The ConnectionInfo object which contains the "myData".
     */
    protected MultichannelTcpConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {
        // getConnectionBuilderPrefix() is called during construction, so an override must not rely
        // on subclass fields.
        String myData = connectionInfo.getMyData();

        List<String> tokens = RegexUtil.getMatches("^\\s*((?i)" + getConnectionBuilderPrefix() + ":)?([\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3})(:([\\d]{1,5}))?(:([\\d]{1,5}))?\\s*$", myData);
        if (tokens.isEmpty()) {
            // NFC link data carrying "mB=" is refused here; MultichannelBluetoothConnection reads
            // its address from the "mB=" value.
            if(myData.contains("zebra.com/apps/r/nfc?") && myData.contains("mB=")){
                throw new NotMyConnectionDataException("TCP Connection doesn't understand " + myData);
            } else {
                // Fallback accepting any colon-free host text with the same optional ports, for
                // example "printer1:9100:9200".
                tokens = RegexUtil.getMatches("^\\s*((?i)" + getConnectionBuilderPrefix() + ":)?([^:]+)(:([\\d]{1,5}))?(:([\\d]{1,5}))?\\s*$", myData);
                if (tokens.isEmpty()){
                    throw new NotMyConnectionDataException(getConnectionBuilderPrefix() + " Connection doesn't understand " + myData);
                }
            }
        }

        String ip = tokens.get(2);

        int printingPort = DEFAULT_MULTICHANNEL_PRINTING_PORT;
        try {
            printingPort = Integer.parseInt(tokens.get(4));
        } catch(Exception e){
            //do nothing, keep default port of 9100
        }

        int statusPort = DEFAULT_MULTICHANNEL_STATUS_PORT;
        try {
            statusPort = Integer.parseInt(tokens.get(6));
        } catch(Exception e){
            //do nothing, keep default port of 9200
        }

        // Data strings carry no timeouts, so both channels get a 5000 ms read timeout and a 500 ms
        // wait for more data.
        init(ip, printingPort, statusPort, 5000, 500, 5000, 500);

    }

    /**
     * Constructs a Multichannel TCP Connection object to the given DiscoveredPrinter, with default maxTimeoutForRead and timeToWaitForMoreData.
     * @param discoveredPrinter object which contains the Link-OS printer's IP address and port
     */
    public MultichannelTcpConnection(DiscoveredPrinter discoveredPrinter) {
        this(discoveredPrinter, 5000, 500);
    }

    /**
     * Constructs a Multichannel TCP Connection object to the given DiscoveredPrinter, with given maxTimeoutForRead and timeToWaitForMoreData.
     * @param discoveredPrinter object which contains the Link-OS printer's IP address and port
     * @param maxTimeoutForRead The timeout for reading the response from the printer.
     * @param timeToWaitForMoreData The timeout to wait for more data from printer.
     */
    public MultichannelTcpConnection(DiscoveredPrinter discoveredPrinter, int maxTimeoutForRead, int timeToWaitForMoreData) {
        this(discoveredPrinter, maxTimeoutForRead, timeToWaitForMoreData, maxTimeoutForRead, timeToWaitForMoreData);
    }

    /**
     * Constructs a Multichannel TCP Connection object to the given DiscoveredPrinter, with given printing & status maxTimeoutForRead and timeToWaitForMoreData.
     * @param discoveredPrinter object which contains the Link-OS printer's IP address and port
     * @param printingMaxTimeoutForRead The printing timeout for reading the response from the printer.
     * @param printingTimeToWaitForMoreData The printing timeout to wait for more data from printer.
     * @param statusMaxTimeoutForRead The status timeout for reading the response from the printer.
     * @param statusTimeToWaitForMoreData The status timeout to wait for more data from printer.
     */
    public MultichannelTcpConnection(DiscoveredPrinter discoveredPrinter, int printingMaxTimeoutForRead, int printingTimeToWaitForMoreData, int statusMaxTimeoutForRead, int statusTimeToWaitForMoreData) {
        Map<String, String> discoveredPrinterMap = discoveredPrinter.getDiscoveryDataMap();
        // A null or empty discovery map is rejected before any lookup.
        if (discoveredPrinterMap == null || discoveredPrinterMap.isEmpty())
            throw new IllegalArgumentException("The DiscoveredPrinter argument does not appear to be a Link-OS printer");
        try {
            // ADDRESS, PORT_NUMBER and JSON_PORT_NUMBER must all be present; the status channel
            // connects on JSON_PORT_NUMBER.
            String ip = StringUtilities.getStringValueForKey(discoveredPrinterMap, "ADDRESS");
            int printingPort = StringUtilities.getIntValueForKey(discoveredPrinterMap, "PORT_NUMBER");
            int statusPort = StringUtilities.getIntValueForKey(discoveredPrinterMap, "JSON_PORT_NUMBER");
            init(ip, printingPort, statusPort, printingMaxTimeoutForRead, printingTimeToWaitForMoreData, statusMaxTimeoutForRead, statusTimeToWaitForMoreData);
        } catch (RuntimeException e) {
            // Any RuntimeException from the lookups or from init() becomes this
            // IllegalArgumentException, without the original cause.
            throw new IllegalArgumentException("The DiscoveredPrinter argument does not appear to be a Link-OS printer");
        }
    }

    /**
     * Constructs a Multichannel TCP Connection object to the given IP address, over the given printing & status ports.
     *
     * @param printingIP The ip address of a Zebra printer, in the form of "#.#.#.#" (not validated).
     * @param printingPort The port number on which to print.
     * @param statusPort The port number from which to read/write settings.
     **/
    public MultichannelTcpConnection(String printingIP, int printingPort, int statusPort){
        this(printingIP, printingPort, statusPort, 5000, 500);
    }

    /**
     * Constructs a Multichannel TCP Connection object to the given IP address, over the given printing & status ports, with given maxTimeoutForRead and timeToWaitForMoreData.
     *
     * @param printingIP The ip address of a Zebra printer, in the form of "#.#.#.#" (not validated).
     * @param printingPort The port number on which to print.
     * @param statusPort The port number from which to read/write settings.
     * @param maxTimeoutForRead The timeout for reading the response from the printer.
     * @param timeToWaitForMoreData The timeout to wait for more data from printer.
     **/
    public MultichannelTcpConnection(String printingIP, int printingPort, int statusPort, int maxTimeoutForRead, int timeToWaitForMoreData){
        this(printingIP, printingPort, statusPort, maxTimeoutForRead, timeToWaitForMoreData, maxTimeoutForRead, timeToWaitForMoreData);
    }

    /**
     * Constructs a Multichannel TCP Connection object to the given IP address, over the given printing & status ports, with given maxTimeoutForRead and timeToWaitForMoreData.
     *
     * @param printingIP The ip address of a Zebra printer, in the form of "#.#.#.#" (not validated).
     * @param printingPort The port number on which to print.
     * @param statusPort The port number from which to read/write settings.
     * @param printingMaxTimeoutForRead The printing timeout for reading the response from the printer.
     * @param printingTimeToWaitForMoreData The printing timeout to wait for more data from printer.
     * @param statusMaxTimeoutForRead The status timeout for reading the response from the printer.
     * @param statusTimeToWaitForMoreData The status timeout to wait for more data from printer.
     **/
    public MultichannelTcpConnection(String printingIP, int printingPort, int statusPort, int printingMaxTimeoutForRead, int printingTimeToWaitForMoreData, int statusMaxTimeoutForRead, int statusTimeToWaitForMoreData){
        init(printingIP, printingPort, statusPort, printingMaxTimeoutForRead, printingTimeToWaitForMoreData, statusMaxTimeoutForRead, statusTimeToWaitForMoreData);
    }

    /**
     * The connection builder prefix for the MultichannelTCPConnection class
     * @return The prefix
     */
    protected String getConnectionBuilderPrefix(){
        return "TCP_MULTI";
    }

    /**
     * @see Connection#getConnectionReestablisher(long)
     */
    @Override
    public ConnectionReestablisher getConnectionReestablisher(long maxWaitMilliInclusive) {
        // Reestablishment covers the whole multichannel connection rather than only the printing
        // channel, as the base class would.
        return new MultichannelTcpConnectionReestablisher(this, maxWaitMilliInclusive);
    }

    /**
     * @see Connection#getSimpleConnectionName()
     */
    @Override
    public String getSimpleConnectionName() {
        return ((TcpConnection)raw).getSimpleConnectionName();
    }

    /**
     * Initializes the connection
     *
     * @param ip Ip address of printer
     * @param printingPort printing port
     * @param statusPort status port
     * @param printingMaxTimeoutForRead printing max timeout for read
     * @param printingTimeToWaitForMore printing time to wait for more data
     * @param statusMaxTimeoutForRead status max timeout for read
     * @param statusTimeToWaitForMore status time to wait for more data
     */
    protected void init(String ip, int printingPort, int statusPort, int printingMaxTimeoutForRead, int printingTimeToWaitForMore, int statusMaxTimeoutForRead, int statusTimeToWaitForMore) {
        // Overridable and called from constructors. toString() and getSimpleConnectionName() cast
        // raw to TcpConnection and settings to TcpStatusConnection, so an override must keep those
        // types.
        raw = new TcpConnection(ip, printingPort, printingMaxTimeoutForRead, printingTimeToWaitForMore);
        settings = new TcpStatusConnection(ip, statusPort, statusMaxTimeoutForRead, statusTimeToWaitForMore);
    }

    /**
     * Returns the connection information: prefix, server IP, printing port and status port.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getConnectionBuilderPrefix() + ":" + ((TcpConnection)raw).getAddress() + ":" + ((TcpConnection)raw).getPortNumber() + ":" + ((TcpStatusConnection)settings).getPortNumber();
    }

}
