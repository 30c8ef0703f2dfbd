/*
 * Stand-in for the CI303 reader device, which is hardware and not rebuilt here. It answers the
 * library's request frames with reply frames laid out as the reader's: head 0x0B, the antenna in
 * use, a length byte L counting the bytes after it, L-1 body bytes and a checksum byte that makes
 * the frame sum to 0 mod 256. Status 0 is success. It keeps only the state that a later command
 * reads back: RF power and region, the antenna, the Gen2 tags in its field, an ID buffer and one
 * ISO 18000-6B tag. As a SerialPort it answers in-process for one port name; serve() answers over
 * any pair of streams, such as one end of a virtual serial line.
 */
package ci303device;

import com.jalvatra.serialport.SerialPort;
import com.jalvatra.serialport.SerialPortException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class CI303DeviceStandIn implements SerialPort {

    /** The UID of the one ISO 18000-6B tag in the field, as the ISO commands take it. */
    public static final String ISO_UID = "E004010012345678";

    private final String mPortName;
    private boolean mOpen;
    private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();
    private final Deque<Byte> mReplies = new ArrayDeque<>();

    private int mPower;
    private int mRegion;
    private int mAntenna = 1;
    private final List<byte[][]> mField = new ArrayList<>();
    private final List<byte[][]> mIdBuffer = new ArrayList<>();
    private final byte[] mIsoMemory = new byte[256];
    private final boolean[] mIsoLocked = new boolean[256];

    /**
     * @param portName the one port name where open succeeds
     * @param epcs     the 12-byte EPC of each Gen2 tag in the field
     */
    public CI303DeviceStandIn(String portName, byte[]... epcs) {
        mPortName = portName;
        for (byte[] epc : epcs) {
            byte[][] banks = new byte[4][16];
            System.arraycopy(epc, 0, banks[1], 4, 12);
            mField.add(banks);
        }
    }

    @Override
    public void open(String port, int baudrate) throws SerialPortException {
        if (!mPortName.equals(port)) {
            throw new SerialPortException("no device at " + port);
        }
        mOpen = true;
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public void close() {
        mOpen = false;
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                mRequest.write(b);
                byte[] frame = mRequest.toByteArray();
                if (frame.length >= 3 && frame.length == 3 + (frame[2] & 0xFF)) {
                    mRequest.reset();
                    for (byte reply : answer(frame)) {
                        mReplies.add(reply);
                    }
                }
            }
        };
    }

    @Override
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                return mReplies.isEmpty() ? -1 : mReplies.poll() & 0xFF;
            }

            @Override
            public int available() {
                return mReplies.size();
            }
        };
    }

    /**
     * Answers each request frame read from in on out, until either stream ends or fails.
     */
    public void serve(InputStream in, OutputStream out) {
        DataInputStream data = new DataInputStream(in);
        try {
            while (true) {
                byte[] head = new byte[3];
                data.readFully(head);
                byte[] frame = Arrays.copyOf(head, 3 + (head[2] & 0xFF));
                data.readFully(frame, 3, frame.length - 3);
                out.write(answer(frame));
                out.flush();
            }
        } catch (IOException e) {
        }
    }

    private synchronized byte[] answer(byte[] frame) {
        int sum = 0;
        for (byte b : frame) {
            sum += b;
        }
        if ((sum & 0xFF) != 0) {
            return reply(1);
        }
        int[] p = new int[frame.length - 5];
        for (int i = 0; i < p.length; i++) {
            p[i] = frame[4 + i] & 0xFF;
        }
        boolean isoUid = p.length >= 8 && ByteBuffer.wrap(frame, 4, 8).getLong() == Long.parseUnsignedLong(ISO_UID, 16);
        int command = frame[3] & 0xFF;
        if ((command == 0x83 || command == 0x85 || command == 0x86) && mField.isEmpty()) {
            return reply(1);
        }
        switch (command) {
            case 0x20: case 0x21: case 0x81: case 0x82: case 0x84:
                return reply(0);
            case 0x22:
                return reply(0, 2, 10);
            case 0x25:
                mPower = p[0];
                mRegion = p[1];
                return reply(0);
            case 0x26:
                return reply(0, mPower, mRegion);
            case 0x27:
                mAntenna = p[0];
                return reply(0);
            case 0x28:
                return reply(mAntenna, 0);
            case 0x44:
                mIdBuffer.clear();
                return reply(0);
            case 0x80:
                mIdBuffer.removeAll(mField);
                mIdBuffer.addAll(mField);
                return reply(0, mIdBuffer.size());
            case 0x43:
                return reply(0, mIdBuffer.size());
            case 0x40:
                int k = Math.min(p[0], mIdBuffer.size());
                ByteArrayOutputStream records = new ByteArrayOutputStream();
                records.write(0);
                records.write(k);
                for (int i = 0; i < k; i++) {
                    records.write(0);
                    records.write(mAntenna);
                    records.write(mIdBuffer.remove(0)[1], 4, 12);
                }
                return reply(toInts(records.toByteArray()));
            case 0x85:
                ByteArrayOutputStream words = new ByteArrayOutputStream();
                words.write(0);
                words.write(p[2]);
                words.writeBytes(Arrays.copyOfRange(mField.get(0)[p[0]], p[1] * 2, p[1] * 2 + p[2] * 2));
                return reply(toInts(words.toByteArray()));
            case 0x86:
                mField.get(0)[p[0]][p[1] * 2] = (byte) p[2];
                mField.get(0)[p[0]][p[1] * 2 + 1] = (byte) p[3];
                return reply(0);
            case 0x83:
                mField.remove(0);
                return reply(0);
            case 0x60:
                return reply(0, 1);
            case 0x62: case 0x67:
                return isoStore(p[0], p[1]);
            case 0x68:
                return reply(0, mIsoMemory[p[0]]);
            case 0x63:
                return isoUid ? reply(0, mIsoMemory[p[8]]) : reply(1);
            case 0x64:
                return isoUid ? isoStore(p[8], p[9]) : reply(1);
            case 0x65:
                mIsoLocked[p[0]] = true;
                return reply(0);
            case 0x66:
                return reply(0, mIsoLocked[p[0]] ? 1 : 0);
            default:
                return reply(1);
        }
    }

    private byte[] isoStore(int address, int value) {
        if (mIsoLocked[address]) {
            return reply(1);
        }
        mIsoMemory[address] = (byte) value;
        return reply(0);
    }

    private static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i];
        }
        return ints;
    }

    private byte[] reply(int... body) {
        byte[] reply = new byte[body.length + 4];
        reply[0] = 0x0B;
        reply[1] = (byte) mAntenna;
        reply[2] = (byte) (body.length + 1);
        int sum = reply[0] + reply[1] + reply[2];
        for (int i = 0; i < body.length; i++) {
            reply[3 + i] = (byte) body[i];
            sum += reply[3 + i];
        }
        reply[reply.length - 1] = (byte) -sum;
        return reply;
    }
}
