/*
 * Holds one field-work record for a terminal. It covers the date, area, job type, a five-level
 * work location, a boundary string and start and end times. Jackson binds the capitalised JSON
 * keys named in the annotations. Bean validation requires every text field to be non-blank and the
 * two numeric fields to be non-null.
 */
package com.zenvero.tech.hn.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Only the date, boundary and times are carried as strings, so their formats are not checked here.
 */
public class JobPlot implements Serializable {
    @NotBlank
    @JsonProperty("VMEID")
    private String VMEID;
    @NotBlank
    @JsonProperty("JobDate")
    private String JobDate;
    /**
     * A boxed Double checked only for null. Zero or negative areas still pass validation.
     */
    @NotNull
    @JsonProperty("PlotArea")
    private Double PlotArea;
    /**
     * A numeric code, held as Integer here. JobTypeOrArea keeps a job type as a String instead.
     */
    @NotNull
    @JsonProperty("JobType")
    private Integer JobType;
    /**
     * Province, city, county, town and place follow each other from widest to narrowest. Each must
     * be non-blank, but they are not checked against one another.
     */
    @NotBlank
    @JsonProperty("WorkProv")
    private String WorkProv;
    @NotBlank
    @JsonProperty("WorkCity")
    private String WorkCity;
    @NotBlank
    @JsonProperty("WorkCounty")
    private String WorkCounty;
    @NotBlank
    @JsonProperty("WorkTown")
    private String WorkTown;
    @NotBlank
    @JsonProperty("WorkPlace")
    private String WorkPlace;
    @NotBlank
    @JsonProperty("PlotBoundry")
    private String PlotBoundry;
    /**
     * Start and end are independent strings. Nothing here requires the end to follow the start or
     * to fall on JobDate.
     */
    @NotBlank
    @JsonProperty("JobStartTime")
    private String JobStartTime;
    @NotBlank
    @JsonProperty("JobEndTime")
    private String JobEndTime;

    public String getJobStartTime() {
        return JobStartTime;
    }

    public void setJobStartTime(String jobStartTime) {
        JobStartTime = jobStartTime;
    }

    public String getJobEndTime() {
        return JobEndTime;
    }

    public void setJobEndTime(String jobEndTime) {
        JobEndTime = jobEndTime;
    }

    public String getVMEID() {
        return VMEID;
    }

    public void setVMEID(String VMEID) {
        this.VMEID = VMEID;
    }

    public String getJobDate() {
        return JobDate;
    }

    public void setJobDate(String jobDate) {
        JobDate = jobDate;
    }

    public Double getPlotArea() {
        return PlotArea;
    }

    public void setPlotArea(Double plotArea) {
        PlotArea = plotArea;
    }

    public Integer getJobType() {
        return JobType;
    }

    public void setJobType(Integer jobType) {
        JobType = jobType;
    }

    public String getWorkProv() {
        return WorkProv;
    }

    public void setWorkProv(String workProv) {
        WorkProv = workProv;
    }

    public String getWorkCity() {
        return WorkCity;
    }

    public void setWorkCity(String workCity) {
        WorkCity = workCity;
    }

    public String getWorkCounty() {
        return WorkCounty;
    }

    public void setWorkCounty(String workCounty) {
        WorkCounty = workCounty;
    }

    public String getWorkTown() {
        return WorkTown;
    }

    public void setWorkTown(String workTown) {
        WorkTown = workTown;
    }

    public String getWorkPlace() {
        return WorkPlace;
    }

    public void setWorkPlace(String workPlace) {
        WorkPlace = workPlace;
    }

    public String getPlotBoundry() {
        return PlotBoundry;
    }

    public void setPlotBoundry(String plotBoundry) {
        PlotBoundry = plotBoundry;
    }
}
