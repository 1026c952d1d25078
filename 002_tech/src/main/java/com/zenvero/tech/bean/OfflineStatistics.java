/*
 * A mutable holder of one device's offline record: its id, the last GPS time as text, the day
 * threshold and the day count, plus three dates. It has getters and setters only, so nothing here
 * computes offlineDays or checks it against the threshold.
 */
package com.zenvero.tech.bean;

import java.util.Date;

/**
 * A device's offline period: the days without a GPS fix after lastGpsTime, once they reach its threshold.
 */
public class OfflineStatistics {

    /**
     * A record id of its own, separate from the device id did.
     */
    private String id;
    private String did;
    /**
     * Kept as text, while lastDate, firstStatDate and endStatDate are java.util.Date.
     */
    private String lastGpsTime;
    private Integer offlineDaysThreshold;
    /**
     * A Long, while the threshold is an Integer; both are null until set.
     */
    private Long offlineDays;
    private Date lastDate;
    private Date firstStatDate;
    private Date endStatDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getLastGpsTime() {
        return lastGpsTime;
    }

    public void setLastGpsTime(String lastGpsTime) {
        this.lastGpsTime = lastGpsTime;
    }

    public Integer getOfflineDaysThreshold() {
        return offlineDaysThreshold;
    }

    public void setOfflineDaysThreshold(Integer offlineDaysThreshold) {
        this.offlineDaysThreshold = offlineDaysThreshold;
    }

    public Long getOfflineDays() {
        return offlineDays;
    }

    public void setOfflineDays(Long offlineDays) {
        this.offlineDays = offlineDays;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public Date getFirstStatDate() {
        return firstStatDate;
    }

    public void setFirstStatDate(Date firstStatDate) {
        this.firstStatDate = firstStatDate;
    }

    public Date getEndStatDate() {
        return endStatDate;
    }

    public void setEndStatDate(Date endStatDate) {
        this.endStatDate = endStatDate;
    }
}
