/*
 * Builds higher-level calls on CI303Reader that send one command and parse its reply. connect
 * finds a working port by opening it and asking for the firmware version. The other helpers first
 * check that the port is open, then read fields out of the reply at fixed offsets. Tag listing
 * repeats identify rounds until tags are counted or a time budget runs out, then fetches and
 * splits their records.
 */
package com.jalvatra.reader.ci303;

import com.jalvatra.reader.ci303.util.SleepUtils;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CI303ReaderSupport {

    /**
     * Tries the stored port first, then each of possiblePorts in order at the same baud rate; a
     * port is accepted when it returns a non-blank version. Every failure, thrown or not,
     * disconnects before the next try. A null result leaves the reader configured for the last
     * port tried.
     */
    @Nullable
    public static String connect(@NotNull CI303Reader reader, String... possiblePorts) {
        try {
            reader.connect();
            String firmwareVersion = getFirmwareVersion(reader);
            if (null != firmwareVersion && firmwareVersion.trim().length() > 0) {
                return reader.getPort();
            }
            reader.disconnect();
        } catch (Exception e) {
            reader.disconnect();
        }

        for (String port : possiblePorts) {
            try {
                reader.reconfigure(port, reader.getBaudrate());
                reader.connect();
                String version = getFirmwareVersion(reader);
                if (null != version && version.trim().length() > 0) {
                    return port;
                } else {
                    reader.disconnect();
                }
            } catch (Exception e) {
                reader.disconnect();
            }
        }
        return null;
    }

    /**
     * 直接查询固件版本号
     */
    @Nullable
    public static String getFirmwareVersion(@NotNull CI303Reader reader) throws IOException {
        checkReaderConnection(reader);

        reader.getFirmwareVersion();
        byte[] bytes = reader.readResponse();
        if (bytes == null) {
            return null;
        }
        // Needs a reply of at least six bytes, or it throws ArrayIndexOutOfBoundsException. Bytes
        // [4] and [5] are the second and third body bytes, and main 2 with sub 10 gives "02.10".
        String mainVersion = String.valueOf(bytes[4]);
        String subVersion = String.valueOf(bytes[5]);

        if (mainVersion.length() == 1) {
            // A single digit gets a leading zero, so 3 becomes "03"; negative bytes keep their
            // minus sign, as in "-5".
            mainVersion = "0" + mainVersion;
        }
        if (subVersion.length() == 1) {
            subVersion = "0" + subVersion;
        }

        return mainVersion + "." + subVersion;
    }

    /**
     * 直接获取天线
     */

    @Nullable
    public static Byte getAntenna(@NotNull CI303Reader reader) throws IOException {
        checkReaderConnection(reader);
        reader.getAntenna();
        byte[] bytes = reader.readResponse();
        // Accepts only a six-byte reply, that is a three-byte body, and returns its first body
        // byte.
        return bytes != null && bytes.length == 6 ? bytes[3] : null;
    }

    /**
     * 读取EPC
     */
    @Nullable
    public static TagData gen2ReadEPC(@NotNull CI303Reader reader) throws IOException {
        checkReaderConnection(reader);
        // Reads 6 words from word address 2 of the EPC bank.
        reader.gen2ReadBlock(MemBank.EPC, 2, 6);
        byte[] bytes = reader.readResponse();
        if (bytes == null || bytes.length < 3) {
            return null;
        }
        byte ant = bytes[1];
        byte len = bytes[2];
        byte status = bytes[3];
        // With len 15 the EPC is 12 bytes, copied from indexes 5 to 16 of the 18-byte reply; a len
        // of 3 or less gives null.
        if (len > 3) {
            byte[] epc = new byte[len - 3];
            System.arraycopy(bytes, 5, epc, 0, epc.length);
            return new TagData((byte) 0, ant, epc);
        }
        return null;
    }

    /**
     * 读取可见的所有标签
     *
     * @param timeout 超时毫秒数，-1表示不超时
     */
    @NotNull
    public static TagData[] gen2MultiTagIdentify(@NotNull CI303Reader reader, long timeout) throws IOException, RuntimeException {
        return getTagData(reader, timeout);
    }

    @NotNull
    private static TagData[] getTagData(@NotNull CI303Reader reader, long timeout) throws IOException, RuntimeException {
        checkReaderConnection(reader);
        byte count = 0;
        byte[] bytes;

        // timer adds only the 100 ms sleeps, not the time spent in readResponse, so the real wait
        // exceeds timeout. With timeout 250 the loop stops after the third round, at timer 300.
        long timer = 0;
        do {
            // The clear reply is read and dropped so it is not taken for the identify reply that
            // follows.
            reader.clearIDBuffer();
            reader.readResponse();
            reader.gen2MultiTagIdentify();

            bytes = reader.readResponse();
            if (bytes == null) {
                return new TagData[0];
            }

            SleepUtils.sleep(100);

            if (timeout != -1) {
                timer += 100;
                if (timer >= timeout) {
                    // On timeout the count is kept as it stands, which can be zero.
                    count = bytes[4];
                    break;
                }
            }

        } while ((count = bytes[4]) <= 0);


        // Asks for as many IDs as the last identify reply counted; the new reply's own count at
        // [4] sizes the result.
        reader.getIDAndDelete(count);
        bytes = reader.readResponse();
        if (bytes == null || bytes.length < 3) {
            return new TagData[0];
        }
        byte len = bytes[2];
        count = bytes[4];

        TagData[] tags = new TagData[count];
        byte[] tmpTagData = new byte[len - 3];
        System.arraycopy(bytes, 5, tmpTagData, 0, tmpTagData.length);

        // Each record is 14 bytes from index 5: type, antenna, then a 12-byte EPC. With two tags
        // they sit at reply indexes 5–18 and 19–32.
        for (int i = 0; i < tags.length; i++) {
            byte[] tmp = new byte[14];
            System.arraycopy(tmpTagData, i * 14, tmp, 0, tmp.length);
            byte[] epc = new byte[12];
            System.arraycopy(tmp, 2, epc, 0, epc.length);
            tags[i] = new TagData(tmp[0], tmp[1], epc);
        }

        return tags;
    }

    /**
     * getFirmwareVersion, getAntenna, gen2ReadEPC and getTagData call this first, so an unopened
     * reader fails with IOException before any frame is sent.
     */
    private static void checkReaderConnection(@NotNull CI303Reader reader) throws IOException {
        if (!reader.isConnection()) {
            throw new IOException("reader not connection");
        }
    }
}
