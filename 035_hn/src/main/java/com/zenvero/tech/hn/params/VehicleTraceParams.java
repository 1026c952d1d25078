/*
 * Maps the "VehicleTrace" JSON array to a list of VehicleTrace entities and cascades validation to
 * each element; an empty or absent array raises no violation, because the list itself has no
 * constraint.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvero.tech.hn.entity.VehicleTrace;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;

public class VehicleTraceParams implements Serializable {

    @JsonProperty(value = "VehicleTrace")
    private List<@Valid VehicleTrace> VehicleTrace;

    public List<com.zenvero.tech.hn.entity.VehicleTrace> getVehicleTrace() {
        return VehicleTrace;
    }

    public void setVehicleTrace(List<com.zenvero.tech.hn.entity.VehicleTrace> vehicleTrace) {
        VehicleTrace = vehicleTrace;
    }
}
