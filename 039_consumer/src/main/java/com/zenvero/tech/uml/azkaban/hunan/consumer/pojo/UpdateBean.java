/*
 * Carries a flat, mutable record: a text key, numeric totals held as nullable Double or Integer
 * wrappers, and four day and time strings. Each field is filled through its setter and read back
 * through its getter, with no validation and no default other than null. Equality and hashing both
 * run over the same eighteen fields, so two instances count as the same exactly when every field
 * matches, two nulls included. Because every field stays settable, changing one after an instance
 * is placed in a hash-based set or map moves its hash code, and that collection will then fail to
 * find it.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.pojo;

import java.util.Objects;

public class UpdateBean {

    /**
     * Compared through String.equals like the other text fields, so keys that differ only in case
     * or whitespace make two beans unequal.
     */
    private String did;

    private Double jobArea;

    private Integer jobTime;

    /**
     * Kept separate from totalJobMileage: each takes part in equals and hashCode on its own, and
     * setting one never fills or changes the other.
     */
    private Double mileage;

    private Double totalDepth;

    private Double totalPercentOfPass;

    private Integer totalPositionsSum;

    private Double totalDryingWeight;

    private Double totalBundleWeight;

    private Integer totalBundles;

    private Double totalDose;

    private Double totalFertilization;

    private Double totalPlotYield;

    private Double totalJobMileage;

    /**
     * The day and time fields are held as raw strings and compared as text, so the same moment
     * written in two formats counts as a difference.
     */
    private String startDay;

    private String endDay;

    private String jobStartTime;

    private String jobEndTime;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public Double getJobArea() {
        return jobArea;
    }

    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }

    public Integer getJobTime() {
        return jobTime;
    }

    public void setJobTime(Integer jobTime) {
        this.jobTime = jobTime;
    }

    public Double getMileage() {
        return mileage;
    }

    public void setMileage(Double mileage) {
        this.mileage = mileage;
    }

    public Double getTotalDepth() {
        return totalDepth;
    }

    public void setTotalDepth(Double totalDepth) {
        this.totalDepth = totalDepth;
    }

    public Double getTotalPercentOfPass() {
        return totalPercentOfPass;
    }

    public void setTotalPercentOfPass(Double totalPercentOfPass) {
        this.totalPercentOfPass = totalPercentOfPass;
    }

    public Integer getTotalPositionsSum() {
        return totalPositionsSum;
    }

    public void setTotalPositionsSum(Integer totalPositionsSum) {
        this.totalPositionsSum = totalPositionsSum;
    }

    public Double getTotalDryingWeight() {
        return totalDryingWeight;
    }

    public void setTotalDryingWeight(Double totalDryingWeight) {
        this.totalDryingWeight = totalDryingWeight;
    }

    public Double getTotalBundleWeight() {
        return totalBundleWeight;
    }

    public void setTotalBundleWeight(Double totalBundleWeight) {
        this.totalBundleWeight = totalBundleWeight;
    }

    public Integer getTotalBundles() {
        return totalBundles;
    }

    public void setTotalBundles(Integer totalBundles) {
        this.totalBundles = totalBundles;
    }

    public Double getTotalDose() {
        return totalDose;
    }

    public void setTotalDose(Double totalDose) {
        this.totalDose = totalDose;
    }

    public Double getTotalFertilization() {
        return totalFertilization;
    }

    public void setTotalFertilization(Double totalFertilization) {
        this.totalFertilization = totalFertilization;
    }

    public Double getTotalPlotYield() {
        return totalPlotYield;
    }

    public void setTotalPlotYield(Double totalPlotYield) {
        this.totalPlotYield = totalPlotYield;
    }

    public String getStartDay() {
        return startDay;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public String getEndDay() {
        return endDay;
    }

    public void setEndDay(String endDay) {
        this.endDay = endDay;
    }

    public String getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(String jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public String getJobEndTime() {
        return jobEndTime;
    }

    public void setJobEndTime(String jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    public Double getTotalJobMileage() {
        return totalJobMileage;
    }

    public void setTotalJobMileage(Double totalJobMileage) {
        this.totalJobMileage = totalJobMileage;
    }

    @Override
    public boolean equals(Object o) {
        // Identity check first; the getClass comparison after it rejects null and subclass
        // instances alike, which keeps equals symmetric.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateBean that = (UpdateBean) o;
        // Objects.equals treats two nulls as equal, and on the Double fields it uses
        // Double.equals, so NaN equals NaN while 0.0 and -0.0 differ; two beans alike except for
        // jobArea 0.0 against -0.0 are therefore unequal.
        return Objects.equals(did, that.did) && Objects.equals(jobArea, that.jobArea) && Objects.equals(jobTime, that.jobTime) && Objects.equals(mileage, that.mileage) && Objects.equals(totalDepth, that.totalDepth) && Objects.equals(totalPercentOfPass, that.totalPercentOfPass) && Objects.equals(totalPositionsSum, that.totalPositionsSum) && Objects.equals(totalDryingWeight, that.totalDryingWeight) && Objects.equals(totalBundleWeight, that.totalBundleWeight) && Objects.equals(totalBundles, that.totalBundles) && Objects.equals(totalDose, that.totalDose) && Objects.equals(totalFertilization, that.totalFertilization) && Objects.equals(totalPlotYield, that.totalPlotYield) && Objects.equals(totalJobMileage, that.totalJobMileage) && Objects.equals(startDay, that.startDay) && Objects.equals(endDay, that.endDay) && Objects.equals(jobStartTime, that.jobStartTime) && Objects.equals(jobEndTime, that.jobEndTime);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same eighteen fields as equals, so equal beans hash alike. A field
        // added to one list has to be added to the other, or equal beans could land in different
        // hash buckets.
        return Objects.hash(did, jobArea, jobTime, mileage, totalDepth, totalPercentOfPass, totalPositionsSum, totalDryingWeight, totalBundleWeight, totalBundles, totalDose, totalFertilization, totalPlotYield, totalJobMileage, startDay, endDay, jobStartTime, jobEndTime);
    }
}
