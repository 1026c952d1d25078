package com.zenvero.tech.domain;

import java.io.Serializable;

/**
 * A raw message of a device as hex, with its time.
 */
public class HexRow implements Serializable {
    private final String time;
    private final String content;

    public HexRow(String time, String content) {
        this.time = time;
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
