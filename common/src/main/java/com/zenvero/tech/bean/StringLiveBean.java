/*
 * Holds the key, value and lifetime of a Redis string as plain fields with no checks.
 */
package com.zenvero.tech.bean;

import java.util.concurrent.TimeUnit;

/**
 * A Redis string to set with a time to live.
 */
public class StringLiveBean {

    private String key;
    private String value;
    /**
     * The lifetime means something only together with timeUnit; until they are set, it is 0 and
     * the unit is null.
     */
    private long timeToLive;
    private TimeUnit timeUnit;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }
}
