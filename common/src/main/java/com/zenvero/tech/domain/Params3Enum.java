package com.zenvero.tech.domain;

/**
 * The protocol's message kinds (params3), each with the code stored in TDengine.
 */
public enum Params3Enum {
    REALTIME((byte) 1),
    HISTORY((byte) 2),
    CALCULATED((byte) 3),
    PACKET((byte) 4),
    GATEWAY((byte) 5),
    RESULT((byte) 6),
    REPORT((byte) 7),
    SUBMIT((byte) 8),
    ERROR((byte) 0);

    private final byte code;

    Params3Enum(byte code) {
        this.code = code;
    }

    public Byte getCode() {
        return code;
    }
}
