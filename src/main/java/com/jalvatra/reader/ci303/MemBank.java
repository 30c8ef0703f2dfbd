/*
 * Four tag memory banks, each with a one-byte code used in command frames.
 */
package com.jalvatra.reader.ci303;

public enum MemBank {
    RESERVED(0),
    EPC(1),
    TID(2),
    USER(3);

    private int value;

    MemBank(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
