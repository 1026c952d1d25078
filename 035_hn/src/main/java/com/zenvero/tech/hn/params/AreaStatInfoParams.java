/*
 * Request body for the county job-area statistics. Jackson maps the capitalised JSON keys onto the
 * fields. Bean validation refuses a start or end time that is blank or not shaped as four digits,
 * dash, two, dash, two, space, then two-digit hours, minutes and seconds. The manufacturer id
 * carries no constraint, so a body without it stays valid and the field is null.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

/**
 * The job areas of the counties in a time range, of one manufacturer's devices when given.
 */
public class AreaStatInfoParams implements Serializable {
    @JsonProperty(value = "ManufacturerId")
    private String ManufacturerId;

    /**
     * The pattern checks only digit positions, not ranges: "2021-13-40 25:61:00" matches it.
     */
    @JsonProperty(value = "JobStartTime")
    @NotBlank(message = "作业开始时间不能为空")
    @Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$", message = "作业开始时间格式不正确")
    private String JobStartTime;

    @JsonProperty(value = "JobEndTime")
    @NotBlank(message = "作业结束时间不能为空")
    @Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$", message = "作业结束时间格式不正确")
    private String JobEndTime;

    public String getManufacturerId() {
        return ManufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        ManufacturerId = manufacturerId;
    }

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
}
