package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.internal.ToolsUtilLinkOsHelper;

/**
 * <p>
 * This operation is responsible for printing a network configuration label to the printer.
 * It can print over both the ZPL and CPCL print channels. On firmware older than Link-OS 2.5
 * it cannot be run over the Status channel or a closed connection; if that is
 * attempted a ConnectionException is thrown.
 * </p>
 */
public class NetworkConfigurationLabelPrinter extends PrinterOperationCaresAboutLinkOsVersion<Void> {
    
    /**
     * Serializable Unique ID
     */
    private static final long serialVersionUID = -232786459659968863L;

    /**
     * Create NetworkConfigurationLabelPrinter operation.
     * 
     * @param connection The connection to use with the operation.
     * @param printerLanguage The printer language.
     * @param linkOsInformation Info about LinkOs.
     */
    public NetworkConfigurationLabelPrinter(Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsInformation) {
        super(connection, printerLanguage, linkOsInformation);
    }
    
    private void isOkToProceed() throws ConnectionException {
        if (!isLinkOs2_5_OrHigher() && (connection instanceof StatusConnection || !connection.isConnected())) {
            throw new ConnectionException("Cannot print network config label over status channel on this version of firmware");
        }
    }
    
    /**
     * Prints the network configuration label, using the report command on Link-OS 2.5 or higher
     * and the Link-OS tools helper otherwise.
     */
    private void printNetworkConfigLabel() throws ConnectionException {
        if(isLinkOs2_5_OrHigher()){
            if (isPrintingChannelInLineMode()) {
                String cmd = "! U1 setvar \"device.print_out_report\" \"network\"\r\n";
                connection.write(cmd.getBytes());
            } else {
                PrinterCommandImpl cmd = new PrinterCommandImpl("{}{\"device.print_out_report\":\"network\"}");
                cmd.sendAndWaitForValidJsonResponse(connection);
            }
        } else {
            new ToolsUtilLinkOsHelper(connection, printerLanguage).printNetworkConfigurationLabel();
        }
    }

    /**
     * Executes the command.
     * 
     * @return <code>Void</code>.
     * @throws ConnectionException Thrown if connection fails.
     */
    @Override
    public Void execute() throws ConnectionException{
        selectProperChannel();
        isOkToProceed();
        printNetworkConfigLabel();
        return null;
    }
}
