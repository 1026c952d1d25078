/*
 * Serializable pair of a device's stored counters for one day table, total records and normal
 * records, as returned by NeMapper.getTotalData; both stay null until set.
 */
package com.zenvero.tech.bean;

import java.io.Serializable;

public class DayStatistics implements Serializable {
    private Integer totalData;

    private Integer totalNormal;

    public DayStatistics() {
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
