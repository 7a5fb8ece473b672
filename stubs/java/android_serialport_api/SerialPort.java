// Stand-in for android_serialport_api.SerialPort (the serial-port library's native class):
// opens the device path as a plain file for reading and writing; no native code, no su, no chmod.
// Reads give up after READ_TIMEOUT_MS with 0 bytes, as a raw serial line with a read timeout does.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    static final long READ_TIMEOUT_MS = 100;
    private final RandomAccessFile port;
    private final InputStream in;
    private final FileOutputStream out;

    /**
     * Opens device for read and write. The system property "serialport.path" (e.g. a pty's slave
     * such as /dev/pts/5) replaces the device path when it is set. Baud rate and flags are
     * accepted and not applied: a pty has no line speed (put it in raw mode on the other side).
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        File path = new File(System.getProperty("serialport.path", device.getPath()));
        // Checked first: RandomAccessFile "rw" would create a missing path as a regular file.
        if (!path.exists()) {
            throw new FileNotFoundException(path + " does not exist");
        }
        port = new RandomAccessFile(path, "rw");
        in = new FilterInputStream(new FileInputStream(port.getFD())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                for (long end = System.currentTimeMillis() + READ_TIMEOUT_MS; super.available() == 0; ) {
                    if (len == 0 || System.currentTimeMillis() >= end) return 0;
                    // An interrupt ends the wait with 0 bytes and clears the interrupt flag. A
                    // blocking FileInputStream read on the device ignores interrupts.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                return super.read(b, off, Math.min(len, super.available()));
            }
        };
        out = new FileOutputStream(port.getFD());
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** Closes the device; errors are ignored, as callers expect no checked exception. */
    public void close() {
        try {
            port.close();
        } catch (IOException e) {
            // already closed or gone
        }
    }
}
