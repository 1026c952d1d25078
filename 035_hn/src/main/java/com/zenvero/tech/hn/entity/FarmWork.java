package com.zenvero.tech.hn.entity;

/**
 * A job as the job list gives it: device, start and end ("yyyy-MM-dd HH:mm:ss"), area and the
 * province's job type code.
 */
public class FarmWork {
    private String did;
    private String jobStartTime;
    private String jobEndTime;
    private Double jobArea;
    private String jobType;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(String jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public String getJobEndTime() {
        return jobEndTime;
    }

    public void setJobEndTime(String jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    public Double getJobArea() {
        return jobArea;
    }

    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }
}
