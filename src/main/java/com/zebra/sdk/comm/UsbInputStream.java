package com.zebra.sdk.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

/**
 * UsbInputStream for reading data from the Outputstream of the associated printer.
 *  
 */
class UsbInputStream extends InputStream
{
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    /**
     * Bytes already transferred by available() but not yet returned; every read drains this queue
     * before touching USB.
     */
    private Queue<Byte> fifo;
    private int readTimeout = 500;

    /**
     * Constructor.
     *
     * @param connection USB device connection.
     * @param inEndpoint In endpoint of the USB device.
     */
    public UsbInputStream(UsbDeviceConnection connection, UsbEndpoint inEndpoint)
    {
        super();
        this.connection = connection;
        this.inEndpoint = inEndpoint;
        fifo = new LinkedList<Byte> ();
    }

    /**
     * @see java.io.InputStream#available()
     */
    @Override
    public int available()
    {
        if(fifo.size() > 0){
            return fifo.size();
        }
            
        // With nothing queued, this runs a bulk transfer of up to 4096 bytes and can block for up
        // to readTimeout (500 ms by default). A failed transfer reports 0.
        byte[] b = new byte[4096];
        int size = this.read(b);
        for(int i = 0; i < size; i++){
            fifo.add(b[i]);
        }

        return size < 0 ? 0 : size;
    }
    
    /**
     * @see java.io.InputStream#markSupported() 
     */
    @Override
    public boolean markSupported(){
        return false;
    }
    
    /**
     * @see java.io.InputStream#read() 
     */
    @Override
    public int read(){
        this.available();
        if(fifo.size() > 0){
            // Masked to 0–255 so a 0xFF byte is not confused with the -1 end-of-data result.
            return fifo.remove() & 0xFF;
        }
        return -1;
    }
    
    /**
     * @see java.io.InputStream#read(byte[]) 
     */
    @Override
    public int read(byte[] buffer){
        return this.read(buffer, 0, buffer.length);
    }
    
    /**
     * @see java.io.InputStream#read(byte[], int, int) 
     */
    @Override
    public int read(byte[] buffer, int offset, int length){
        if(fifo.size() > 0){
            // Returns only queued bytes, never mixed with a new transfer, so the count can be less
            // than length.
            if(fifo.size() < length){
                length = fifo.size();
            }
            
            for(int i = 0; i < length; i++){
                buffer[offset + i] = fifo.remove();
            }
            return length;
        }
        
        byte[] temp = new byte[length];
        int size = connection.bulkTransfer(inEndpoint, temp, length, readTimeout);
        
        if(size == -1){
            return -1;
        }
        else{
            for(int i = 0; i < size; i++){
                buffer[offset+i] = temp[i];
            }
            return size;
        }
    }

    /**
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long byteCount)
    {
        byte[] trash = new byte[(int)byteCount];
        
        // Queued bytes are skipped first, as read takes them; only with none queued does it
        // transfer, and then it waits at most 500 ms, not readTimeout.
        if(fifo.size() > 0){
            return read(trash);
        }
        int bytesRead = connection.bulkTransfer(inEndpoint, trash, (int)byteCount, 500);
        return bytesRead < 0 ? 0 : bytesRead;
    }

    /**
     * Sets the read timeout.
     * 
     * @param timeOutInMilliseconds Milliseconds.
     */
    public void setReadTimeout(int timeOutInMilliseconds) {
        readTimeout = timeOutInMilliseconds;
    }
}
