/*
 * A mutable holder of one device's alarm tally: the code, level, name and count, where and when
 * the alarm last happened, the update time and a text list of episodes. It has only getters and
 * setters, with no checks or conversions.
 */
package com.zenvero.tech.bean;

import java.util.Date;

/**
 * One device's episodes of one alarm code (or of all, code "allAlarm") in a day, week, month or year.
 */
public class Alarm {

    private String did;
    private String code;
    private Integer level;
    private String name;
    /**
     * Number of episodes in the period. It is an Integer, so it stays null until set.
     */
    private Integer total;
    /**
     * A java.util.Date, while AlarmDetail keeps its times as strings.
     */
    private Date lastTime;
    /**
     * A text place; the day alarm rows checked in the tests hold values such as "39.9 N, 116.3 E".
     */
    private String lastAddress;
    /**
     * Coordinates are Double here but strings in AlarmDetail, so copying between them needs
     * parsing.
     */
    private Double lastLon;
    private Double lastLat;
    private Date updateTime;
    /**
     * Kept as one string; this class neither builds nor reads its format.
     */
    private String alarmList;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public String getLastAddress() {
        return lastAddress;
    }

    public void setLastAddress(String lastAddress) {
        this.lastAddress = lastAddress;
    }

    public Double getLastLon() {
        return lastLon;
    }

    public void setLastLon(Double lastLon) {
        this.lastLon = lastLon;
    }

    public Double getLastLat() {
        return lastLat;
    }

    public void setLastLat(Double lastLat) {
        this.lastLat = lastLat;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getAlarmList() {
        return alarmList;
    }

    public void setAlarmList(String alarmList) {
        this.alarmList = alarmList;
    }
}
