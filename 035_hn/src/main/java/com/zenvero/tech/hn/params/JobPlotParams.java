/*
 * Wraps the "JobPlot" JSON array in a list whose elements are each validated through @Valid; the
 * list itself may be null or empty.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvero.tech.hn.entity.JobPlot;

import java.util.List;

import javax.validation.Valid;

public class JobPlotParams {
    @JsonProperty(value = "JobPlot")
    private List<@Valid JobPlot> JobPlot;

    public List<JobPlot> getJobPlot() {
        return JobPlot;
    }

    public void setJobPlot(List<JobPlot> jobPlot) {
        JobPlot = jobPlot;
    }
}
