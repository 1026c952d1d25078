package com.zenvero.tech.bean;

/**
 * One part of a job that is split: the job it is split from (parentRowKey), the part's job data
 * (content, a JSON map) and, once its area is calculated, the area and start point.
 */
public class AutoSplitInfo {
    private String id;
    private String parentRowKey;
    private String content;
    private Double jobArea;
    private Double jobStartLat;
    private Double jobStartLon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentRowKey() {
        return parentRowKey;
    }

    public void setParentRowKey(String parentRowKey) {
        this.parentRowKey = parentRowKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Double getJobArea() {
        return jobArea;
    }

    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }

    public Double getJobStartLat() {
        return jobStartLat;
    }

    public void setJobStartLat(Double jobStartLat) {
        this.jobStartLat = jobStartLat;
    }

    public Double getJobStartLon() {
        return jobStartLon;
    }

    public void setJobStartLon(Double jobStartLon) {
        this.jobStartLon = jobStartLon;
    }
}
