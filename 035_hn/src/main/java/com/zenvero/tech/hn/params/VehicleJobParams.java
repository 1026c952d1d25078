/*
 * Wraps a request body whose "VehicleJob" key holds a list of VehicleJob entities; the @Valid type
 * argument makes validation check each element's own constraints.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvero.tech.hn.entity.VehicleJob;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;

public class VehicleJobParams implements Serializable {

    @JsonProperty(value = "VehicleJob")
    private List<@Valid VehicleJob> VehicleJob;

    public List<com.zenvero.tech.hn.entity.VehicleJob> getVehicleJob() {
        return VehicleJob;
    }

    public void setVehicleJob(List<com.zenvero.tech.hn.entity.VehicleJob> vehicleJob) {
        VehicleJob = vehicleJob;
    }
}
