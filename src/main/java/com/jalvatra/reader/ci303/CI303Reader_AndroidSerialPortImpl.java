/*
 * Opens a serial device file at 9600 baud and hands its input and output streams to the
 * CI303Reader base class through the two protected getters. Whether a port object is held decides
 * isConnection. disconnect closes both streams and the port, then drops the port. The device paths
 * the system reports can also be listed as choices for connect.
 */
package com.jalvatra.reader.ci303;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import com.jalvatra.reader.ci303.util.CloseUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

/**
 * CI303读卡器Android App实现，使用Android原生控制串口<br>
 * 串口控制类：android_serialport_api.SerialPort
 */
public class CI303Reader_AndroidSerialPortImpl extends CI303Reader {

    private SerialPort mSerialPort;
    private OutputStream mOutput;
    private InputStream mInput;

    @Override
    public boolean isConnection() {
        // Becomes false after disconnect, because disconnect sets the port to null.
        return mSerialPort != null;
    }

    @Override
    public void connect(@NotNull String port) throws Exception {
        // 波特率9600，标志位0
        mSerialPort = new SerialPort(new File(port), 9600, 0);
        // Both streams come from the port just opened, so the base class reads and writes the same
        // device.
        mOutput = mSerialPort.getOutputStream();
        mInput = mSerialPort.getInputStream();
    }

    @Override
    protected OutputStream getOutputStream() {
        return mOutput;
    }

    @Override
    protected InputStream getInputStream() {
        return mInput;
    }

    @Override
    public void disconnect() {
        CloseUtils.close(mInput);
        CloseUtils.close(mOutput);
        // The null check lets disconnect run before any connect, or run twice.
        if (null != mSerialPort) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * @return 返回系统所有的串口信息
     */
    public Vector<String> getAllSerialPorts() {
        String[] all = new SerialPortFinder().getAllDevicesPath();
        // The Vector is sized to the number of device paths, so an empty path array gives an empty
        // Vector.
        Vector<String> vector = new Vector<>(all.length);
        vector.addAll(Arrays.asList(all));
        return vector;
    }
}
