package com.zenvero.tech.domain;

/**
 * A device's link to a vehicle over a stretch of time (yyyyMMddHHmmss, an open end blank): the
 * vehicle as id or vid, as the relation's JSON names it.
 */
public class Relation {
    private String id;
    private String vid;
    private String startTime;
    private String endTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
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
