/*
 * Holds one position sample from a device's track: location, timestamp, elevation, speed, heading,
 * a working flag, function type, job width and depth. Each field is bound by @JsonProperty to a
 * JSON key of the same spelling. Every field carries @NotNull or @NotBlank, so an instance that
 * passes validation has no null values, though the accessors accept null freely.
 */
package com.zenvero.tech.hn.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 功能轨迹数据
 */
public class VehiclePos implements Serializable {

    /**
     * 设备编号
     */
    @NotBlank
    @JsonProperty("VMEID")
    private String VMEID;

    /**
     * 经度
     */
    @NotNull
    @JsonProperty("Lon")
    private String Lon;

    /**
     * 纬度
     */
    @NotNull
    @JsonProperty("Lat")
    private String Lat;

    /**
     * 定位时间
     */
    @NotBlank
    @JsonProperty("PTime")
    private String PTime;

    /**
     * 高程
     */
    @NotNull
    @JsonProperty("Elevation")
    private Double Elevation;

    /**
     * 速度
     */
    @NotNull
    @JsonProperty("Speed")
    private Double Speed;

    /**
     * 方向角
     */
    @NotNull
    @JsonProperty("Course")
    private Double Course;

    /**
     * 是否作业
     */
    @NotNull
    @JsonProperty("IsWork")
    private Integer IsWork;

    /**
     * 功能类型
     */
    @NotNull
    @JsonProperty("JobType")
    private Integer JobType;

    /**
     * 作业宽度
     */
    @NotNull
    @JsonProperty("JobWidth")
    private Integer JobWidth;

    /**
     * 作业深度
     */
    @NotNull
    @JsonProperty("WorkDeep")
    private Integer WorkDeep;



    public String getVMEID() {
        return VMEID;
    }

    public void setVMEID(String VMEID) {
        this.VMEID = VMEID;
    }

    public String getLon() {
        return Lon;
    }

    public void setLon(String lon) {
        Lon = lon;
    }

    public String getLat() {
        return Lat;
    }

    public void setLat(String lat) {
        Lat = lat;
    }

    /**
     * PTime must be non-blank, meaning it has at least one non-whitespace character, but its date
     * or time format is not checked.
     */
    public String getPTime() {
        return PTime;
    }

    public void setPTime(String PTime) {
        this.PTime = PTime;
    }

    public Double getElevation() {
        return Elevation;
    }

    public void setElevation(Double elevation) {
        Elevation = elevation;
    }

    public Double getSpeed() {
        return Speed;
    }

    public void setSpeed(Double speed) {
        Speed = speed;
    }

    public Double getCourse() {
        return Course;
    }

    public void setCourse(Double course) {
        Course = course;
    }

    /**
     * IsWork is an Integer with no range rule, so any whole number passes validation and only null
     * is rejected.
     */
    public Integer getIsWork() {
        return IsWork;
    }

    public void setIsWork(Integer isWork) {
        IsWork = isWork;
    }

    public Integer getJobType() {
        return JobType;
    }

    public void setJobType(Integer jobType) {
        JobType = jobType;
    }

    public Integer getJobWidth() {
        return JobWidth;
    }

    public void setJobWidth(Integer jobWidth) {
        JobWidth = jobWidth;
    }

    public Integer getWorkDeep() {
        return WorkDeep;
    }

    public void setWorkDeep(Integer workDeep) {
        WorkDeep = workDeep;
    }

    @Override
    public String toString() {
        // Concatenates all eleven fields in declaration order. VMEID and PTime are wrapped in
        // single quotes, while Lon and Lat appear unquoted, so an empty coordinate prints as
        // nothing between its separators.
        return "VehiclePos{" +
                "VMEID='" + VMEID + '\'' +
                ", Lon=" + Lon +
                ", Lat=" + Lat +
                ", PTime='" + PTime + '\'' +
                ", Elevation=" + Elevation +
                ", Speed=" + Speed +
                ", Course=" + Course +
                ", IsWork=" + IsWork +
                ", JobType=" + JobType +
                ", JobWidth=" + JobWidth +
                ", WorkDeep=" + WorkDeep +
                '}';
    }
}
