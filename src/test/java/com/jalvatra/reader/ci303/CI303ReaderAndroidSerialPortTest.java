package com.jalvatra.reader.ci303;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci303device.CI303DeviceStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CI303ReaderAndroidSerialPortTest {

    @Test
    void readerWorksOverAVirtualSerialLine(@TempDir Path dir) throws Exception {
        File device = dir.resolve("device").toFile();
        String line = dir.resolve("line").toString();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + line).start();
        try {
            for (int i = 0; i < 100 && !(device.exists() && new File(line).exists()); i++) {
                Thread.sleep(50);
            }
            CI303DeviceStandIn standIn = new CI303DeviceStandIn("unused", CI303ReaderTest.EPC1);
            FileInputStream in = new FileInputStream(device);
            FileOutputStream out = new FileOutputStream(device);
            Thread server = new Thread(() -> standIn.serve(in, out));
            server.setDaemon(true);
            server.start();

            CI303Reader_AndroidSerialPortImpl reader = new CI303Reader_AndroidSerialPortImpl();
            assertEquals(line, CI303ReaderSupport.connect(reader, dir.resolve("missing").toString(), line));
            assertEquals("02.10", CI303ReaderSupport.getFirmwareVersion(reader));
            TagData[] tags = CI303ReaderSupport.gen2MultiTagIdentify(reader, 1000);
            assertEquals(1, tags.length);
            assertEquals("E20034120102030405060708", tags[0].getHexStringEpc());
            reader.disconnect();
            assertFalse(reader.isConnection());

            assertTrue(reader.getAllSerialPorts().stream().allMatch(path -> new File(path).exists() && !path.startsWith("/dev/pts")));
        } finally {
            socat.destroy();
        }
    }
}
