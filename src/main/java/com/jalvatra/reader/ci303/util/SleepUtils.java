/*
 * Sleeps without a checked exception; an interrupt ends it early and restores the interrupt flag.
 */
package com.jalvatra.reader.ci303.util;

public class SleepUtils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
