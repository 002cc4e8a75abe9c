package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.internal.ToolsUtilZpl;

/**
 * <p>
 * This operation is responsible for printing a configuration label to the printer.
 * It can print over both the ZPL and CPCL print channels. On firmware older than Link-OS 2.5
 * it cannot be run over the Status channel or a closed connection; if that is
 * attempted a ConnectionException is thrown.
 * </p>
 */
public class ConfigurationLabelPrinter extends PrinterOperationCaresAboutLinkOsVersion<Void> {
    
    /**
     * Serializable Unique ID
     */
    private static final long serialVersionUID = -232786459659968863L;

    /**
     * Create ConfigurationLabelPrinter operation.
     * 
     * @param connection The connection to use with the operation.
     * @param printerLanguage The printer language.
     * @param linkOsInformation Info about LinkOs.
     */
    public ConfigurationLabelPrinter(Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsInformation) {
        super(connection, printerLanguage, linkOsInformation);
    }
    
    /**
     * Before Link-OS 2.5, the label needs an open printing channel. On 2.5 or higher, any channel
     * is accepted.
     */
    private void isOkToProceed() throws ConnectionException {
        if (!isLinkOs2_5_OrHigher() && (connection instanceof StatusConnection || !connection.isConnected())) {
            throw new ConnectionException("Cannot print config label over status channel on this version of firmware");
        }
    }
    
    /**
     * Prints the configuration label, using the report command on Link-OS 2.5 or higher
     * and ZPL tools otherwise.
     */
    private void printConfigLabel() throws ConnectionException {
        if(isLinkOs2_5_OrHigher()){
            if (isPrintingChannelInLineMode()) {
                // In line print mode the setvar text is written without waiting for a reply. The
                // JSON form below waits for a valid JSON response.
                String cmd = "! U1 setvar \"device.print_out_report\" \"settings\"\r\n";
                connection.write(cmd.getBytes());
            } else {
                PrinterCommandImpl cmd = new PrinterCommandImpl("{}{\"device.print_out_report\":\"settings\"}");
                cmd.sendAndWaitForValidJsonResponse(connection);
            }
        } else {
            // Before Link-OS 2.5, ZPL tools are used whatever the printer language.
            new ToolsUtilZpl(connection).printConfigurationLabel();
        }
    }

    /**
     * Executes the Command.
     * 
     * @return <code>Void</code>.
     * @throws ConnectionException Thrown if connection fails.
     */
    @Override
    public Void execute() throws ConnectionException{
        // The channel is chosen first so the firmware and channel checks apply to the connection
        // actually used.
        selectProperChannel();
        isOkToProceed();
        printConfigLabel();
        return null;
    }
}
