/*
 * Carries aggregated figures for one did: Long totals and counts, Double averages and sums, run
 * and stop day counts, and the last GPS time as text. It performs no arithmetic, and every average
 * is stored exactly as a caller supplies it. Each accessor pair reads or writes one nullable
 * field. Only setDid alters its input, by trimming, and the field and type layout matches
 * Statistics one for one.
 */
package com.zenvero.tech.bean;

public class Month {

    /**
     * Trimmed on set like Day's did, so values from the two classes compare equal when they differ
     * only in outer whitespace.
     */
    private String did;

    /**
     * Long here where Day uses Integer for the same name. An Integer cannot be passed straight to
     * setAlarm; it needs longValue(), which throws NullPointerException on null.
     */
    private Long alarm;

    /**
     * The averages below are plain stored values. Nothing here divides a total by runDays or any
     * count, so setting one leaves the matching total unchanged.
     */
    private Double averageCharge;

    private Double averageChargeTime;

    private Double averageElectricQuantity;

    private Double averageEnergy;

    private Double averageHistory;

    private Double averageLinkStatus;

    /**
     * If a caller derives this with double division by a zero count, Java yields NaN or an
     * infinity without an exception, and this field stores that as is.
     */
    private Double averageMileage;

    private Double averageRealtime;

    private Double averageSpeed;

    private Double averageTermin;

    private Double averageTermout;

    /**
     * charge and chargeTime are Long counts that start null; adding a Day's Integer value requires
     * an explicit widening step.
     */
    private Long charge;

    private Long chargeTime;

    private Double electricQuantity;

    private Double energy;

    /**
     * Unlike did, this text is stored untrimmed, so leading or trailing spaces survive.
     */
    private String lastGpsTime;

    private Double mileage;

    private Long numSpeed;

    /**
     * runDays and stopDays are independent; the class does not check that they add up to any
     * period length.
     */
    private Long runDays;

    private Long runTime;

    private Long stopDays;

    /**
     * sumSpeed and numSpeed are kept as raw totals. averageSpeed is a separate field and is not
     * recomputed when either changes.
     */
    private Double sumSpeed;

    private Long totalHistory;

    private Long totalLinkStatus;

    /**
     * totalMileage and mileage are two separate Double fields with no link between them.
     */
    private Double totalMileage;

    private Long totalRealtime;

    private Long totalTermin;

    /**
     * Like every wrapper field here, this reads as null until set, so arithmetic on an unset total
     * throws NullPointerException when unboxed.
     */
    private Long totalTermout;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        // The ternary keeps trim from being called on null.
        this.did = did == null ? null : did.trim();
    }

    public Long getAlarm() {
        return alarm;
    }

    public void setAlarm(Long alarm) {
        this.alarm = alarm;
    }

    public Double getAverageCharge() {
        return averageCharge;
    }

    public void setAverageCharge(Double averageCharge) {
        this.averageCharge = averageCharge;
    }

    public Double getAverageChargeTime() {
        return averageChargeTime;
    }

    public void setAverageChargeTime(Double averageChargeTime) {
        this.averageChargeTime = averageChargeTime;
    }

    public Double getAverageElectricQuantity() {
        return averageElectricQuantity;
    }

    public void setAverageElectricQuantity(Double averageElectricQuantity) {
        this.averageElectricQuantity = averageElectricQuantity;
    }

    public Double getAverageEnergy() {
        return averageEnergy;
    }

    public void setAverageEnergy(Double averageEnergy) {
        this.averageEnergy = averageEnergy;
    }

    public Double getAverageHistory() {
        return averageHistory;
    }

    public void setAverageHistory(Double averageHistory) {
        this.averageHistory = averageHistory;
    }

    public Double getAverageLinkStatus() {
        return averageLinkStatus;
    }

    public void setAverageLinkStatus(Double averageLinkStatus) {
        this.averageLinkStatus = averageLinkStatus;
    }

    public Double getAverageMileage() {
        return averageMileage;
    }

    public void setAverageMileage(Double averageMileage) {
        this.averageMileage = averageMileage;
    }

    public Double getAverageRealtime() {
        return averageRealtime;
    }

    public void setAverageRealtime(Double averageRealtime) {
        this.averageRealtime = averageRealtime;
    }

    public Double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(Double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public Double getAverageTermin() {
        return averageTermin;
    }

    public void setAverageTermin(Double averageTermin) {
        this.averageTermin = averageTermin;
    }

    public Double getAverageTermout() {
        return averageTermout;
    }

    public void setAverageTermout(Double averageTermout) {
        this.averageTermout = averageTermout;
    }

    public Long getCharge() {
        return charge;
    }

    public void setCharge(Long charge) {
        this.charge = charge;
    }

    public Long getChargeTime() {
        return chargeTime;
    }

    public void setChargeTime(Long chargeTime) {
        this.chargeTime = chargeTime;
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

    public String getLastGpsTime() {
        return lastGpsTime;
    }

    public void setLastGpsTime(String lastGpsTime) {
        // Assigns the argument unchanged, null included.
        this.lastGpsTime = lastGpsTime;
    }

    public Double getMileage() {
        return mileage;
    }

    public void setMileage(Double mileage) {
        this.mileage = mileage;
    }

    public Long getNumSpeed() {
        return numSpeed;
    }

    public void setNumSpeed(Long numSpeed) {
        this.numSpeed = numSpeed;
    }

    public Long getRunDays() {
        return runDays;
    }

    public void setRunDays(Long runDays) {
        this.runDays = runDays;
    }

    public Long getRunTime() {
        return runTime;
    }

    public void setRunTime(Long runTime) {
        this.runTime = runTime;
    }

    public Long getStopDays() {
        return stopDays;
    }

    public void setStopDays(Long stopDays) {
        this.stopDays = stopDays;
    }

    public Double getSumSpeed() {
        return sumSpeed;
    }

    public void setSumSpeed(Double sumSpeed) {
        this.sumSpeed = sumSpeed;
    }

    public Long getTotalHistory() {
        return totalHistory;
    }

    public void setTotalHistory(Long totalHistory) {
        this.totalHistory = totalHistory;
    }

    public Long getTotalLinkStatus() {
        return totalLinkStatus;
    }

    public void setTotalLinkStatus(Long totalLinkStatus) {
        this.totalLinkStatus = totalLinkStatus;
    }

    public Double getTotalMileage() {
        return totalMileage;
    }

    public void setTotalMileage(Double totalMileage) {
        this.totalMileage = totalMileage;
    }

    public Long getTotalRealtime() {
        return totalRealtime;
    }

    public void setTotalRealtime(Long totalRealtime) {
        this.totalRealtime = totalRealtime;
    }

    public Long getTotalTermin() {
        return totalTermin;
    }

    public void setTotalTermin(Long totalTermin) {
        this.totalTermin = totalTermin;
    }

    public Long getTotalTermout() {
        return totalTermout;
    }

    public void setTotalTermout(Long totalTermout) {
        this.totalTermout = totalTermout;
    }
}
