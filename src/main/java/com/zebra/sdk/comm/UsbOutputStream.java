package com.zebra.sdk.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * OutputStream class to send over USB via USB OutputStream
 */
class UsbOutputStream extends OutputStream{
	private UsbEndpoint outEndpoint;
	private UsbDeviceConnection connection;
	
	/**
	 * Creates a new OutputStream connection using USB
	 * @param connection UsbDeviceConnection object
	 * @param outEndpoint Output UsbEndpoint object
	 */
	public UsbOutputStream(UsbDeviceConnection connection, UsbEndpoint outEndpoint) {
		this.connection = connection;
		this.outEndpoint = outEndpoint;
	}

	@Override
	public void close() { }

	@Override
	public void flush() { }

	/**
	 * Each write is one bulk transfer with a 500 ms timeout and no buffering, so flush and close
	 * have nothing to do. A transfer that fails, times out or sends fewer bytes throws.
	 */
	@Override
	public void write(int b) throws IOException {
		this.write(new byte[] {(byte)b});
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
		if (connection.bulkTransfer(outEndpoint, buffer, buffer.length, 500) != buffer.length) {
			throw new IOException("Failed to write to USB device");
		}
	}
	
	/**
	 * Copies the slice so the transfer starts at index 0, e.g. offset 4 and count 10 send bytes 4
	 * to 13.
	 */
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		this.write(Arrays.copyOfRange(buffer, offset, count + offset));
	}

}
