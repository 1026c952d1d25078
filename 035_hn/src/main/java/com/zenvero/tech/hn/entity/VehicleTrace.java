/*
 * Holds one track point for a device, with the same location, time, motion and job fields as the
 * position sample plus a StandardDeep value. Each field is bound by @JsonProperty to an
 * identically spelled JSON key. Unlike the position sample, WorkDeep and StandardDeep lack
 * @NotNull here, so a point that passes validation may carry null depths while every other field
 * is required.
 */
package com.zenvero.tech.hn.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 轨迹数据
 */
public class VehicleTrace implements Serializable {

    /**
     * 设备编号
     */
    @NotBlank
    @JsonProperty("VMEID")
    private String VMEID;

    /**
     * 定位时间
     */
    @NotBlank
    @JsonProperty("PTime")
    private String PTime;

    /**
     *  经度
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
     * 航向/方位角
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
     * 作业宽度
     */
    @NotNull
    @JsonProperty("JobWidth")
    private Integer JobWidth;

    /**
     * 作业深度
     */
    @JsonProperty("WorkDeep")
    private Integer WorkDeep;

    /**
     * 功能类型
     */
    @NotNull
    @JsonProperty("JobType")
    private Integer JobType;

    /**
     * 标准作业深度
     */
    @JsonProperty("StandardDeep")
    private Integer StandardDeep;

    public String getVMEID() {
        return VMEID;
    }

    public void setVMEID(String VMEID) {
        this.VMEID = VMEID;
    }

    public String getPTime() {
        return PTime;
    }

    /**
     * The parameter shares the field's name PTime, so the this qualifier is what makes the
     * assignment reach the field.
     */
    public void setPTime(String PTime) {
        this.PTime = PTime;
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

    public Integer getIsWork() {
        return IsWork;
    }

    public void setIsWork(Integer isWork) {
        IsWork = isWork;
    }

    public Integer getJobWidth() {
        return JobWidth;
    }

    public void setJobWidth(Integer jobWidth) {
        JobWidth = jobWidth;
    }

    /**
     * Both depth getters may return null because neither field is required. Unboxing the result
     * into an int then throws a NullPointerException, for example when a payload omits "WorkDeep".
     */
    public Integer getWorkDeep() {
        return WorkDeep;
    }

    public void setWorkDeep(Integer workDeep) {
        WorkDeep = workDeep;
    }

    public Integer getJobType() {
        return JobType;
    }

    public void setJobType(Integer jobType) {
        JobType = jobType;
    }

    public Integer getStandardDeep() {
        return StandardDeep;
    }

    public void setStandardDeep(Integer standardDeep) {
        StandardDeep = standardDeep;
    }

    @Override
    public String toString() {
        // Lists all twelve fields in declaration order. Only VMEID and PTime are quoted, and null
        // values print as null.
        return "VehicleTrace{" +
                "VMEID='" + VMEID + '\'' +
                ", PTime='" + PTime + '\'' +
                ", Lon=" + Lon +
                ", Lat=" + Lat +
                ", Elevation=" + Elevation +
                ", Speed=" + Speed +
                ", Course=" + Course +
                ", IsWork=" + IsWork +
                ", JobWidth=" + JobWidth +
                ", WorkDeep=" + WorkDeep +
                ", JobType=" + JobType +
                ", StandardDeep=" + StandardDeep +
                '}';
    }
}
