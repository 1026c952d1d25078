/*
 * Wraps a "JobImg" JSON array; @Valid on the element type cascades validation into each JobImg,
 * and an absent array leaves the list null with no violation.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvero.tech.hn.entity.JobImg;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;

public class JobImgParams implements Serializable {

    @JsonProperty(value = "JobImg")
    List<@Valid JobImg> JobImg;


    public List<JobImg> getJobImg() {
        return JobImg;
    }

    public void setJobImg(List<JobImg> JobImg) {
        this.JobImg = JobImg;
    }
}
