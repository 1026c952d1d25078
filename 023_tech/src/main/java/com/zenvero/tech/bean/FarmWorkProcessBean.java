/*
 * Plain serializable holder for one job process's totals keyed by did: job area and time, depth,
 * pass percentage, position sum, drying and bundle weights, bundle count, dose, fertilization,
 * plot yield and two job mileages. FarmBean uses the same field names, but this class keeps no
 * first/last readings or counters, and every getter returns the stored value unchanged, null until
 * set.
 */
package com.zenvero.tech.bean;

import java.io.Serializable;

/**
 * 农机
 */
public class FarmWorkProcessBean implements Serializable {
    /**
     * did is the only identifying field; nothing here checks it for null or for duplicates across
     * instances.
     */
    private String did;
    private Double jobArea;
    /**
     * jobTime is stored as given; unlike FarmBean.getJobTime, there is no fallback to a difference
     * of first and last readings.
     */
    private Long jobTime;
    private Double totalDepth;
    private Double totalPercentOfPass;
    /**
     * Counts such as the positions sum and bundles are Long, while measured amounts are Double.
     * All are boxed, so an unset value is null rather than 0, and code that sums them must handle
     * null.
     */
    private Long totalPositionsSum;
    private Double totalDryingWeight;
    private Double totalBundleWeight;
    private Long totalBundles;
    private Double totalDose;
    private Double totalFertilization;
    private Double totalPlotYield;
    /**
     * totalJobMileage and totalDidJobMileage are kept as separate figures with matching fields in
     * FarmBean; this class derives neither from the other.
     */
    private Double totalJobMileage;
    private Double totalDidJobMileage;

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

    public Long getJobTime() {
        return jobTime;
    }

    public void setJobTime(Long jobTime) {
        this.jobTime = jobTime;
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

    public Long getTotalPositionsSum() {
        return totalPositionsSum;
    }

    public void setTotalPositionsSum(Long totalPositionsSum) {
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

    public Long getTotalBundles() {
        return totalBundles;
    }

    public void setTotalBundles(Long totalBundles) {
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

    public Double getTotalJobMileage() {
        return totalJobMileage;
    }

    public void setTotalJobMileage(Double totalJobMileage) {
        this.totalJobMileage = totalJobMileage;
    }

    public Double getTotalDidJobMileage() {
        return totalDidJobMileage;
    }

    public void setTotalDidJobMileage(Double totalDidJobMileage) {
        this.totalDidJobMileage = totalDidJobMileage;
    }
}
