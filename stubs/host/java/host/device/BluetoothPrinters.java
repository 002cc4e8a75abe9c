/*
 * Device bridges (not rebuilt): Bluetooth printers under Robolectric, for the tests and the start. A
 * printer added here is a remote device the radio knows: its name, the class of device of a printer
 * (imaging, printer), bonded or not, and the printer stand-in behind it (none: it is switched off or
 * out of range). It offers two RFCOMM services, the printing channel (Serial Port Profile) and the
 * status channel (the second service the SDK opens); every socket gets a session of its own on the
 * stand-in's engine (PrinterStandIn.serve). A secure socket connects only to a bonded printer, an
 * insecure one to any printer in range; anything else fails as Android fails a connect. A classic scan
 * (startDiscovery) reports each printer in range (ACTION_FOUND), then ends (ACTION_DISCOVERY_FINISHED).
 * The shadows below carry it: name them in @Config(shadows = ...), and turn the radio on
 * (ShadowBluetoothAdapter.setEnabled).
 */
package host.device;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import host.printer.PrinterStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothPrinters {
    /** The printing channel: the Serial Port Profile. */
    private static final UUID PRINTING_CHANNEL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The status channel: the service the SDK opens for it. */
    private static final UUID STATUS_CHANNEL = UUID.fromString("994bbd94-3f16-426c-8465-c7d3e3793cd2");
    /** Major class imaging, minor class printer. */
    private static final int PRINTER_CLASS = BluetoothClass.Device.Major.IMAGING | 0x80;

    private static final Map<String, PrinterStandIn> IN_RANGE = new ConcurrentHashMap<>();
    /** The device the printers belong to: each test has a new Application, and starts with none. */
    private static Application owner;

    private BluetoothPrinters() {
    }

    /**
     * Makes a printer known to the radio.
     *
     * @param mac its address, "AC:3F:A4:01:02:03" (upper case, as Android wants it)
     * @param printer the stand-in behind it, or null for a printer switched off
     * @return the device, as the adapter hands it out
     */
    public static BluetoothDevice add(String mac, String name, PrinterStandIn printer, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBluetoothClass(new BluetoothClass(PRINTER_CLASS));
        shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
        bondedDevices.remove(device);
        if (bonded) {
            bondedDevices.add(device);
        }
        shadowOf(adapter).setBondedDevices(bondedDevices);
        if (printer != null) {
            inRange().put(mac, printer);
        } else {
            inRange().remove(mac);
        }
        return device;
    }

    private static synchronized Map<String, PrinterStandIn> inRange() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            IN_RANGE.clear();
        }
        return IN_RANGE;
    }

    /** The radio: a classic scan reports the printers in range, then ends. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            if (started) {
                new Handler(Looper.getMainLooper()).post(this::scan);
            }
            return started;
        }

        private void scan() {
            Context context = RuntimeEnvironment.getApplication();
            if (isDiscovering()) {
                for (String mac : List.copyOf(inRange().keySet())) {
                    BluetoothDevice device = getRemoteDevice(mac);
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                            .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass()));
                }
                cancelDiscovery();
            }
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    /** Remote devices: a new secure socket for every call (Robolectric's own shadow shares one). */
    @Implements(BluetoothDevice.class)
    public static class ShadowDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("Bluetooth is not enabled");
            }
            return ReflectionHelpers.callConstructor(BluetoothSocket.class, from(int.class, BluetoothSocket.TYPE_RFCOMM),
                    from(boolean.class, true), from(boolean.class, true), from(BluetoothDevice.class, device),
                    from(int.class, -1), from(ParcelUuid.class, new ParcelUuid(uuid)));
        }
    }

    /** RFCOMM sockets, bridged to the stand-in of the device's address. */
    @Implements(BluetoothSocket.class)
    public static class ShadowSocket {
        @RealObject
        private BluetoothSocket socket;
        private volatile PrinterLink link;
        private volatile boolean closed;

        @Implementation
        protected void connect() throws IOException {
            String mac = socket.getRemoteDevice().getAddress();
            PrinterStandIn printer = inRange().get(mac);
            UUID service = ReflectionHelpers.<ParcelUuid>getField(socket, "mUuid").getUuid();
            boolean secure = ReflectionHelpers.<Boolean>getField(socket, "mAuth");
            boolean bonded = socket.getRemoteDevice().getBondState() == BluetoothDevice.BOND_BONDED;
            if (closed) {
                throw new IOException("socket closed");
            }
            if (printer == null || (secure && !bonded) || !(service.equals(PRINTING_CHANNEL) || service.equals(STATUS_CHANNEL))) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            link = new PrinterLink(printer, "bluetooth " + mac);
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return connected().toApp.in;
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return connected().toPrinter.out;
        }

        @Implementation
        protected boolean isConnected() {
            return link != null && !closed;
        }

        @Implementation
        protected void close() {
            closed = true;
            if (link != null) {
                link.close();
            }
        }

        private PrinterLink connected() throws IOException {
            if (!isConnected()) {
                throw new IOException("socket not connected");
            }
            return link;
        }
    }
}
