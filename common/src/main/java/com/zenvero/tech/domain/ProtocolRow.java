/*
 * An immutable holder: its fields are final and set only in the constructor. The data map is
 * returned as the same object, so changes made through getData change this row.
 */
package com.zenvero.tech.domain;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * A protocol line with its gateway time (TIME), GPS time (3014) and parsed fields.
 */
public class ProtocolRow implements Serializable {
    private final String time;
    private final String p3014;
    private final String protocol;
    /**
     * A TreeMap, so iterating over the parsed fields gives them in key order.
     */
    private final TreeMap<String, String> data;

    public ProtocolRow(String time, String p3014, String protocol, TreeMap<String, String> data) {
        this.time = time;
        this.p3014 = p3014;
        this.protocol = protocol;
        this.data = data;
    }

    public String getTime() {
        return time;
    }

    public String getP3014() {
        return p3014;
    }

    public String getProtocol() {
        return protocol;
    }

    public TreeMap<String, String> getData() {
        return data;
    }
}
