/*
 * Sends byte-framed commands to a tag reader over a SerialPort and reads its framed replies. The
 * port name and baud rate are held until connect() opens the port and caches its two streams. Each
 * command method builds a frame, fills its last byte with a checksum and hands it to write. Apart
 * from reset, command methods only send, and the caller collects the reply with readResponse,
 * which polls for a three-byte header and then reads the body that the header announces. In every
 * frame sent or received, the third byte counts the bytes that follow it.
 */
package com.jalvatra.reader.ci303;

import com.jalvatra.reader.ci303.util.CloseUtils;
import com.jalvatra.reader.ci303.util.SleepUtils;
import com.jalvatra.serialport.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CI303Reader {

    /**
     * Port name used by the no-argument connect; only the constructor and reconfigure change it.
     */
    private String mPort;
    /**
     * Baud rate passed to SerialPort.open on every connect, whichever port is used.
     */
    private int mBaudrate;
    private SerialPort mSerialPort;
    /**
     * Both streams are set by connect and are null before it, so a command sent earlier ends in a
     * NullPointerException inside write.
     */
    private OutputStream mOutputStream;
    private InputStream mInputStream;

    /**
     * Leaves every field unset, so isConnection returns false and connect fails with a
     * NullPointerException.
     */
    protected CI303Reader() {
    }

    public CI303Reader(@NotNull SerialPort serialPort, @NotNull String port, int baudrate) {
        this.mSerialPort = serialPort;
        mPort = port;
        mBaudrate = baudrate;
    }

    public String getPort() {
        return mPort;
    }

    public int getBaudrate() {
        return mBaudrate;
    }

    /**
     * The port itself is not touched, so the new values take effect only at the next connect().
     */
    public void reconfigure(@NotNull String port, int baudrate) {
        mPort = port;
        mBaudrate = baudrate;
    }

    public boolean isConnection() {
        return mSerialPort != null && mSerialPort.isOpen();

    }

    public void connect() throws Exception {
        connect(mPort);
    }

    /**
     * Uses the stored baud rate but does not store the given port in mPort. If open throws, the
     * cached streams stay as they were.
     */
    public void connect(@NotNull String port) throws Exception {
        mSerialPort.open(port, mBaudrate);
        mOutputStream = mSerialPort.getOutputStream();
        mInputStream = mSerialPort.getInputStream();
    }

    protected OutputStream getOutputStream() {
        return mOutputStream;
    }

    protected InputStream getInputStream() {
        return mInputStream;
    }

    /**
     * Releases in the reverse of the order connect acquires them: input stream, output stream,
     * then the port.
     */
    public void disconnect() {
        CloseUtils.close(mInputStream);
        CloseUtils.close(mOutputStream);
        CloseUtils.close(mSerialPort);
    }

    //============于读写器通信的指令  Begin ===============

    /**
     * 设置读写器使用的波特率
     *
     * @param baudRate 波特率编号
     */
    public void setDeviceRate(int baudRate) {
        // baudRate is cut to one byte. The third byte, 3, counts the command, rate and checksum
        // bytes.
        byte[] bytes = new byte[]{(byte) 0x0A, (byte) 0xFF, (byte) 0x03, (byte) 0x20, (byte) baudRate, (byte) 0x00};
        // Same checksum as verifyBytes, worked out inline.
        int cc = 0;
        int count = bytes.length;
        for (int i = 0; i < count - 1; i++) {
            cc = cc + bytes[i];
        }
        bytes[count - 1] = (byte) (0xFF & (~cc + 1));
        write(bytes);
    }

    //计算前len个值之和的补码校验值

    public int check(@NotNull int[] block, int len) {
        // Unlike verifyBytes, the result is not masked to a byte. For block {1, 2} and len 2 it
        // returns -3, whose low byte 0xFD makes the three values sum to 0 mod 256. A len above
        // block.length throws ArrayIndexOutOfBoundsException.
        int cc = 0;
        for (int i = 0; i < len; i++) {
            cc = cc + block[i];
        }
        cc = ~cc + 1;
        return cc;
    }

    /**
     * 复位读写器
     *
     * @return 响应中的状态字节，无响应时返回-1
     * @throws IOException
     */
    public int reset() throws IOException {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x02, 0x21, 0x00};
        verifyBytes(bytes);//添加验证
        write(bytes);
        // Reads its own reply, unlike the other command methods, which leave reading to the
        // caller.
        byte[] response = readResponse();
        if (response == null) {
            return -1;
        } else {
            // The first body byte after the header, returned sign-extended.
            return response[3];
        }
    }

    /**
     * 获取固件版本号
     */
    public void getFirmwareVersion() {
        // Its reply is read and parsed by CI303ReaderSupport.getFirmwareVersion.
        byte[] bytes = {0x0A, (byte) 0xFF, 0x02, 0x22, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 设置射频功率和区域
     */
    public void setRf(int byPower, int byFreqType) {
        // Each argument is cut to one byte, so 300 is sent as 44.
        byte[] bytes = {0x0A, (byte) 0xFF, 0x04, 0x25, (byte) byPower, (byte) byFreqType, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void getRf() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x02, 0x26, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 设置天线
     */
    public void setAntenna(int byAntenna) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x03, 0x27, (byte) byAntenna, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void getAntenna() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x02, 0x28, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void isoMultiTagIdentify() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x02, 0x60, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void isoReadWithID(String strUid, int address) {
        int[] uid = new int[8];
        // strUid must hold at least 16 hex characters; each pair becomes one UID byte, and a
        // shorter or non-hex string throws before anything is sent.
        uid[0] = Integer.valueOf(strUid.substring(0, 2), 16);
        uid[1] = Integer.valueOf(strUid.substring(2, 4), 16);
        uid[2] = Integer.valueOf(strUid.substring(4, 6), 16);
        uid[3] = Integer.valueOf(strUid.substring(6, 8), 16);
        uid[4] = Integer.valueOf(strUid.substring(8, 10), 16);
        uid[5] = Integer.valueOf(strUid.substring(10, 12), 16);
        uid[6] = Integer.valueOf(strUid.substring(12, 14), 16);
        uid[7] = Integer.valueOf(strUid.substring(14, 16), 16);
        // 0x0B = 11 counts the command, the 8 UID bytes, the address and the checksum.
        byte[] bytes = {0x0A, (byte) 0xFF, 0x0B, 0x63, (byte) uid[0], (byte) uid[1], (byte) uid[2], (byte) uid[3], (byte) uid[4], (byte) uid[5], (byte) uid[6], (byte) uid[7], (byte) address, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void isoWriteWithID(String strUid, int address, int value) {
        int[] uid = new int[8];
        // Parses strUid exactly as isoReadWithID does, with the same need for 16 hex characters.
        uid[0] = Integer.valueOf(strUid.substring(0, 2), 16);
        uid[1] = Integer.valueOf(strUid.substring(2, 4), 16);
        uid[2] = Integer.valueOf(strUid.substring(4, 6), 16);
        uid[3] = Integer.valueOf(strUid.substring(6, 8), 16);
        uid[4] = Integer.valueOf(strUid.substring(8, 10), 16);
        uid[5] = Integer.valueOf(strUid.substring(10, 12), 16);
        uid[6] = Integer.valueOf(strUid.substring(12, 14), 16);
        uid[7] = Integer.valueOf(strUid.substring(14, 16), 16);
        // 0x0C is one more than the read frame's count, for the added value byte.
        byte[] bytes = {0x0A, (byte) 0xFF, 0x0C, 0x64, (byte) uid[0], (byte) uid[1], (byte) uid[2], (byte) uid[3], (byte) uid[4], (byte) uid[5], (byte) uid[6], (byte) uid[7], (byte) address, (byte) value, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void isoBlockWrite(int address, int value) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x04, 0x67, (byte) address, (byte) value, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * Same frame as isoBlockWrite apart from command byte 0x62.
     */
    public void isoWrite(int address, int value) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x04, 0x62, (byte) address, (byte) value, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 锁住标签
     *
     * @param address 为某个block的address
     */
    public void isoLockTag(int address) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x03, 0x65, (byte) address, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void isoQueryLock(int address) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x03, 0x66, (byte) address, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void isoSingleTagRead(int address) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x03, 0x68, (byte) address, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 盘存
     */
    public void gen2MultiTagIdentify() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x02, (byte) 0x80, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * Function : Write new EPC number to the specified tag.
     * 向指定的标签写指定的新EPC
     *
     * @param uid : the tag identifier .
     */
    public void gen2WriteEPC(int uid, int address) {
        // Only the low 8 bits of uid and of address reach the reader.
        byte[] bytes = {0x0A, (byte) 0xFF, 0x04, (byte) 0x81, (byte) uid, (byte) address, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 锁标签
     *
     * @param address 为某个block的address
     */
    public void gen2LockTag(int address) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x03, (byte) 0x82, (byte) address, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 销毁标签
     *
     * @param password 销毁密码
     */
    public void gen2KillTag(int password) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x03, (byte) 0x83, (byte) password, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 设置EPC长度
     *
     * @param size EPC长度
     */
    public void gen2InitEPCSize(int size) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x03, (byte) 0x84, (byte) size, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 标签读取功能
     */
    public void gen2ReadBlock(MemBank memBank, int address, int wordCount) {
        // memBank goes out as its value() code, so EPC is sent as 1; address and wordCount are one
        // byte each.
        byte[] bytes = {0x0A, (byte) 0xFF, 0x05, (byte) 0x85, (byte) memBank.value(), (byte) address, (byte) wordCount, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * 标签块写入
     */
    public void gen2BlockWrite(MemBank memBank, int address, int wordCount1, int wordCount2) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x06, (byte) 0x86, (byte) memBank.value(), (byte) address, (byte) wordCount1, (byte) wordCount2, 0x00};
        // Checksum computed inline, the same way as verifyBytes.
        int cc = 0;
        int count = bytes.length;
        for (int i = 0; i < count - 1; i++) {
            cc = cc + bytes[i];
        }
        bytes[count - 1] = (byte) (0xFF & (~cc + 1));
        write(bytes);
    }

    /**
     * getTagData reads and discards this command's reply before each identify.
     */
    public void clearIDBuffer() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x02, 0x44, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    /**
     * count is the number of IDs requested; getTagData takes it from the identify reply.
     */
    public void getIDAndDelete(int count) {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x03, 0x40, (byte) count, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    public void queryIDCount() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x02, 0x43, 0x00};
        verifyBytes(bytes);
        write(bytes);
    }

    //============于读写器通信的指令  End ===============


    @Nullable
    public byte[] readResponse() throws IOException {

        int available;
        int resultBytesLength;
        byte[] header = new byte[3];//头部信息三个byte

        // Polls every 10 ms until three bytes are waiting. The sleep runs before the test, so even
        // a ready header costs one pause. When polls reaches 51, about 510 ms have passed with no
        // header, and the result is null.
        int polls = 0;
        do {
            available = getInputStream().available();
            //可用的bytes>=3的时候才进入后面的步骤
            if (polls > 50) {
                return null;
            }
            polls++;
            SleepUtils.sleep(10);
        } while (available < 3);

        // read may deliver fewer bytes than asked; a short header is treated as no reply.
        resultBytesLength = getInputStream().read(header);
        if (resultBytesLength < 3) {
            return null;
        }
        // Signed byte: a count of 0x80 or more reads as negative, so the wait below ends at once
        // and the check after it returns null.
        int length = header[2];

        polls = 0;
        // Waits for the announced length as for the header: after about 500 ms a short frame
        // gives null.
        while (getInputStream().available() < length) {
            if (polls > 50) {
                return null;
            }
            polls++;
            SleepUtils.sleep(10);
        }

        if (length < 0) {
            return null;
        }

        byte[] body = new byte[length];
        getInputStream().read(body);

        // Joins header and body so indexes match the wire frame: [2] is the body length and [3]
        // the first body byte.
        byte[] returnBytes = new byte[3 + body.length];
        System.arraycopy(header, 0, returnBytes, 0, 3);
        System.arraycopy(body, 0, returnBytes, 3, body.length);

        return returnBytes;
    }

    /**
     * Synchronized on this reader, so frames from different threads are not interleaved. An
     * IOException is only printed, so command methods return normally even when nothing was sent.
     */
    private synchronized void write(@NotNull byte[] byteData) {
        try {
            getOutputStream().write(byteData);
            getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成验证码
     */
    private void verifyBytes(@NotNull byte[] bytes) {
        // Sums every byte but the last as signed values and stores the low 8 bits of the negated
        // sum there, so the whole frame adds to 0 mod 256. For reset, 0x0A, 0xFF, 0x02 and 0x21
        // sum to 44 as signed bytes, and 0xFF & -44 = 0xD4; unsigned, 10 + 255 + 2 + 33 + 212 =
        // 512.
        int cc = 0;
        int count = bytes.length;
        //计算验证和
        for (int i = 0; i < count - 1; i++) {
            cc = cc + bytes[i];
        }
        bytes[count - 1] = (byte) (0xFF & (~cc + 1));
    }
}
