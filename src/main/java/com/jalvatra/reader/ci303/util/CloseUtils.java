/*
 * Closes a Closeable and swallows any IOException, so cleanup never throws; a null argument is
 * ignored.
 */
package com.jalvatra.reader.ci303.util;

import java.io.Closeable;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class CloseUtils {

    /**
     * 静默关闭，null 时什么都不做
     */
    public static void close(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
