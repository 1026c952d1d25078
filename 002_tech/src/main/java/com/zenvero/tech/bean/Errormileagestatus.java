/*
 * Holds a did with first, last and journey mileage. getMileage calls MathUtil.sub with lastMileage
 * then firstMileage on every read, so its result tracks those two fields.
 */
package com.zenvero.tech.bean;

import com.zenvero.tech.util.MathUtil;

public class Errormileagestatus {
    private String did;
    private Double firstMileage;
    private Double lastMileage;
    private Double mileage;
    private Double journeyMileage;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        // Stores did as passed, without the trimming that Day's setter applies.
        this.did = did;
    }

    public Double getFirstMileage() {
        return this.firstMileage;
    }

    public void setFirstMileage(Double firstMileage) {
        this.firstMileage = firstMileage;
    }

    public Double getLastMileage() {
        return lastMileage;
    }

    public void setLastMileage(Double lastMileage) {
        // Nothing is cached, so a new lastMileage changes the next getMileage result at once.
        this.lastMileage = lastMileage;
    }

    // Always derived from the last and first mileage, not from the stored field
    public Double getMileage() {
        return MathUtil.sub(lastMileage, firstMileage);
    }

    public void setMileage(Double mileage) {
        this.mileage = mileage;
    }

    public Double getJourneyMileage() {
        return journeyMileage;
    }

    public void setJourneyMileage(Double journeyMileage) {
        this.journeyMileage = journeyMileage;
    }
}
