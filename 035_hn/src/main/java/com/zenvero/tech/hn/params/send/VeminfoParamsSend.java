/*
 * Carries one VMEINFO object as the only field of a request body, which Jackson reads and writes
 * under the key "VMEINFO".
 */
package com.zenvero.tech.hn.params.send;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvero.tech.hn.entity.VMEINFO;

import java.io.Serializable;

import javax.validation.Valid;

public class VeminfoParamsSend implements Serializable {
    @JsonProperty("VMEINFO")
    @Valid
    public VMEINFO VMEINFO;

    public com.zenvero.tech.hn.entity.VMEINFO getVMEINFO() {
        return VMEINFO;
    }

    public void setVMEINFO(com.zenvero.tech.hn.entity.VMEINFO VMEINFO) {
        this.VMEINFO = VMEINFO;
    }

    @Override
    public String toString() {
        return "VeminfoParams{" +
                "VMEINFO=" + VMEINFO +
                '}';
    }
}
