/*
 * Wraps a single "VMEINFO" JSON object; @Valid cascades validation into VMEINFO2's constraints
 * only when the object is present, and toString relies on VMEINFO2's own toString.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvero.tech.hn.entity.VMEINFO2;

import java.io.Serializable;

import javax.validation.Valid;

public class VeminfoParams implements Serializable {

    @JsonProperty(value = "VMEINFO")
    @Valid
    public VMEINFO2 VMEINFO;

    public VMEINFO2 getVMEINFO() {
        return VMEINFO;
    }

    public void setVMEINFO(VMEINFO2 VMEINFO) {
        this.VMEINFO = VMEINFO;
    }

    @Override
    public String toString() {
        return "VeminfoParams{" +
                "VMEINFO=" + VMEINFO +
                '}';
    }
}
