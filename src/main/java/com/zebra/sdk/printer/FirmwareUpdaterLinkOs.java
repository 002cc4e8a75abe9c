/*
 * Declares firmware updates from a file path, each taking a FirmwareUpdateHandler callback. The
 * methods come in pairs, with and without an explicit long timeout.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.discovery.DiscoveryException;

import java.io.FileNotFoundException;
import java.util.concurrent.TimeoutException;

public interface FirmwareUpdaterLinkOs {

	public void updateFirmware(String pathToFirmware, long timeout, FirmwareUpdateHandler callback) throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException;
    
	public void updateFirmware(String pathToFirmware, FirmwareUpdateHandler callback) throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException;


    /**
     * The unconditional forms take the same arguments and declare the same exceptions as
     * updateFirmware. The timeout's unit is not fixed by this interface.
     */
    public void updateFirmwareUnconditionally(String pathToFirmware, long timeout, FirmwareUpdateHandler callback) throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException;

    public void updateFirmwareUnconditionally(String pathToFirmware, FirmwareUpdateHandler callback) throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException;

  }
