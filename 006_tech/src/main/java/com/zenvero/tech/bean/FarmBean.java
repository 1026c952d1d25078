/*
 * Holds one record of field-work totals for a did, as a plain mutable bean. Every field starts
 * null and changes only through its setter, and every getter returns the stored reference with no
 * defaulting, copying or validation. Each numeric field is a boxed Double or Integer, so null
 * marks a value that was never set, and auto-unboxing a null throws NullPointerException. No
 * method reads another field, so setters may be called in any order, and nothing ties one total to
 * another.
 */
package com.zenvero.tech.bean;

public class FarmBean {
	
	/**
	 * The class does not override equals or hashCode, so two beans with the same did are still
	 * distinct as set members or map keys; null and repeated did values are accepted as given.
	 */
	private String did;
	private Double jobArea;
	/**
	 * jobTime is an Integer here but a Long in FarmStat, so it cannot hold values above
	 * 2147483647; Long.intValue would turn 2147483648L into -2147483648.
	 */
	private Integer jobTime;
	private Double mileage;
	private Double totalDepth;
	private Double totalPercentOfPass;
	/**
	 * totalPositionsSum is an Integer here, narrower than FarmStat's Long field of the same name,
	 * and wraps the same way when a larger long is narrowed into it.
	 */
	private Integer totalPositionsSum;
	private Double totalDryingWeight;
	private Double totalBundleWeight;
	private Integer totalBundles;
	private Double totalDose;
	private Double totalFertilization;
	private Double totalPlotYield;
	/**
	 * totalJobMileage and totalDidJobMileage are separate Doubles, and this class derives neither
	 * of them from mileage or from each other.
	 */
	private Double totalJobMileage;
	private Double totalDidJobMileage;
	private Double totalFuelConsumption;
	/**
	 * totalRealTime, totalHistory and totalRepeat have no field of the same name in FarmStat.
	 */
	private Integer totalRealTime;
	private Integer totalHistory;
	private Integer totalRepeat;
	private Integer totalData;
	private Integer totalNormal;
	/**
	 * totalA to totalG are seven independent Integer counters, and nothing here checks that they
	 * relate to totalData or totalNormal.
	 */
	private Integer totalA;
	private Integer totalB;
	private Integer totalC;
	private Integer totalD;
	private Integer totalE;
	private Integer totalF;
	private Integer totalG;
	/**
	 * lastGpsTime and runState are raw Strings whose format this class never parses or checks;
	 * runState has no counterpart in FarmStat.
	 */
	private String lastGpsTime;
	private String runState;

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

	public String getRunState() {
		return runState;
	}

	public void setRunState(String runState) {
		this.runState = runState;
	}

	public Integer getTotalRealTime() {
		return totalRealTime;
	}

	public void setTotalRealTime(Integer totalRealTime) {
		this.totalRealTime = totalRealTime;
	}

	public Integer getTotalHistory() {
		return totalHistory;
	}

	public void setTotalHistory(Integer totalHistory) {
		this.totalHistory = totalHistory;
	}

	public Integer getTotalRepeat() {
		return totalRepeat;
	}

	public void setTotalRepeat(Integer totalRepeat) {
		this.totalRepeat = totalRepeat;
	}

	public Double getTotalJobMileage() {
		return totalJobMileage;
	}

	public void setTotalJobMileage(Double totalJobMileage) {
		this.totalJobMileage = totalJobMileage;
	}

	public Double getTotalFuelConsumption() {
		return totalFuelConsumption;
	}

	public void setTotalFuelConsumption(Double totalFuelConsumption) {
		this.totalFuelConsumption = totalFuelConsumption;
	}

	public Integer getTotalData() {
		return totalData;
	}

	public void setTotalData(Integer totalData) {
		this.totalData = totalData;
	}

	public Integer getTotalA() {
		return totalA;
	}

	public void setTotalA(Integer totalA) {
		this.totalA = totalA;
	}

	public Integer getTotalB() {
		return totalB;
	}

	public void setTotalB(Integer totalB) {
		this.totalB = totalB;
	}

	public Integer getTotalC() {
		return totalC;
	}

	public void setTotalC(Integer totalC) {
		this.totalC = totalC;
	}

	public Integer getTotalD() {
		return totalD;
	}

	public void setTotalD(Integer totalD) {
		this.totalD = totalD;
	}

	public Integer getTotalE() {
		return totalE;
	}

	public void setTotalE(Integer totalE) {
		this.totalE = totalE;
	}

	public Integer getTotalF() {
		return totalF;
	}

	public void setTotalF(Integer totalF) {
		this.totalF = totalF;
	}

	public Integer getTotalG() {
		return totalG;
	}

	public void setTotalG(Integer totalG) {
		this.totalG = totalG;
	}

	public Integer getTotalNormal() {
		return totalNormal;
	}

	public void setTotalNormal(Integer totalNormal) {
		this.totalNormal = totalNormal;
	}

	public String getLastGpsTime() {
		return lastGpsTime;
	}

	public void setLastGpsTime(String lastGpsTime) {
		this.lastGpsTime = lastGpsTime;
	}

	public Double getTotalDidJobMileage() {
		return totalDidJobMileage;
	}

	public void setTotalDidJobMileage(Double totalDidJobMileage) {
		this.totalDidJobMileage = totalDidJobMileage;
	}

}
