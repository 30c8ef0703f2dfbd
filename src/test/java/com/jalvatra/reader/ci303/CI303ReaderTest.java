package com.jalvatra.reader.ci303;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci303device.CI303DeviceStandIn;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CI303ReaderTest {

    static final byte[] EPC1 = {(byte) 0xE2, 0, 0x34, 0x12, 1, 2, 3, 4, 5, 6, 7, 8};
    static final byte[] EPC2 = {(byte) 0xE2, 0, 0x34, 0x12, 9, 10, 11, 12, 13, 14, 15, 16};

    static CI303Reader connected(byte[]... epcs) throws Exception {
        CI303Reader reader = new CI303Reader(new CI303DeviceStandIn("COM3", epcs), "COM3", 9600);
        reader.connect();
        return reader;
    }

    static int status(CI303Reader reader) throws IOException {
        return reader.readResponse()[3];
    }

    @Test
    void connectFindsTheDeviceAmongCandidates() {
        CI303Reader reader = new CI303Reader(new CI303DeviceStandIn("COM3"), "COM1", 9600);
        assertFalse(reader.isConnection());
        // COM1, the configured port, has no device; connect returns the candidate that opened, and
        // below it returns null when none does.
        assertEquals("COM3", CI303ReaderSupport.connect(reader, "COM2", "COM3"));
        assertTrue(reader.isConnection());
        reader.disconnect();
        assertFalse(reader.isConnection());

        CI303Reader absent = new CI303Reader(new CI303DeviceStandIn("COM3"), "COM1", 9600);
        assertNull(CI303ReaderSupport.connect(absent, "COM2", "COM4"));
    }

    @Test
    void firmwareVersionNeedsAConnection() throws Exception {
        assertEquals("02.10", CI303ReaderSupport.getFirmwareVersion(connected()));
        CI303Reader unconnected = new CI303Reader(new CI303DeviceStandIn("COM3"), "COM3", 9600);
        // Without connect the query throws IOException rather than returning null.
        assertThrows(IOException.class, () -> CI303ReaderSupport.getFirmwareVersion(unconnected));
    }

    @Test
    void resetAndSilence() throws Exception {
        CI303Reader reader = connected();
        assertEquals(0, reader.reset());
        // No reply is left after reset, so readResponse gives null instead of blocking.
        assertNull(reader.readResponse());
    }

    @Test
    void settingsReadBack() throws Exception {
        CI303Reader reader = connected();
        reader.setAntenna(3);
        assertEquals(0, status(reader));
        assertEquals((byte) 3, CI303ReaderSupport.getAntenna(reader));

        reader.setRf(20, 1);
        assertEquals(0, status(reader));
        reader.getRf();
        byte[] rf = reader.readResponse();
        assertEquals(20, rf[4]);
        assertEquals(1, rf[5]);

        reader.setDeviceRate(4);
        assertEquals(0, status(reader));
        // 0x0A+0xFF+0x03+0x20+4 = 0x130, and adding 0xD0 gives 0x200, so the checksum makes the
        // bytes sum to 0 mod 256.
        assertEquals((byte) 0xD0, (byte) reader.check(new int[]{0x0A, 0xFF, 0x03, 0x20, 4}, 5));
    }

    @Test
    void inventoryGivesEachTagOnce() throws Exception {
        CI303Reader reader = connected(EPC1, EPC2);
        // Tags come back once each, in field order, read on antenna 1 with type 0.
        TagData[] tags = CI303ReaderSupport.gen2MultiTagIdentify(reader, 1000);
        assertEquals(2, tags.length);
        assertEquals("TagData{type=0, ant=1, epc='E20034120102030405060708'}", tags[0].toString());
        assertEquals("E2003412090A0B0C0D0E0F10", tags[1].getHexStringEpc());

        reader.gen2MultiTagIdentify();
        reader.readResponse();
        reader.queryIDCount();
        assertEquals(2, reader.readResponse()[4]);

        assertEquals(0, CI303ReaderSupport.gen2MultiTagIdentify(connected(), 300).length);
        assertEquals(2, CI303ReaderSupport.gen2MultiTagIdentify(connected(EPC1, EPC2), 100).length);
    }

    @Test
    void tagMemoryWritesAndReads() throws Exception {
        CI303Reader reader = connected(EPC1);
        // Word 2 of the EPC bank is bytes 4 and 5, where the EPC starts, so its first two bytes
        // E200 become ABCD.
        reader.gen2BlockWrite(MemBank.EPC, 2, 0xAB, 0xCD);
        assertEquals(0, status(reader));
        assertEquals("ABCD34120102030405060708", CI303ReaderSupport.gen2ReadEPC(reader).getHexStringEpc());
        reader.gen2WriteEPC(1, 2);
        assertEquals(0, status(reader));
        reader.gen2InitEPCSize(12);
        assertEquals(0, status(reader));

        // With no tag in the field the read is refused and gen2ReadEPC gives null.
        assertNull(CI303ReaderSupport.gen2ReadEPC(connected()));
    }

    @Test
    void lockAndKill() throws Exception {
        CI303Reader reader = connected(EPC1, EPC2);
        reader.gen2LockTag(3);
        assertEquals(0, status(reader));
        reader.gen2KillTag(0);
        assertEquals(0, status(reader));
        TagData[] tags = CI303ReaderSupport.gen2MultiTagIdentify(reader, 1000);
        assertEquals(1, tags.length);
        assertArrayEquals(EPC2, tags[0].epc);
    }

    @Test
    void isoTagCommands() throws Exception {
        CI303Reader reader = connected();
        reader.isoMultiTagIdentify();
        assertEquals(1, reader.readResponse()[4]);

        reader.isoWrite(5, 0x42);
        assertEquals(0, status(reader));
        reader.isoSingleTagRead(5);
        assertEquals(0x42, reader.readResponse()[4]);

        reader.isoWriteWithID(CI303DeviceStandIn.ISO_UID, 6, 0x17);
        assertEquals(0, status(reader));
        reader.isoReadWithID(CI303DeviceStandIn.ISO_UID, 6);
        assertEquals(0x17, reader.readResponse()[4]);
        reader.isoReadWithID("0000000000000000", 6);
        // A UID other than the one ISO tag's UID is refused with a nonzero status.
        assertNotEquals(0, status(reader));

        reader.isoBlockWrite(7, 1);
        assertEquals(0, status(reader));
        reader.isoLockTag(7);
        assertEquals(0, status(reader));
        reader.isoQueryLock(7);
        assertEquals(1, reader.readResponse()[4]);
        reader.isoWrite(7, 2);
        // Address 7 was written before isoLockTag, and the query reports it as locked with 1;
        // writes after the lock are refused.
        assertNotEquals(0, status(reader));
    }
}
