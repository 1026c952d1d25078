/*
 * Carries one record of figures for a single did: counts as Integer, mileage, speed, energy and
 * electric quantity as Double, and the charge list, journey list and last GPS time as String. Each
 * field is a nullable wrapper read and written through a plain accessor pair. The four String
 * setters trim their input and pass null through, while every numeric setter stores its argument
 * unchanged.
 */
package com.zenvero.tech.bean;

public class Day {

    /**
     * Starts null like every field here, so unboxing an unset value into an int throws
     * NullPointerException.
     */
    private Integer totalRepeat;

    /**
     * Stored trimmed, so " A1 " and "A1" give the same value and compare equal.
     */
    private String did;

    private Integer alarm;

    /**
     * Stored as given; nothing in this class computes it from sumSpeed and numSpeed, so the three
     * can disagree.
     */
    private Double averageSpeed;

    private Integer charge;

    /**
     * Kept as one trimmed String; the class never splits or parses it.
     */
    private String chargeList;

    private Integer chargeTime;

    private Integer firstCharge;

    private Integer lastCharge;

    private Double electricQuantity;

    /**
     * A value of 0.0 and an unset null are distinct states for this Double wrapper.
     */
    private Double energy;

    /**
     * firstMileage, lastMileage and mileage are independent fields here; getMileage returns the
     * stored value, whereas Errormileagestatus computes mileage from last and first.
     */
    private Double firstMileage;

    private String journeyList;

    private Double journeyMileage;

    private Double lastMileage;

    private Double mileage;

    private Integer numSpeed;

    private Integer runTime;

    private Double sumSpeed;

    private Integer totalHistory;

    private Integer totalLinkStatus;

    private Double totalMileage;

    private Integer totalRealtime;

    private Integer totalTermin;

    private Integer totalTermout;

    /**
     * Held as text and trimmed on set, with no check of its format.
     */
    private String lastGpsTime;

    public Integer getTotalRepeat() {
        return totalRepeat;
    }

    public void setTotalRepeat(Integer totalRepeat) {
        this.totalRepeat = totalRepeat;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        // The null check keeps trim from throwing; a blank argument such as "   " is stored as the
        // empty string.
        this.did = did == null ? null : did.trim();
    }

    public Integer getAlarm() {
        return alarm;
    }

    public void setAlarm(Integer alarm) {
        this.alarm = alarm;
    }

    public Double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(Double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public Integer getCharge() {
        return charge;
    }

    public void setCharge(Integer charge) {
        this.charge = charge;
    }

    public String getChargeList() {
        return chargeList;
    }

    public void setChargeList(String chargeList) {
        // Same trimming rule as setDid: null stays null and surrounding whitespace is dropped.
        this.chargeList = chargeList == null ? null : chargeList.trim();
    }

    public Integer getChargeTime() {
        return chargeTime;
    }

    public void setChargeTime(Integer chargeTime) {
        this.chargeTime = chargeTime;
    }

    public Integer getFirstCharge() {
        return firstCharge;
    }

    public void setFirstCharge(Integer firstCharge) {
        this.firstCharge = firstCharge;
    }

    public Integer getLastCharge() {
        return lastCharge;
    }

    public void setLastCharge(Integer lastCharge) {
        this.lastCharge = lastCharge;
    }

    public Double getElectricQuantity() {
        return electricQuantity;
    }

    public void setElectricQuantity(Double electricQuantity) {
        this.electricQuantity = electricQuantity;
    }

    public Double getEnergy() {
        return energy;
    }

    public void setEnergy(Double energy) {
        this.energy = energy;
    }

    public Double getFirstMileage() {
        return firstMileage;
    }

    public void setFirstMileage(Double firstMileage) {
        this.firstMileage = firstMileage;
    }

    public String getJourneyList() {
        return journeyList;
    }

    public void setJourneyList(String journeyList) {
        // Trims the journey list before storing it and leaves inner whitespace as it is.
        this.journeyList = journeyList == null ? null : journeyList.trim();
    }

    public Double getJourneyMileage() {
        return journeyMileage;
    }

    public void setJourneyMileage(Double journeyMileage) {
        this.journeyMileage = journeyMileage;
    }

    public Double getLastMileage() {
        return lastMileage;
    }

    public void setLastMileage(Double lastMileage) {
        this.lastMileage = lastMileage;
    }

    /**
     * Returns whatever setMileage last stored, or null, with no derivation from the mileage
     * endpoints.
     */
    public Double getMileage() {
        return mileage;
    }

    public void setMileage(Double mileage) {
        this.mileage = mileage;
    }

    public Integer getNumSpeed() {
        return numSpeed;
    }

    public void setNumSpeed(Integer numSpeed) {
        this.numSpeed = numSpeed;
    }

    public Integer getRunTime() {
        return runTime;
    }

    public void setRunTime(Integer runTime) {
        this.runTime = runTime;
    }

    public Double getSumSpeed() {
        return sumSpeed;
    }

    public void setSumSpeed(Double sumSpeed) {
        this.sumSpeed = sumSpeed;
    }

    public Integer getTotalHistory() {
        return totalHistory;
    }

    public void setTotalHistory(Integer totalHistory) {
        this.totalHistory = totalHistory;
    }

    public Integer getTotalLinkStatus() {
        return totalLinkStatus;
    }

    public void setTotalLinkStatus(Integer totalLinkStatus) {
        this.totalLinkStatus = totalLinkStatus;
    }

    public Double getTotalMileage() {
        return totalMileage;
    }

    public void setTotalMileage(Double totalMileage) {
        this.totalMileage = totalMileage;
    }

    public Integer getTotalRealtime() {
        return totalRealtime;
    }

    public void setTotalRealtime(Integer totalRealtime) {
        this.totalRealtime = totalRealtime;
    }

    public Integer getTotalTermin() {
        return totalTermin;
    }

    public void setTotalTermin(Integer totalTermin) {
        this.totalTermin = totalTermin;
    }

    public Integer getTotalTermout() {
        return totalTermout;
    }

    public void setTotalTermout(Integer totalTermout) {
        this.totalTermout = totalTermout;
    }

    public String getLastGpsTime() {
        return lastGpsTime;
    }

    public void setLastGpsTime(String lastGpsTime) {
        // Trimming touches both ends only, so inner spaces in the time text stay.
        this.lastGpsTime = lastGpsTime == null ? null : lastGpsTime.trim();
    }
}
