/*
 * Pairs a job type label with an area value. It has no validation or JSON annotations, so both
 * fields stay null until they are set.
 */
package com.zenvero.tech.hn.entity;

import java.io.Serializable;

public class JobTypeOrArea implements Serializable {
    private String jobType;
    private Double jobArea;

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public Double getJobArea() {
        return jobArea;
    }

    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }
}
