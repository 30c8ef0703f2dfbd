/*
 * Stand-in for android_serialport_api.SerialPort, whose published builds are Android archives with a
 * native part that can't load on this JVM: it sets the line raw at the given speed with stty and
 * opens the device file. Only the members that CI303Reader_AndroidSerialPortImpl calls.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

    private final RandomAccessFile mFile;
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    /**
     * flags is ignored in this stub; the real class passes it to the device's native open.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo", String.valueOf(baudrate))
                .redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("stty failed on " + device);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        mFile = new RandomAccessFile(device, "rw");
        mFileInputStream = new FileInputStream(mFile.getFD());
        mFileOutputStream = new FileOutputStream(mFile.getFD());
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException e) {
        }
    }
}
