/*
 * A plain holder whose fields are all strings, null until set, with no checks between them. It
 * implements Serializable, so instances can go wherever Java serialization is used.
 */
package com.zenvero.tech.domain;

import java.io.Serializable;

/**
 * What the business side keeps of a device: the vehicle (id, vin, type) it is on and the group it
 * belongs to.
 */
public class BusinessInfoEntity implements Serializable {
    private String id;
    /**
     * The test data stores a path shaped like "#root#<id>#" next to the device, but this class
     * does not check the format.
     */
    private String groupPath;
    private String groupId;
    private String did;
    private String vin;
    private String vehicleTypeId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupPath() {
        return groupPath;
    }

    public void setGroupPath(String groupPath) {
        this.groupPath = groupPath;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(String vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }
}
