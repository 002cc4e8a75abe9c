package com.zebra.sdk.comm;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.internal.ConnectionI;
import com.zebra.sdk.comm.internal.UsbConnectionReestablisher;
import com.zebra.sdk.comm.internal.UsbUtils;
import com.zebra.sdk.util.internal.ReflectionUtil;
import com.zebra.sdk.util.internal.StringUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Represents a connection to a Zebra Printer over USB.</p>
 * <p>Must be performed on an Android device, as the connection is managed by the Android USB host API.</p>
 *
 */
public class UsbConnection extends ConnectionA implements ConnectionI {

	public static final int RESERVED = 0;

	private Map<String, String> connectionAttributes;

	private UsbManager manager = null;
    private UsbDevice device = null;
    private UsbPermissionRequestor requestor = null;
    private String serialNumber = "";

	/**
	 * Maximum write size in bytes (16 KiB), set before each write to a card printer.
	 */
	private static final int MAX_CARD_USB_WRITE_SIZE = 16384;

	/**
	 * Creates a connection with the default timeouts.
	 *
	 * @param manager The USB manager object.
	 * @param device The device to connect to.
	 */
	public UsbConnection(UsbManager manager, UsbDevice device) {
		this(manager, device, 5000, 500);
	}

	/**
	 * Creates a connection.
	 *
	 * @param manager The USB manager object.
	 * @param device The device to connect to.
	 * @param maxTimeoutForRead Max timeout for every read requested.
	 * @param timeToWaitForMoreData Time to wait for more data.
	 */
	public UsbConnection(UsbManager manager, UsbDevice device, int maxTimeoutForRead, int timeToWaitForMoreData) {
		// These fields must be set before loadDeviceMap(), which opens the device through
		// zebraConnector and reads its ids.
		this.manager = manager;
		this.device = device;
		zebraConnector = new UsbZebraConnectorImpl(manager, device);
		this.maxTimeoutForRead = maxTimeoutForRead;
		this.timeToWaitForMoreData = timeToWaitForMoreData;
		
		try {
			// Construction therefore performs USB I/O, opening and closing the device at least
			// once. If loading fails, connectionAttributes stays null and serialNumber stays "".
			loadDeviceMap();
		} catch (ConnectionException e) {
			// Problem loading the device map. Ignore it for now.
		}
    }

	private String getSerialNumberFromDevice() {
	  String serialNumber = "";

	  // Card printers are not queried, so the result is "" for them.
	  if(!UsbUtils.isCardPrinter(connectionAttributes)) {
        try {
          open();
          // The printer's reply, with quotes stripped, becomes the serial number; an empty reply
          // leaves "".
          write("! U1 getvar \"device.unique_id\"\r\n".getBytes());

          byte[] reply = this.read();
          String response = reply == null ? "" : new String(reply);

          if(!response.isEmpty()) {
            serialNumber = StringUtilities.stripQuotes(response);
          }
        } catch(ConnectionException ce) {
          //Nothing to do here
        } finally {
		  // The connection is closed in every case, so this must not run while a caller holds it
		  // open. A ConnectionException from close() arrives undeclared and is ignored; other
		  // exceptions are rethrown.
		  try {
            close();
          } catch(Exception ce) {
		    //a ConnectionException while closing is ignored
		    if (!(ce instanceof ConnectionException)) {
		      throw ce;
		    }
          }
        }
      }

	  return serialNumber;
    }

	private Map<String, String> loadDeviceIdMap(String devPathInSystem) throws ConnectionException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		UsbUtils.addSymbolicNameAttributesToMap(devPathInSystem, map);
        // Ids are stored as decimal strings, so a product id of 0x0100 becomes "256". The
        // LinkedHashMap keeps insertion order: symbolic-name attributes, pid, vid, then device ID
        // attributes.
        map.put("pid", Integer.toString(device.getProductId()));
        map.put("vid", Integer.toString(device.getVendorId()));
		try {
			open();
			UsbUtils.addDeviceIdAttributesToMap(map, ((ZebraUsbSocket)commLink).getDeviceIdString());

			if (UsbUtils.isZMotifPrinter(map)) {
				map.put("SERIAL_NUMBER", UsbUtils.decodeZmotifSerialNumber(map.get("SERIAL_NUMBER")));
			}
		} finally {
			// Closed even when reading the device ID fails; the exception still propagates to
			// loadDeviceMap().
			close();
		}
		return map;
	}

	private void loadDeviceMap() throws ConnectionException {
	    connectionAttributes = loadDeviceIdMap(getDeviceName());
	    loadSerialNumber();
	}

	private void loadSerialNumber() {
        // Fallback order is the device ID's SERIAL_NUMBER, then a query to the printer, then
        // MODEL. The chosen value is written back so getConnectionAttributes() reports it; it is
        // null if MODEL is absent as well.
        serialNumber = connectionAttributes.get("SERIAL_NUMBER");

        if (serialNumber == null || serialNumber.isEmpty()) {
            serialNumber = getSerialNumberFromDevice();
            if (serialNumber.isEmpty()) {
                // if for whatever reason serial number is still empty,
                // use MODEL number as serial number
                serialNumber = connectionAttributes.get("MODEL");
            }
            connectionAttributes.put("SERIAL_NUMBER", serialNumber);
        }
    }

	/**
	 * Returns the attributes of the device, for example under the keys
	 * <code>"SERIAL_NUMBER"</code>, <code>"MODEL"</code> and <code>"MFG"</code>.
	 * @return The Map of all the keys and values retrieved from the device.
	 */
	public Map<String, String> getConnectionAttributes() {
		return connectionAttributes;
	}

	/**
	 * @see com.zebra.sdk.comm.Connection#getConnectionReestablisher(long)
	 */
	@Override
	public ConnectionReestablisher getConnectionReestablisher(
			long maxWaitMilliInclusive) {
		if (UsbUtils.isCardPrinter(connectionAttributes)) {
			return ReflectionUtil.loadUsbCardConnectionReestablisher(this, maxWaitMilliInclusive);
		} else {
			return new UsbConnectionReestablisher(this, maxWaitMilliInclusive);
		}
	}

    /**
     * @see com.zebra.sdk.comm.Connection#getSimpleConnectionName()
     */
    @Override
    public String getSimpleConnectionName() {
        return getDeviceName();
    }

	/**
	 * Returns the system name of the USB device
	 * represented by this connection.
	 *
	 * @return The system name of the USB device represented by this connection.
	 */
	public String getDeviceName() {
        return device.getDeviceName();
    }

	/**
	 * Returns the USB manager for this connection.
	 *
	 * @return USB manager for this connection.
	 */
	public UsbManager getManager() {
        return manager;
    }

	/**
	 * @return The manufacturer  if it was able to be discovered.
	 * 			 Otherwise it will return an empty string.
	 *
	 * @see UsbConnection#getConnectionAttributes()
	 */
	@Override
	public String getManufacturer(){
		
		// Returns "" only when no attributes were loaded; a loaded map without "MFG" gives null.
		if(connectionAttributes != null && connectionAttributes.size() > 0){
			return connectionAttributes.get("MFG");
		}
		else{
			return "";
		}
	}

	/**
	 * Returns an Requestor object,
	 * in case if you want to request
     * for permission from the device.
	 *
	 * @return An permission requestor object if one was set,
	 * 			otherwise returns null.
	 */
	public UsbPermissionRequestor getRequestor() {
        return requestor;
    }

	/**
	 * @return the first serial number discovered.  Returns in the order of DeviceID, then a query to the device, then model.
	 */
	public String getSerialNumber() {
        return serialNumber;
    }

	/**
	 * Reads an amount of data from this connection's input stream.
	 *
	 * @param maxBytesToRead The max amount of data to read.
	 * @return The data has been read.
	 * @throws ConnectionException if error occurs during reading.
	 */
	@Override
	public byte[] read(int maxBytesToRead) throws ConnectionException {
        byte[] retVal;

        // Requests of 0 or 1 byte use the inherited read. Larger ones read once from the USB
        // socket stream and return only the bytes that came (none when nothing came), and an
        // IOException is wrapped in ConnectionException.
        if (maxBytesToRead > 1) {
            retVal = new byte[maxBytesToRead];
            try {
                int count = commLink.getInputStream().read(retVal);
                retVal = Arrays.copyOf(retVal, Math.max(count, 0));
            } catch (IOException e) {
                throw new ConnectionException(e.getLocalizedMessage(), e);
            }
        } else {
            retVal = super.read(maxBytesToRead);
        }
        return retVal;
    }

	/**
	 * Set the permission requestor object on the manager for the future attempts
     * to connect.
	 * 
	 * @param requestor An interface for requesting USB permission
	 */
	public void setRequestor(UsbPermissionRequestor requestor){
        this.requestor = requestor;
    }

	/**
	 * Returns the connection information: DeviceName.
	 */
	@Override
    public String toString() {
        return "USB:" + getDeviceName();
    }

	@Override
    public void write(byte[] bytesToWrite, int offset, int length) {
		// The write size set here stays in effect for later writes on this connection.
		if(UsbUtils.isCardPrinter(connectionAttributes)) {
			this.setMaxDataToWrite(MAX_CARD_USB_WRITE_SIZE);
		}
		super.write(bytesToWrite, offset, length);
	}

}
