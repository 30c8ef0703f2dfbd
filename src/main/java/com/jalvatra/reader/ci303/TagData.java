/*
 * Holds one tag read from the reader: a type byte, an antenna byte and the EPC bytes. The array is
 * kept as given, and the class adds hex and text forms for display.
 */
package com.jalvatra.reader.ci303;

import com.jalvatra.reader.ci303.util.HexStringUtils;

public class TagData {
    public final byte type;
    public final byte ant;
    public final byte[] epc;

    public TagData(byte type, byte ant, byte[] epc) {
        this.type = type;
        this.ant = ant;
        this.epc = epc;
    }

    public String getHexStringEpc() {
        return HexStringUtils.bytesToHexString(epc);
    }

    @Override
    public String toString() {
        // 0xFF & prints each byte unsigned, so (byte) 0x81 shows as 129.
        return "TagData{" +
                "type=" + (0XFF & type) +
                ", ant=" + (0xFF & ant) +
                ", epc='" + getHexStringEpc() + '\'' +
                '}';
    }
}
