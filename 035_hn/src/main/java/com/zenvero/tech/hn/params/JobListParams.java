/*
 * Request body for a job list query, bound from JSON keys such as VMEIDS and JobDate and checked
 * by bean validation. Only the terminal list and the job date are constrained; the start time, end
 * time and region code accept any string or stay null.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Pattern;

public class JobListParams implements Serializable {

    @JsonProperty(value = "VMEIDS")
    @NotEmpty(message = "终端号不能为空")
    List<String> VMEIDS;
    @JsonProperty(value = "JobDate")
    @NotBlank(message = "作业日期不能为空")
    @Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2}$", message = "日期格式不正确")
    private String JobDate;

    public List<String> getVMEIDS() {
        return VMEIDS;
    }

    public void setVMEIDS(List<String> VMEIDS) {
        this.VMEIDS = VMEIDS;
    }

    public String getJobDate() {
        return JobDate;
    }

    public void setJobDate(String jobDate) {
        JobDate = jobDate;
    }

    /**
     * Unlike JobStatInfoParams, this class enforces no format on its time strings.
     */
    @JsonProperty(value = "JobStartTime")
    private String JobStartTime;

    @JsonProperty(value = "JobEndTime")
    private String JobEndTime;

    /**
     * The job's region: 2 digits of province, city and county each.
     */
    @JsonProperty(value = "JobRegionCode")
    private String JobRegionCode;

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

    public String getJobRegionCode() {
        return JobRegionCode;
    }

    public void setJobRegionCode(String jobRegionCode) {
        JobRegionCode = jobRegionCode;
    }
}
