/*
 * A plain carrier of running totals and time bounds for one device: area, job time, two mileage
 * figures, and summed depth, pass rate, dose, fertilization, yield, drying and bundle values. It
 * has no JSON or table annotations, so the field names serve as property names. Every accessor
 * only stores or returns its field, which stays null until set.
 */
package com.zenvero.tech.bean;

import java.io.Serializable;

/**
 * app修改地块更新信息
 **/
public class UpdateBean implements Serializable {

    /**
     * Kept as a String with no format check.
     */
    private String did;
    /**
     * 面积
     */
    private Double jobArea;
    /**
     * 作业时间
     */
    private Integer jobTime;

    /**
     * mileage and totalJobMileage are separate fields with no link between them; setting one
     * leaves the other unchanged.
     */
    private Double mileage;

    /**
     * Holds a sum rather than an average; the bean derives nothing from it.
     */
    private Double totalDepth;

    private Double totalPercentOfPass;

    /**
     * Counts such as totalPositionsSum and totalBundles are Integer, while weights, doses and
     * yields are Double.
     */
    private Integer totalPositionsSum;

    private Double totalDryingWeight;
    private Double totalBundleWeight;
    private Integer totalBundles;
    private Double totalDose;
    private Double totalFertilization;
    private Double totalPlotYield;

    private Double totalJobMileage;


    /**
     * startDay/endDay and jobStartTime/jobEndTime are two separate String ranges; none of them is
     * parsed or checked for order.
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

    /**
     * Returns null unless setTotalJobMileage was called; getMileage does not affect it.
     */
    public Double getTotalJobMileage() {
        return totalJobMileage;
    }

    public void setTotalJobMileage(Double totalJobMileage) {
        this.totalJobMileage = totalJobMileage;
    }
}
