/*
 * Carries one job-statistics record for a device: a data date, a function type, area, hour, width
 * and distance figures, three depth figures, several area breakdowns, and start and end times.
 * Each field's @JsonProperty value matches the field name, so Jackson reads and writes keys such
 * as "JobAreaNG" exactly as spelled. The validation annotations take effect only when a Bean
 * Validation validator checks an instance, and the accessors accept any value, including null.
 * Fields without @NotNull, such as TranDist, AvgDeep or LeakArea, may stay null in a payload that
 * passes validation.
 */
package com.zenvero.tech.hn.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 功能作业统计表
 */
public class VehicleJob implements Serializable {

    /**
     * 设备编号
     */
    @NotBlank
    @JsonProperty("VMEID")
    private String VMEID;

    /**
     * 数据日期
     */
    @NotBlank
    @JsonProperty("JobDate")
    private String JobDate;

    /**
     * 功能类型
     */
    @NotNull
    @Max(105L)
    @Min(1L)
    @JsonProperty("JobType")
    private Integer JobType;

    /**
     * 作业面积
     */
    @NotNull
    @JsonProperty("JobArea")
    @Min(0L)
    private Double JobArea;

    /**
     * 作业时间
     */
    @NotNull
    @Min(0L)
    @JsonProperty("JobHour")
    private Double JobHour;


    /**
     * 作业宽度
     */
    @NotNull
    @JsonProperty("JobWidth")
    @Min(0L)
    private Integer JobWidth;

    /**
     * 作业距离
     */
    @NotNull
    @JsonProperty("WorkDist")
    private Double WorkDist;

    /**
     * 转运距离
     */
    @JsonProperty("TranDist")
    private Double TranDist;


    /**
     * 转运时间
     */
    @JsonProperty("TranHour")
    private Double TranHour;

    /**
     * 无效面积
     */
    @NotNull
    @JsonProperty("JobAreaNG")
    private Double JobAreaNG;

    /**
     * 平均深度
     */
    @JsonProperty("AvgDeep")
    private Integer AvgDeep;

    /**
     * 最大深度
     */
    @JsonProperty("MaxDeep")
    private Integer MaxDeep;

    /**
     * 最小深度
     */
    @JsonProperty("MinDeep")
    private Integer MinDeep;

    /**
     * 总作业面积
     */
    @JsonProperty("PlotArea")
    private Double PlotArea;

    /**
     * 重叠面积
     */
    @JsonProperty("OverlapArea")
    private Double OverlapArea;

    /**
     * 历史重叠面积
     */
    @JsonProperty("HistOverlapArea")
    private Double HistOverlapArea;

    /**
     * 漏压面积
     */
    @JsonProperty("LeakArea")
    private Double LeakArea;


    /**
     * 作业开始时间
     */
    @NotNull
    @JsonProperty("JobStartTime")
    private String JobStartTime;


    /**
     * 作业结束时间
     */
    @NotNull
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

    /**
     * The parameter has the same name as the field, so the this qualifier is needed. Without it,
     * the assignment would write the parameter to itself and leave the field unchanged.
     */
    public void setVMEID(String VMEID) {
        this.VMEID = VMEID;
    }

    public String getJobDate() {
        return JobDate;
    }

    public void setJobDate(String jobDate) {
        JobDate = jobDate;
    }

    public Integer getJobType() {
        return JobType;
    }

    public void setJobType(Integer jobType) {
        JobType = jobType;
    }

    /**
     * JobArea, JobHour and JobWidth must be zero or more when validated. A negative area such as
     * -1.5 is rejected by the validator, not by this accessor.
     */
    public Double getJobArea() {
        return JobArea;
    }

    public void setJobArea(Double jobArea) {
        JobArea = jobArea;
    }

    public Double getJobHour() {
        return JobHour;
    }

    public void setJobHour(Double jobHour) {
        JobHour = jobHour;
    }

    public Integer getJobWidth() {
        return JobWidth;
    }

    public void setJobWidth(Integer jobWidth) {
        JobWidth = jobWidth;
    }

    public Double getWorkDist() {
        return WorkDist;
    }

    public void setWorkDist(Double workDist) {
        WorkDist = workDist;
    }

    public Double getTranDist() {
        return TranDist;
    }

    public void setTranDist(Double tranDist) {
        TranDist = tranDist;
    }

    public Double getTranHour() {
        return TranHour;
    }

    public void setTranHour(Double tranHour) {
        TranHour = tranHour;
    }

    public Double getJobAreaNG() {
        return JobAreaNG;
    }

    public void setJobAreaNG(Double jobAreaNG) {
        JobAreaNG = jobAreaNG;
    }

    /**
     * The three depth values are optional Integers with no range annotation, and the class checks
     * no ordering between minimum, average and maximum.
     */
    public Integer getAvgDeep() {
        return AvgDeep;
    }

    public void setAvgDeep(Integer avgDeep) {
        AvgDeep = avgDeep;
    }

    public Integer getMaxDeep() {
        return MaxDeep;
    }

    public void setMaxDeep(Integer maxDeep) {
        MaxDeep = maxDeep;
    }

    public Integer getMinDeep() {
        return MinDeep;
    }

    public void setMinDeep(Integer minDeep) {
        MinDeep = minDeep;
    }

    /**
     * PlotArea, OverlapArea, HistOverlapArea and LeakArea are all optional, and the class computes
     * no relation between them and JobArea or JobAreaNG.
     */
    public Double getPlotArea() {
        return PlotArea;
    }

    public void setPlotArea(Double plotArea) {
        PlotArea = plotArea;
    }

    public Double getOverlapArea() {
        return OverlapArea;
    }

    public void setOverlapArea(Double overlapArea) {
        OverlapArea = overlapArea;
    }

    public Double getHistOverlapArea() {
        return HistOverlapArea;
    }

    public void setHistOverlapArea(Double histOverlapArea) {
        HistOverlapArea = histOverlapArea;
    }

    public Double getLeakArea() {
        return LeakArea;
    }

    public void setLeakArea(Double leakArea) {
        LeakArea = leakArea;
    }

    @Override
    public String toString() {
        // Concatenates the seventeen fields from VMEID through LeakArea in declaration order.
        // VMEID and JobDate appear in single quotes, and a null field prints as the word null. The
        // start and end times are not part of this text.
        return "VehicleJob{" +
                "VMEID='" + VMEID + '\'' +
                ", JobDate='" + JobDate + '\'' +
                ", JobType=" + JobType +
                ", JobArea=" + JobArea +
                ", JobHour=" + JobHour +
                ", JobWidth=" + JobWidth +
                ", WorkDist=" + WorkDist +
                ", TranDist=" + TranDist +
                ", TranHour=" + TranHour +
                ", JobAreaNG=" + JobAreaNG +
                ", AvgDeep=" + AvgDeep +
                ", MaxDeep=" + MaxDeep +
                ", MinDeep=" + MinDeep +
                ", PlotArea=" + PlotArea +
                ", OverlapArea=" + OverlapArea +
                ", HistOverlapArea=" + HistOverlapArea +
                ", LeakArea=" + LeakArea +
                '}';
    }
}
