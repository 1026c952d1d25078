/*
 * Maps the JSON key "VehiclePos" to a list of position entities; when the wrapper is validated,
 * each element is checked against its own constraints, and a missing list stays null and passes.
 */
package com.zenvero.tech.hn.params;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvero.tech.hn.entity.VehiclePos;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;

public class VehiclePosParams implements Serializable {

    @JsonProperty(value = "VehiclePos")
    private List<@Valid VehiclePos> VehiclePos;

    public List<com.zenvero.tech.hn.entity.VehiclePos> getVehiclePos() {
        return VehiclePos;
    }

    public void setVehiclePos(List<com.zenvero.tech.hn.entity.VehiclePos> vehiclePos) {
        VehiclePos = vehiclePos;
    }
}
