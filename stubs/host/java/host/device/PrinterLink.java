/*
 * Part of the device bridges (not rebuilt; see BluetoothPrinters and UsbPrinters): one link between the
 * app and the printer stand-in, as a Bluetooth socket or a USB connection carries it. What the app
 * writes reaches the stand-in's engine (PrinterStandIn.serve, on a thread of its own) and the replies
 * come back; closing either end ends the link.
 */
package host.device;

import host.printer.PrinterStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class PrinterLink {
    /** What the app sends to the printer. */
    final Pipe toPrinter = new Pipe();
    /** What the printer sends back. */
    final Pipe toApp = new Pipe();

    PrinterLink(PrinterStandIn printer, String name) {
        Thread serving = new Thread(() -> printer.serve(toPrinter.in, toApp.out), name);
        serving.setDaemon(true);
        serving.start();
    }

    void close() {
        toPrinter.close();
        toApp.close();
    }

    /**
     * Bytes from one thread to another. Unlike java.io's piped streams it does not care which thread
     * reads or writes (the app writes from a new thread for each call), and available() counts what
     * waits to be read, as the SDK's reading loop needs.
     */
    static final class Pipe {
        private byte[] data = new byte[8192];
        private int start;
        private int end;
        private boolean closed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return take(one, 0, 1, 0) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return take(buffer, offset, length, 0);
            }

            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return end - start;
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                put(buffer, offset, length);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        synchronized void put(byte[] buffer, int offset, int length) throws IOException {
            if (closed) {
                throw new IOException("Broken pipe");
            }
            if (end + length > data.length) {
                int count = end - start;
                byte[] room = count + length > data.length ? new byte[Math.max(2 * data.length, count + length)] : data;
                System.arraycopy(data, start, room, 0, count);
                data = room;
                start = 0;
                end = count;
            }
            System.arraycopy(buffer, offset, data, end, length);
            end += length;
            notifyAll();
        }

        /**
         * Waits for data at most waitMillis (0: until data comes or the pipe closes) and takes up to
         * length bytes.
         *
         * @return the count taken, or -1 when nothing came in time or the pipe closed empty
         */
        synchronized int take(byte[] buffer, int offset, int length, long waitMillis) throws IOException {
            long until = System.currentTimeMillis() + waitMillis;
            try {
                while (start == end && !closed) {
                    long left = until - System.currentTimeMillis();
                    if (waitMillis > 0 && left <= 0) {
                        return -1;
                    }
                    wait(waitMillis > 0 ? left : 0);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            if (start == end) {
                return -1;
            }
            int count = Math.min(length, end - start);
            System.arraycopy(data, start, buffer, offset, count);
            start += count;
            return count;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
