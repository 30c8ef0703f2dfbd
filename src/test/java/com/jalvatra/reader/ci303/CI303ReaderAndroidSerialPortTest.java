package com.jalvatra.reader.ci303;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci303device.CI303DeviceStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CI303ReaderAndroidSerialPortTest {

    /**
     * Starts socat with two raw, echo-free ptys linked at the given paths, then polls every 50 ms,
     * at most 100 times, until both links exist; it returns even if they never appear.
     */
    static Process linePair(File one, File other) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + one, "pty,raw,echo=0,link=" + other).start();
        for (int i = 0; i < 100 && !(one.exists() && other.exists()); i++) {
            Thread.sleep(50);
        }
        return socat;
    }

    @Test
    void readerWorksOverAVirtualSerialLine(@TempDir Path dir) throws Exception {
        File device = dir.resolve("device").toFile();
        String line = dir.resolve("line").toString();
        String quiet = dir.resolve("quiet").toString();
        File quietEnd = dir.resolve("quietEnd").toFile();
        Process socat = linePair(device, new File(line));
        Process quietPair = linePair(new File(quiet), quietEnd);
        try {
            CI303DeviceStandIn standIn = new CI303DeviceStandIn("unused", CI303ReaderTest.EPC1);
            FileInputStream in = new FileInputStream(device);
            FileOutputStream out = new FileOutputStream(device);
            Thread server = new Thread(() -> standIn.serve(in, out));
            // Daemon, so the serve thread, blocked reading the pty, does not keep the JVM alive.
            server.setDaemon(true);
            server.start();

            CI303Reader_AndroidSerialPortImpl reader = new CI303Reader_AndroidSerialPortImpl();
            reader.reconfigure(quiet, 9600);
            assertEquals(line, CI303ReaderSupport.connect(reader, line));
            // No descriptor of this process may point at the quiet pty, which shows that
            // connecting to the candidate left the configured port closed.
            String quietPts = new File(quiet).getCanonicalPath();
            for (File fd : new File("/proc/self/fd").listFiles()) {
                assertNotEquals(quietPts, fd.getCanonicalPath());
            }
            assertEquals("02.10", CI303ReaderSupport.getFirmwareVersion(reader));
            TagData[] tags = CI303ReaderSupport.gen2MultiTagIdentify(reader, 1000);
            assertEquals(1, tags.length);
            assertEquals("E20034120102030405060708", tags[0].getHexStringEpc());
            reader.disconnect();
            assertFalse(reader.isConnection());

            reader.connect(quiet);
            try (FileOutputStream quietOut = new FileOutputStream(quietEnd)) {
                // Head 0x0B, antenna 1 and length 5, then just one of the five bytes that the
                // length promises, so the frame never completes.
                quietOut.write(new byte[]{0x0B, 0x01, 0x05, 0x00});
            }
            // readResponse must give up on the incomplete frame and return null rather than block;
            // the assertion aborts it after 5 seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(reader.readResponse()));
            reader.disconnect();

            assertTrue(reader.getAllSerialPorts().stream().allMatch(path -> new File(path).exists() && !path.startsWith("/dev/pts")));
        } finally {
            socat.destroy();
            quietPair.destroy();
        }
    }
}
