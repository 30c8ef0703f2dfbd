/*
 * Stand-in for the serial-port type of the reader's maker, which is not available here: only the
 * members that CI303Reader calls. The caller hands an implementation to CI303Reader's constructor.
 */
package com.jalvatra.serialport;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public interface SerialPort extends Closeable {

    void open(String port, int baudrate) throws SerialPortException;

    boolean isOpen();

    OutputStream getOutputStream();

    InputStream getInputStream();
}
