package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.SGD;

/**
 * Tools for CPCL (and line print) printers. The ZPL tool commands do not apply, so the printer
 * settings are used instead: {@code zpl.calibrate} (do), {@code device.print_out_report}
 * "settings", {@code device.reset} and {@code device.restore_defaults} "all" (setvar). Raw
 * commands are sent as for ZPL.
 */
public class ToolsUtilCpcl extends ToolsUtilZpl {

    public ToolsUtilCpcl(Connection connection) {
        super(connection);
    }

    @Override
    public void calibrate() throws ConnectionException {
        SGD.DO("zpl.calibrate", "", connection);
    }

    @Override
    public void printConfigurationLabel() throws ConnectionException {
        SGD.SET("device.print_out_report", "settings", connection);
    }

    @Override
    public void reset() throws ConnectionException {
        SGD.SET("device.reset", "", connection);
    }

    @Override
    public void restoreDefaults() throws ConnectionException {
        SGD.SET("device.restore_defaults", "all", connection);
    }
}
