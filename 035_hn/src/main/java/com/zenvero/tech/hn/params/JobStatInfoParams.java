/*
 * Request body for job statistics over a time window, validated before use. The terminal list and
 * both window bounds are required, and each bound must match a timestamp shape with seconds; VMEID
 * and JobDate are optional extras with no checks.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Pattern;

public class JobStatInfoParams implements Serializable {

    @JsonProperty(value = "VMEIDS")
    @NotEmpty(message = "终端号不能为空")
    List<String> VMEIDS;
    /**
     * Requires exactly one space and two-digit fields, so a value without seconds fails; nothing
     * compares this value with JobEndTime.
     */
    @JsonProperty(value = "JobStartTime")
    @NotBlank(message = "作业开始时间")
    @Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$", message = "作业开始时间格式不正确")
    private String JobStartTime;
    @JsonProperty(value = "JobEndTime")
    @NotBlank(message = "作业结束时间")
    @Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$", message = "作业结束时间格式不正确")
    private String JobEndTime;

    public List<String> getVMEIDS() {
        return VMEIDS;
    }

    public void setVMEIDS(List<String> VMEIDS) {
        this.VMEIDS = VMEIDS;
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

    /**
     * A single terminal id, separate from VMEIDS; nothing ties the two together.
     */
    @JsonProperty(value = "VMEID")
    private String VMEID;

    @JsonProperty(value = "JobDate")
    private String JobDate;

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
}
