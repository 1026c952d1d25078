/*
 * A mutable holder of one episode's start and end position and time, every field a String set and
 * read as is. There is no parsing, ordering check or conversion.
 */
package com.zenvero.tech.bean;

/**
 * One alarm episode: where and when it started and ended.
 */
public class AlarmDetail {

    /**
     * The coordinates stay text; a caller comparing or computing with them must parse them first.
     */
    private String startLat;
    private String endLat;
    private String startLon;
    private String endLon;
    private String startTime;
    private String endTime;

    public String getStartLat() {
        return startLat;
    }

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public String getEndLat() {
        return endLat;
    }

    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    public String getStartLon() {
        return startLon;
    }

    public void setStartLon(String startLon) {
        this.startLon = startLon;
    }

    public String getEndLon() {
        return endLon;
    }

    public void setEndLon(String endLon) {
        this.endLon = endLon;
    }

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
