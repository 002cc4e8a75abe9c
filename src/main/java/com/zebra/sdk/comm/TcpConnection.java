package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ConnectionI;
import com.zebra.sdk.comm.internal.ConnectionInfo;
import com.zebra.sdk.comm.internal.NotMyConnectionDataException;
import com.zebra.sdk.comm.internal.TcpConnectionReestablisher;
import com.zebra.sdk.comm.internal.ZebraConnector;
import com.zebra.sdk.util.internal.ReflectionUtil;
import com.zebra.sdk.util.internal.RegexUtil;

import java.util.List;

/**
 * The <code>TcpConnection</code> object manages a TCP connection to a Zebra printer.
 *
 */
public class TcpConnection extends ConnectionA implements IpAddressable, ConnectionI {

    /**
     * For CPCL printers the default port is 6101.
     */
    public static final int DEFAULT_CPCL_TCP_PORT = 6101;

    /**
     * For Zpl printers the default port is 9100.
     */
    public static final int DEFAULT_ZPL_TCP_PORT = 9100;

    /**
     * When true, getConnectionReestablisher() loads the card reestablisher through ReflectionUtil
     * instead of building a TcpConnectionReestablisher.
     */
    public boolean isCardPrinter = false;

    public String serialNumber = "";

    /**
     * Clone constructor. Constructs a TCPConnection using the "myData" from another Connection object.
     *
     * @param connectionInfo The ConnectionInfo object which contains the "myData".
     */
    protected TcpConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {
        //Breakdown myData
        String myData = connectionInfo.getMyData();

        List<String> tokens = RegexUtil.getMatches("^\\s*((?i)" + getConnectionBuilderPrefix() + ":)?([\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3})(:([\\d]{1,5}))?\\s*$", myData);
        if (tokens.isEmpty()) {
            // NFC link data carrying "mB=" is refused here; MultichannelBluetoothConnection reads
            // such data's "mB=" value.
            if(myData.contains("zebra.com/apps/r/nfc?") && myData.contains("mB=")){
                throw new NotMyConnectionDataException("TCP Connection doesn't understand " + myData);
            } else {
                // Fallback accepting any colon-free host text with an optional port.
                tokens = RegexUtil.getMatches("^\\s*((?i)" + getConnectionBuilderPrefix() + ":)?([^:]+)(:([\\d]{1,5}))?\\s*$", myData);
                if (tokens.isEmpty()){
                    throw new NotMyConnectionDataException(getConnectionBuilderPrefix() + " Connection doesn't understand " + myData);
                }
            }
        }

        String ip = tokens.get(2);
        // getDefaultPort() is overridable and called during construction, so subclasses change the
        // fallback port by overriding it. A missing or non-numeric port group throws in the try
        // and the default stays.
        int port = getDefaultPort();
        try {
            port = Integer.parseInt(tokens.get(4));
        } catch(Exception e){
            //do nothing, keep default port
        }

        //Create the connector
        ZebraConnector zebraConnector = new TcpZebraConnectorImpl(ip, port);

        //Set variable attributes
        this.zebraConnector = zebraConnector;
        // Data strings carry no timeouts, so the 5000 ms and 500 ms defaults apply.
        this.maxTimeoutForRead = 5000;
        this.timeToWaitForMoreData = 500;
    }

    /**
     * Constructs a TCP Connection object to the given IP address, over the given port, with default maxTimeoutForRead and timeToWaitForMoreData.
     *
     * @param printerIP The ip address of a Zebra printer, in the form of "#.#.#.#" (not validated).
     * @param port The port number on which to print.
     **/
    public TcpConnection(String printerIP, int port){
        this(printerIP, port, 5000, 500);
    }

    /**
     * Constructs a TCP Connection object to the given IP address, over the given port, with given maxTimeoutForRead and timeToWaitForMoreData.
     *
     * @param printerIP The ip address of a Zebra printer, in the form of "#.#.#.#" (not validated).
     * @param port The port number on which to print.
     * @param maxTimeoutForRead The timeout for reading the response from the printer.
     * @param timeToWaitForMoreData The timeout to wait for more data from printer.
     **/
    public TcpConnection(String printerIP, int port, int maxTimeoutForRead, int timeToWaitForMoreData){
        this(new TcpZebraConnectorImpl(printerIP, port), maxTimeoutForRead, timeToWaitForMoreData);
    }

    /**
     * Constructs a TCP Connection object to the given ZebraConnector, with given maxTimeoutForRead and timeToWaitForMoreData.
     *
     * @param zebraConnector The ZebraConnector used for generic IO
     * @param maxTimeoutForRead The timeout for reading the response from the printer.
     * @param timeToWaitForMoreData The timeout to wait for more data from printer.
     **/
    private TcpConnection(ZebraConnector zebraConnector, int maxTimeoutForRead, int timeToWaitForMoreData){
        //Assign variables with given arguments
        this.zebraConnector = zebraConnector;
        this.maxTimeoutForRead = maxTimeoutForRead;
        this.timeToWaitForMoreData = timeToWaitForMoreData;
    }

    /**
     * Returns the IP address we are connected to.
     *
     * @return The IP address we are connected to.
     */
    @Override
    public String getAddress() {
        // The cast holds because every constructor here stores a TcpZebraConnectorImpl.
        return ((TcpZebraConnectorImpl)zebraConnector).getAddress();
    }

    /**
     * The connection builder prefix for the TcpConnection class
     * @return The prefix
     */
    protected String getConnectionBuilderPrefix(){
        return "TCP";
    }

    /**
     * @see Connection#getConnectionReestablisher(long)
     */
    @Override
    public ConnectionReestablisher getConnectionReestablisher(long maxWaitMilliInclusive) {
        if (isCardPrinter)
            return ReflectionUtil.loadTcpCardConnectionReestablisher(this, maxWaitMilliInclusive);
        return new TcpConnectionReestablisher(this, maxWaitMilliInclusive);
    }

    /**
     * Returns the default port for the tcp connection
     *
     * @return The default port for the tcp connection
     */
    protected int getDefaultPort(){
        return DEFAULT_ZPL_TCP_PORT;
    }

    /**
     * Returns the port number for this connection
     * @return The port number
     */
    @Override
    public String getPortNumber() {
        // Returned as a String, for example "9100".
        return String.valueOf(((TcpZebraConnectorImpl)zebraConnector).getPort());
    }

    /**
     * @see Connection#getSimpleConnectionName()
     */
    @Override
    public String getSimpleConnectionName() {
        return getAddress();
    }

    /**
     * {@inheritDoc}
     *
     * @return  The returned string includes the TCP prefix, the IP address of the printer, and the port.
     *   (example: "TCP:255.255.255.255:9200")
     */
    @Override
    public String toString() {
        // Always uses the literal "TCP" prefix, not getConnectionBuilderPrefix().
        return "TCP:" + getAddress() + ":" + getPortNumber();
    }
}
