/*
 * Holds one alarm as plain text with getters and setters and no checks. Every field is null until
 * it is set, and values are kept exactly as given.
 */
package com.zenvero.tech.bean;

/**
 * An alarm code as first seen: when and where.
 */
public class AlarmBean {

    private String alarmCode;
    private String alarmTime;
    /**
     * The longitude and latitude are strings, and no number format is enforced on them.
     */
    private String lon;
    private String lat;

    public String getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }
}
