/*
 * Holds a string and two Integer totals as a mutable serializable bean, with one plain getter and
 * setter per field and no checks or links between the values.
 */
package com.zenvero.tech.bean;

import java.io.Serializable;

public class FarmBean implements Serializable {

    private String did;

    /**
     * Both totals are boxed, so each getter returns null until its setter runs, and unboxing that
     * null throws NullPointerException.
     */
    private Integer totalData;

    private Integer totalNormal;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public Integer getTotalData() {
        return totalData;
    }

    public void setTotalData(Integer totalData) {
        this.totalData = totalData;
    }

    public Integer getTotalNormal() {
        return totalNormal;
    }

    public void setTotalNormal(Integer totalNormal) {
        this.totalNormal = totalNormal;
    }
}
