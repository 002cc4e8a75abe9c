package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.FileUtil;

/**
 * A printer on an open connection: files, stored formats, graphics and tools, plus its status and
 * control language.
 */
public interface ZebraPrinter extends FileUtil, FormatUtil, GraphicsUtil, ToolsUtil {

    /**
     * Asks the printer for its current status.
     *
     * @return the status
     * @throws ConnectionException if the printer cannot be reached
     */
    PrinterStatus getCurrentStatus() throws ConnectionException;

    /**
     * @return the control language of the printer
     */
    PrinterLanguage getPrinterControlLanguage();

    Connection getConnection();

    /**
     * Changes the connection used to talk to the printer.
     */
    void setConnection(Connection connection);
}
