/*
 * Renders bytes as uppercase hex, two characters each; for example the bytes 0xE2, 0x0A give
 * "E20A".
 */
package com.jalvatra.reader.ci303.util;

import org.jetbrains.annotations.NotNull;

public class HexStringUtils {

    /**
     * 每个byte转为两位大写十六进制字符
     */
    @NotNull
    public static String bytesToHexString(@NotNull byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking gives the unsigned value 0 to 255, so 0xE2 prints as E2.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
