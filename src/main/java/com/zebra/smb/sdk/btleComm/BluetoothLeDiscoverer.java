/*
 * Scans for Bluetooth LE devices whose advertisement lists one particular 128-bit service UUID,
 * and reports each match once per scan to a DiscoveryHandler as a DiscoveredPrinterBluetoothLe.
 * findPrinters checks the radio, stops any earlier scan and timeout, then builds an instance whose
 * doBluetoothLeDisco starts the scan and posts a timeout. The scan callback, the timeout handler
 * and the discovery handler are static, so only the most recent scan is tracked and a new call
 * replaces the old one. Either the timeout or cancelBluetoothDiscovery stops the scan and calls
 * discoveryFinished, and parseUuids reads the raw advertisement bytes for the UUID check.
 */
package com.zebra.smb.sdk.btleComm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.smb.sdk.ConnectionException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothLeDiscoverer {

    /**
     * 30000 ms, so a scan runs for 30 seconds unless setDiscoveryTimeoutInterval is called first.
     */
    private static long DEFAULT_DISCOVERY_TIMEOUT_INTERVAL = 30000L;

    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private static Handler discoTimeoutHandler;
    /**
     * Read only when the timeout is posted, so a new value applies to the next scan, not to one
     * already running.
     */
    private static long discoveryTimeoutInterval = DEFAULT_DISCOVERY_TIMEOUT_INTERVAL;
    /**
     * Keyed by MAC address and held per instance; each findPrinters call builds a new instance, so
     * duplicates are suppressed only within one scan.
     */
    private Map<String, BluetoothDevice> foundDevices = new HashMap<>();

    /**
     * A 16-bit UUID parsed from an advertisement is widened onto this same base, so the advertised
     * bytes 0x66 0xFD read little-endian as 0xfd66, format to
     * "0000fd66-c570-11e3-9507-0002a5d5c51b" and equal this value.
     */
    private final UUID bleZebraPrinterUUID = UUID.fromString("0000fd66-c570-11e3-9507-0002a5d5c51b");
    private static ScanCallback leScanCallback;
    private static DiscoveryHandler mDiscoveryHandler;

    /**
     * Private so instances come only from findPrinters; the handler goes into a static field,
     * replacing the one from any earlier scan.
     */
    private BluetoothLeDiscoverer(Context context, DiscoveryHandler discoveryHandler) {
        mContext = context;
        mDiscoveryHandler = discoveryHandler;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Stops whatever scan the static callback belongs to, drops the pending timeout and reports
     * discoveryFinished, even when no scan was running but a handler was set.
     */
    public static void cancelBluetoothDiscovery() {
        BluetoothAdapter btAdapter =  BluetoothAdapter.getDefaultAdapter();
        if( btAdapter != null){
            BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
            if (btScanner != null){
                btScanner.stopScan(leScanCallback);
            }
            // Cleared only when an adapter exists, so a later findPrinters does not try to stop
            // this callback again.
            leScanCallback = null;
        }

        if (discoTimeoutHandler != null) {
            discoTimeoutHandler.removeCallbacksAndMessages(null);
            discoTimeoutHandler = null;
        }

        if (mDiscoveryHandler != null) {
            mDiscoveryHandler.discoveryFinished();
        }
    }

    private void doBluetoothLeDisco() {

        if (mBluetoothAdapter != null){

            // Called for every advertisement seen; devices that do not match are never stored, so
            // they are parsed again each time they advertise.
            leScanCallback = new ScanCallback(){
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice btDevice = result.getDevice();

                    //Do not re-record device if it has been found before
                     if ( foundDevices.containsKey(btDevice.getAddress()) ){
                        return;
                    }

                    // The whole raw record is checked for the UUID before the Wi-Fi service data
                    // is read.
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord != null && scanRecord.getBytes() != null){
                        if(hasAllowedUuid(scanRecord.getBytes())){
                            // Stays -1 when the service data is missing or shorter than two bytes,
                            // and is passed on to the printer as is.
                            byte wifiState = -1;
                            // The service data is looked up under the 16-bit UUID 0xfd66 on the
                            // standard Bluetooth base UUID, and its second byte holds the state.
                            byte[] wifiStateBuf = scanRecord.getServiceData(ParcelUuid.fromString("0000fd66-0000-1000-8000-00805f9b34fb"));
                            if(wifiStateBuf!=null){
                                if(wifiStateBuf.length >= 2){
                                    wifiState = wifiStateBuf[1];
                                    String wifiStateMsg = "";
                                    // The text is used only for the log line; the printer gets the
                                    // raw byte.
                                    switch (wifiState){
                                        case 0:
                                            wifiStateMsg = "Wi-Fi not configured";
                                            break;
                                        case 1:
                                            wifiStateMsg = "One or more Wi-Fi networks configured, not connected or no IP address";
                                            break;
                                        case 2:
                                            wifiStateMsg = "Connected to a Wi-Fi network with an IP assigned; not yet connected to cloud";
                                            break;
                                        case 3:
                                            wifiStateMsg = "Connected to a Wi-Fi network and the cloud.";
                                            break;
                                        default:
                                            wifiStateMsg = "Unknown";
                                    }
                                    Log.i("BluetoothLeDiscoverer", btDevice.getAddress()+" Wifi State: " + wifiStateMsg);
                                }
                            }

                            DiscoveredPrinterBluetoothLe printer = new DiscoveredPrinterBluetoothLe(btDevice.getAddress(), btDevice.getName(), wifiState, mContext);
                            mDiscoveryHandler.foundPrinter(printer);
                            // Recorded after the handler is told, so the next advertisement from
                            // the same address returns early.
                            foundDevices.put(btDevice.getAddress(), btDevice);
                        }
                    }
                }
            };

            // Bound to the main looper, so the timeout and its discoveryFinished call run on the
            // main thread.
            discoTimeoutHandler = new Handler(Looper.getMainLooper());
            discoTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopBluetoothLeDiscovery();
                }
            }, discoveryTimeoutInterval);

            BluetoothAdapter btAdapter =  BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();

            // The timeout is posted before the scan starts, so every started scan has a pending
            // stop.
            btScanner.startScan(leScanCallback);
        }
    }

    public static void findPrinters(Context applicationContext, DiscoveryHandler discoveryHandler) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        PackageManager packageManager = applicationContext.getPackageManager();
        // Checked in this order, and each failure reports one discoveryError and starts no scan.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            discoveryHandler.discoveryError("No bluetooth low energy radio found");
        } else if (bluetoothAdapter == null) {
            discoveryHandler.discoveryError("No bluetooth radio found");
        } else if (!bluetoothAdapter.isEnabled()) {
            discoveryHandler.discoveryError("Bluetooth radio is currently disabled");
        } else {
            // An ongoing classic discovery is cancelled, and any pending timeout is dropped and an
            // earlier LE scan stopped, before the new scan starts.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            if (discoTimeoutHandler != null) {
                discoTimeoutHandler.removeCallbacksAndMessages(null);
                discoTimeoutHandler = null;
            }
            if (leScanCallback != null) {
                // The old callback is stopped here and then replaced by the new scan's callback in
                // doBluetoothLeDisco.
                bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
            }

            // The application context is kept so that each reported printer receives it.
            BluetoothLeDiscoverer bldisco = new BluetoothLeDiscoverer(applicationContext.getApplicationContext(), discoveryHandler);
            bldisco.doBluetoothLeDisco();
        }
    }

    private boolean hasAllowedUuid(byte[] scanRecord) {
        ArrayList<UUID> serviceUuids = parseUuids(scanRecord);
        return serviceUuids.contains(bleZebraPrinterUUID);
    }

    /**
     * Compares the given string exactly against each bonded device's address, so case must match;
     * an IllegalArgumentException is rethrown as an undeclared ConnectionException.
     */
    public static boolean isBonded(String macAddress) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> devs = adapter.getBondedDevices();
            if (devs.size() > 0) {
                Iterator<BluetoothDevice> iterator = devs.iterator();

                while(iterator.hasNext()) {
                    BluetoothDevice dev = iterator.next();
                    if (dev.getAddress().equals(macAddress)) {
                        return true;
                    }
                }
            }

            return false;
        } catch (IllegalArgumentException e) {
            throw sneakyThrow(new ConnectionException("Error reading from connection", e));
        }
    }

    /**
     * Walks the advertisement as length-type-data structures, where length counts the type byte
     * plus the data; types 2 and 3 hold 16-bit service UUIDs and types 6 and 7 hold 128-bit ones.
     */
    private static ArrayList<UUID> parseUuids(byte[] advertisedData) {
        ArrayList<UUID> uuids = new ArrayList();
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);

        // Stops at a zero length (trailing padding) or when a declared length runs past the
        // buffer, returning the UUIDs found so far.
        while(buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0) {
                break;
            }

            byte type = buffer.get();
            if (length - 1 > buffer.remaining()) {
                break;
            }
            switch(type) {
                case 2:
                case 3:
                    // Length starts at data bytes plus one, so length 5 reads two shorts (5, 3)
                    // and stops at 1.
                    for(; length >= 2; length -= 2) {
                        uuids.add(UUID.fromString(String.format("%08x-c570-11e3-9507-0002a5d5c51b", buffer.getShort())));
                    }
                    break;
                case 6:
                case 7:
                    for(; length >= 16; length -= 16) {
                        // Advertised 128-bit UUIDs are little-endian, so the first eight bytes
                        // read form the low half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
                // Skips the data bytes of any other type; position is called through Buffer so the
                // call binds to the Buffer method on every runtime.
                default:
                    ((Buffer) buffer).position(buffer.position() + length - 1);
            }
        }

        return uuids;
    }

    /**
     * No range check is made; the value is used unchanged as the postDelayed delay.
     */
    public static void setDiscoveryTimeoutInterval(long discoveryTimeoutIntervalInMS) {
        discoveryTimeoutInterval = discoveryTimeoutIntervalInMS;
    }

    /**
     * Runs from the timeout; unlike cancelBluetoothDiscovery it keeps the handler reference, which
     * findPrinters clears before the next scan.
     */
    private void stopBluetoothLeDiscovery() {
            if(mBluetoothAdapter!=null && leScanCallback!=null){
                BluetoothLeScanner btScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (btScanner != null){
                    btScanner.stopScan(leScanCallback);
                }
                leScanCallback = null;
            }
            if (discoTimeoutHandler != null) {
                discoTimeoutHandler.removeCallbacksAndMessages(null);
            }
            if (mDiscoveryHandler != null) {
                mDiscoveryHandler.discoveryFinished();
            }
    }

    // Throws a checked exception without it being declared in the caller's signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so the
        // original exception propagates unchanged; returning RuntimeException lets callers write
        // throw before the call.
        throw (T) thrown;
    }
}
