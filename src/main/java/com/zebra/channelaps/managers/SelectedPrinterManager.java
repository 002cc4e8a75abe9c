package com.zebra.channelaps.managers;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.channelaps.ChannelApplication;
import com.zebra.channelaps.utils.Constants;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterNetwork;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;

/**
 * SelectedPrinterManager
 * This class will be used to manage the selected printer.
 */
public class SelectedPrinterManager {

    // Private Members
    private static SelectedPrinterManager mSelectedPrinterManager;

    // The selected printer
    private DiscoveredPrinter mSelectedPrinter;
    // The Connection attached to the printer.
    private Connection mConnection;

    /**
     * The instance is created lazily on first call; the null check is not synchronized.
     */
    public static SelectedPrinterManager getInstance() {
        if (mSelectedPrinterManager == null) {
            mSelectedPrinterManager = new SelectedPrinterManager();
        }
        return mSelectedPrinterManager;
    }

    /**
     * Singleton; use getInstance()
     */
    private SelectedPrinterManager() {
    }

    /**
     * Cleans the currently selected printer.
     */
    public void clearSelectedPrinter() {
        // This only drops the references. An open connection is not closed here.
        mSelectedPrinter = null;
        mConnection = null;
    }


    /**
     * Retrieve the selected printer object
     *
     * @return the selected printer.
     */
    public DiscoveredPrinter getSelectedPrinter() {
        return mSelectedPrinter;
    }

    /**
     * Retrieve the selected printer connection object
     *
     * @return the selected printer connection.
     */
    public Connection getSelectedPrinterConnection() {
        return mConnection;
    }

    /**
     * Checks if the connection on the printer is open or not.
     *
     * @return true if the connection is open false otherwise.
     */
    public boolean isConnected() {
        // With nothing selected, after clearSelectedPrinter or after an unrecognised
        // connectionType, there is no connection and the answer is false.
        return mConnection != null && mConnection.isConnected();
    }

    /**
     * Selects a printer and creates its connection.
     *
     * @param connectionType the type of connection (usb, network or bluetooth)
     * @param address        the printer address (device name, ip[:port] or MAC address)
     * @param name           the friendly name, used for bluetooth printers
     */
    public void setSelectedPrinter(String connectionType, String address, String name) {
        // Any previous selection is always dropped first, so an unknown connectionType leaves no
        // printer selected.
        if (mSelectedPrinter != null) {
            clearSelectedPrinter();
        }

        switch (connectionType) {
            case "network":
                // Check if the address contains the port number.
                if (address.contains(":")) {
                    String[] parts = address.split(":", 2);

                    String printerIpAddress = parts[0];
                    int printerPort = Integer.parseInt(parts[1]);
                    int webSocketPort = Integer.parseInt(Constants.JSON_PORT_NUMBER);
                    mSelectedPrinter = new DiscoveredPrinterNetwork(printerIpAddress, printerPort);
                    mConnection = new MultichannelTcpConnection(printerIpAddress, printerPort, webSocketPort);

                } else {
                    // This is the port used when the address has no ":port" suffix; the second
                    // channel uses the same port as in the branch above.
                    int printerPort = Integer.parseInt(Constants.PORT_NUMBER);
                    int webSocketPort = Integer.parseInt(Constants.JSON_PORT_NUMBER);

                    mSelectedPrinter = new DiscoveredPrinterNetwork(address, printerPort);
                    mConnection = new MultichannelTcpConnection(address, printerPort, webSocketPort);
                }
                break;
            case "bluetooth":
                mSelectedPrinter = new DiscoveredPrinterBluetooth(address, name);
                mConnection = new BluetoothConnectionInsecure(address);
                break;
            case "usb":
                // The address is the key into UsbManager's device map, which is keyed by device
                // name. An unknown name gives a null usbDevice.
                UsbManager usbManager = (UsbManager) ChannelApplication.getAppContext().getSystemService(Context.USB_SERVICE);
                UsbDevice usbDevice = usbManager.getDeviceList().get(address);
                mSelectedPrinter = new DiscoveredPrinterUsb(address, usbManager, usbDevice);
                // The connection comes from the USB printer object rather than being built here.
                mConnection = mSelectedPrinter.getConnection();
                break;
            default:
                break;
        }
    }
}
