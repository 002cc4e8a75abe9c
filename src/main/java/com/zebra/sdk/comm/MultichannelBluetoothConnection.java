package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.BluetoothHelper;
import com.zebra.sdk.comm.internal.ConnectionInfo;
import com.zebra.sdk.comm.internal.NotMyConnectionDataException;
import com.zebra.sdk.util.internal.RegexUtil;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.List;

/**
 * The MultichannelBluetoothConnection object manages a bluetooth connection to a Zebra printer.
 *
 */
public class MultichannelBluetoothConnection extends MultichannelConnection {
    /**
     * Pause in milliseconds between opening the printing channel and the status channel in open().
     * Every open() call waits this long, even when the printing channel fails.
     */
    private static final int STATUS_CHANNEL_OPEN_DELAY = 2000;

    /**
     *
     * Clone constructor. Constructs a MultichannelBluetoothConnection using the "myData" from another Connection object.
     *
     * @param connectionInfo The ConnectionInfo object which contains the "myData".
     */
    protected MultichannelBluetoothConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {
        // getConnectionBuilderPrefix() is overridable and is called here during construction, so
        // an override must not depend on subclass fields.
        String myData = connectionInfo.getMyData();

        // Three patterns are tried in order. The first is an optional "BT_MULTI:" prefix with a
        // six-octet MAC, and is accepted only when exactly three tokens come back. The second is
        // any text with the address between "mB=" and "&". The third is an optional prefix with
        // any colon-free text. Each puts the address in its second capture group, which
        // tokens.get(2) reads.
        List<String> tokens = RegexUtil.getMatches("^\\s*(" + getConnectionBuilderPrefix() + ":)?([a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2})\\s*$", myData);
        if (tokens.size() != 3) {
            tokens = RegexUtil.getMatches("(.*)mB=(.*?)&(.*)", myData);
            if (tokens.isEmpty()) {
                tokens = RegexUtil.getMatches("^\\s*(" + getConnectionBuilderPrefix() + ":)?([^:]+)\\s*$", myData);

                if (tokens.isEmpty()) {
                    // Thrown only when none of the three patterns matches.
                    throw new NotMyConnectionDataException("Bluetooth Connection doesn't understand " + myData);
                }
            }
        }
        String macAddress = tokens.get(2);
        // Data strings carry no timeouts, so both channels get a 5000 ms read timeout and a 500 ms
        // wait for more data.
        init(BluetoothHelper.formatMacAddress(macAddress), 5000, 500, 5000, 500);
    }

    /**
     * Constructs a Multichannel Bluetooth Connection Object to the given MAC Address, with default maxTimeoutForRead and timeToWaitForMoreData.
     *
     * @param macAddress The MAC Address of a Zebra printer, in the form of "00:11:22:33:44:55".
     */
    public MultichannelBluetoothConnection(String macAddress){
        this(macAddress, 5000, 500);
    }

    /**
     * Constructs a Multichannel Bluetooth Connection Object to the given MAC Address, with given maxTimeoutForRead and timeToWaitForMoreData.
     *
     * @param macAddress The MAC Address of a Zebra printer, in the form of "00:11:22:33:44:55".
     * @param maxTimeoutForRead The timeout for reading the response from the printer.
     * @param timeToWaitForMoreData The timeout to wait for more data from printer.
     */
    public MultichannelBluetoothConnection(String macAddress, int maxTimeoutForRead, int timeToWaitForMoreData) {
        this(macAddress, maxTimeoutForRead, timeToWaitForMoreData, maxTimeoutForRead, timeToWaitForMoreData);
    }

    /**
     * Constructs a Multichannel Bluetooth Connection object to the given MAC Address, with given printing & status maxTimeoutForRead and timeToWaitForMoreData.
     *
     * @param macAddress The MAC Address of a Zebra printer, in the form of "00:11:22:33:44:55".
     * @param printingMaxTimeoutForRead The printing timeout for reading the response from the printer.
     * @param printingTimeToWaitForMoreData The printing timeout to wait for more data from printer.
     * @param statusMaxTimeoutForRead The status timeout for reading the response from the printer.
     * @param statusTimeToWaitForMoreData The status timeout to wait for more data from printer.
     */
    public MultichannelBluetoothConnection(String macAddress, int printingMaxTimeoutForRead, int printingTimeToWaitForMoreData, int statusMaxTimeoutForRead, int statusTimeToWaitForMoreData) {
        init(macAddress, printingMaxTimeoutForRead, printingTimeToWaitForMoreData, statusMaxTimeoutForRead, statusTimeToWaitForMoreData);
    }

    /**
     * Initializes the connection
     *
     * @param macAddress bluetooth Mac address.
     * @param printingMaxTimeoutForRead printing max timeout for read.
     * @param printingTimeToWaitForMore printing time to wait for more data.
     * @param statusMaxTimeoutForRead settings max timeout for read.
     * @param statusTimeToWaitForMore settings time to wait for more data.
     */
    private void init(String macAddress, int printingMaxTimeoutForRead, int printingTimeToWaitForMore, int statusMaxTimeoutForRead, int statusTimeToWaitForMore) {
        raw = new BluetoothConnection(macAddress, printingMaxTimeoutForRead, printingTimeToWaitForMore);
        settings = new BluetoothStatusConnection(macAddress, statusMaxTimeoutForRead, statusTimeToWaitForMore);
    }


    /**
     * Returns the connection information: MAC address and friendly name.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The casts hold because init() always assigns a BluetoothConnection to raw. Output shape:
        // "Bluetooth_MULTI:" + MAC + ":" + friendly name.
        return "Bluetooth_MULTI:" + ((BluetoothConnection)raw).getMACAddress() + ":" + ((BluetoothConnection)raw).getFriendlyName();
    }


    /**
     * Closes the connection.  This should be called when the connection will not be used anymore in order to free up resources.
     */
    @Override
    public void close() {
        // The status channel is closed before the printing channel, the reverse of
        // MultichannelConnection.close().
        settings.close();
        raw.close();
    }

    /**
     * The connection builder prefix for the MultichannelBluetoothConnection class
     * @return The prefix
     */
    protected String getConnectionBuilderPrefix(){
        return "BT_MULTI";
    }

    /**
     * @see Connection#getSimpleConnectionName()
     */
    @Override
    public String getSimpleConnectionName() {
        return ((BluetoothConnection)raw).getSimpleConnectionName();
    }

    /**
     * Opens the printing and the status channel to the device identified by the given MAC Address.
     *
     * This method will throw an exception if neither channel can be opened.
     */
    @Override
    public void open() {
        boolean isAtLeastOneChannelOpen = false;
        try {
            // The channel open calls declare no checked exception, so a ConnectionException
            // arriving undeclared can only be caught as Exception. It is swallowed; any other
            // exception is rethrown unchanged.
            openPrintingChannel();
            isAtLeastOneChannelOpen = true;
        } catch(Exception e) {
            //a channel that fails with a ConnectionException is ignored
            if (!(e instanceof ConnectionException)) {
                throw e;
            }
        }

        // The status channel opens only after this 2000 ms pause, whatever the printing channel's
        // outcome.
        Sleeper.sleep(STATUS_CHANNEL_OPEN_DELAY);

        try {
            openStatusChannel();
            isAtLeastOneChannelOpen = true;
        } catch(Exception e) {
            //a channel that fails with a ConnectionException is ignored
            if (!(e instanceof ConnectionException)) {
                throw e;
            }
        }

        // Both channels failed. Their individual causes are dropped and a single
        // ConnectionException is thrown undeclared.
        if(!isAtLeastOneChannelOpen){
            throw sneakyThrow(new ConnectionException("Could not open connection"));
        }
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so a checked exception passes
        // without a throws clause. The declared return type lets callers write "throw
        // sneakyThrow(...)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
