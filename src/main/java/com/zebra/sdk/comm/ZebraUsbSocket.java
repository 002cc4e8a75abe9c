package com.zebra.sdk.comm;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.internal.ZebraSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Zebra's USB socket implementation
 */
class ZebraUsbSocket implements ZebraSocket{

	private UsbDeviceConnection connection;
	private UsbManager usbManager;
	private UsbInterface usbInterface;

	private UsbEndpoint outEndpoint;
	private UsbEndpoint inEndpoint;
	
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private UsbDevice device;
	
	/**
	 * Creates a new ZebraUsbSocket object with a pre-existing
	 * UsbManager and UsbDevice object.
	 * @param usbManager - a UsbManager object for the socket to use
	 * @param device - a UsbDevice object for the socket to use
	 */
	public ZebraUsbSocket(UsbManager usbManager, UsbDevice device){
		this.device = device;
		this.usbManager = usbManager;
	}
	
	@Override
	public void close() {
		connection.releaseInterface(usbInterface);
		connection.close();
	}

	@Override
	public void connect() throws IOException {
		// Use the first interface of the device.
		this.usbInterface = device.getInterface(0);
		// If several bulk endpoints share a direction, the last one listed is kept; a direction
		// with none stays null.
		for (int i=0; i<usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT &&
					endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				outEndpoint = endpoint;
			} else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN &&
					endpoint.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK) {
				inEndpoint = endpoint;
			}
		}
		
		connection = usbManager.openDevice(this.device);
		if(connection == null) {
			throw new IOException("Unable to open USB device " + device.getDeviceName());
		}
		// Passing true forces the claim by detaching any kernel driver bound to the interface.
		if(!connection.claimInterface(usbInterface, true)) {
			connection.close();
			throw new IOException("Failed to claim USB interface");
		}
		
		outputStream = new UsbOutputStream(connection, outEndpoint);
		inputStream = new UsbInputStream(connection, inEndpoint);
		
	}

	/**
	 * Returns the ID of the Device in question
	 * @return The Device ID
	 * @throws ConnectionException
	 */
	protected String getDeviceIdString() throws ConnectionException {
		//This control message will return the Device ID of this Printer
		byte[] buffer = new byte[256];
		// The reply has a two-byte prefix before the ID text; length counts those bytes, so a 50-byte
		// reply yields 48 characters.
		int length = connection.controlTransfer(0xA1, 0, 0, 0, buffer, 256, 2000);
		if (length <= 0){
			throw new ConnectionException("Unable to retrieve Device ID");
		}else{
			return new String(buffer, 2, length-2);
		}
	}
	
	/**
	 * Returns null until connect has run.
	 */
	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}
	
	/**
	 * Requires connect first; before it the stream is null.
	 */
	@Override
	public void setReadTimeout(int timeout) {
		((UsbInputStream) inputStream).setReadTimeout(timeout);
	}

}
