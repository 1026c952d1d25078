/*
 * Holds one farm-work record for a device: block name, job name, width, equipment and type, all as
 * strings, plus the time of the GPS report. StreamingApp fills one record per qualifying message
 * through the setters. It keeps the latest record per device, block and job, then passes the
 * survivors to the mapper for a batch insert.
 */
package com.zenvero.tech.bean;

public class ZCBYFarmWorkInfo {
    private String did;
    private String blockName;
    private String jobName;
    private String jobWidth;
    private String jobEquipment;
    private String jobType;
    private String gpsTime;

    public ZCBYFarmWorkInfo() {
    }

    /**
     * Leaves gpsTime null, so a record built this way must be given a time before it can be
     * compared by time.
     */
    public ZCBYFarmWorkInfo(String did, String blockName, String jobName, String jobWidth, String jobEquipment, String jobType) {
        this.did = did;
        this.blockName = blockName;
        this.jobName = jobName;
        this.jobWidth = jobWidth;
        this.jobEquipment = jobEquipment;
        this.jobType = jobType;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobWidth() {
        return jobWidth;
    }

    public void setJobWidth(String jobWidth) {
        this.jobWidth = jobWidth;
    }

    public String getJobEquipment() {
        return jobEquipment;
    }

    public void setJobEquipment(String jobEquipment) {
        this.jobEquipment = jobEquipment;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }
}
