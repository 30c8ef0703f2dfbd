package com.jalvatra.reader.ci303.example;

import ci303device.CI303DeviceStandIn;

import com.jalvatra.reader.ci303.CI303Reader;
import com.jalvatra.reader.ci303.CI303ReaderSupport;
import com.jalvatra.reader.ci303.TagData;

/**
 * 示例：在候选串口中找到读写器，读取版本、天线、所有标签和EPC。
 * The reader here is the device stand-in in stubs/, with two tags in its field at /dev/ttyUSB1.
 */
public class CI303Example {

    public static void main(String[] args) throws Exception {
        CI303DeviceStandIn device = new CI303DeviceStandIn("/dev/ttyUSB1",
                new byte[]{(byte) 0xE2, 0x00, 0x34, 0x12, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08},
                new byte[]{(byte) 0xE2, 0x00, 0x34, 0x12, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11});
        CI303Reader reader = new CI303Reader(device, "/dev/ttyUSB0", 9600);

        System.out.println("port: " + CI303ReaderSupport.connect(reader, "/dev/ttyS0", "/dev/ttyUSB1"));
        System.out.println("firmware: " + CI303ReaderSupport.getFirmwareVersion(reader));
        reader.setAntenna(2);
        // setAntenna only sends its frame. Its reply has to be read here, or getAntenna would take
        // that reply as its own answer.
        reader.readResponse();
        System.out.println("antenna: " + CI303ReaderSupport.getAntenna(reader));
        for (TagData tag : CI303ReaderSupport.gen2MultiTagIdentify(reader, 1000)) {
            System.out.println(tag);
        }
        System.out.println("EPC: " + CI303ReaderSupport.gen2ReadEPC(reader).getHexStringEpc());
        reader.disconnect();
    }
}
