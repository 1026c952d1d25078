/*
 * A plain holder of a charging episode's start and end times as strings, with getters and setters
 * only.
 */
package com.zenvero.tech.bean;

/**
 * One charging episode: its start and end time.
 */
public class Charge {

    private String startTime;
    private String endTime;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
