package com.zebra.sdk.comm.internal;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class ZebraBluetoothSocket implements ZebraSocket {
    /**
     * Milliseconds that connect() may block before the socket is closed and the device unpaired
     * (35 s).
     */
    private final int MAX_TIMEOUT = 35000;

    private  BluetoothSocket bSocket;
    public ZebraBluetoothSocket(BluetoothSocket bSocket) {
        this.bSocket = bSocket;
    }

    public InputStream getInputStream() throws IOException {
        return bSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return bSocket.getOutputStream();
    }

    public void close() throws IOException {
        bSocket.close();
    }

    public void connect() throws IOException{
        /* The connect call is a blocking call with no timeout - it will wait indefinitely if there's no response.
            If the call does not return within MAX_TIMEOUT ms, the socket is closed and the device unpaired.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothDevice device = bSocket.getRemoteDevice();
                    // Closing the socket from another thread is what makes a still-blocked
                    // connect() return with an IOException.
                    close();
                    unpairDevice(device);
                } catch (IOException e) {
                    System.out.println("Exception Thrown during runnable: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        // The watchdog runs on the main looper, so connect() must be called off the main thread.
        // Otherwise the runnable cannot run until connect() has already returned.
        Handler handler = new Handler(Looper.getMainLooper());
        //If the device fails to complete the connection within a reasonable time we will try to disconnect the device.
        handler.postDelayed(runnable,MAX_TIMEOUT);
        try {
            bSocket.connect();
        } finally{
            // This runs on success and failure alike, cancelling the watchdog if it has not fired
            // yet.
            handler.removeCallbacks(runnable);
        }

    }

    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is looked up and invoked by reflection. Any failure is only printed, so
            // the timeout path does not throw from here.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setReadTimeout(int milliseconds) {
        return;
    }

}
