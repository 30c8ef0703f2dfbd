/*
 * Stand-in for the exception of the reader maker's serial-port type: a port that can't be opened.
 */
package com.jalvatra.serialport;

public class SerialPortException extends Exception {

    public SerialPortException(String message) {
        super(message);
    }
}
