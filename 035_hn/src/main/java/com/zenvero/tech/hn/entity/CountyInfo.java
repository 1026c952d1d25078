package com.zenvero.tech.hn.entity;

/**
 * A county of the province: its id on the nj platform and its name.
 */
public class CountyInfo {
    private String countyId;
    private String countyName;

    public String getCountyId() {
        return countyId;
    }

    public void setCountyId(String countyId) {
        this.countyId = countyId;
    }

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }
}
