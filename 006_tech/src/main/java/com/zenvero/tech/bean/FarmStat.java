/*
 * Carries one did's aggregated statistics as a mutable bean whose fields start null and are read
 * and written only through plain accessors, with no validation, copying or cross-field logic. It
 * matches FarmBean's totals field for field, except that it adds softwareVersion and
 * hardwareVersion, lacks runState, totalRealTime, totalHistory and totalRepeat, and widens jobTime
 * and totalPositionsSum to Long. Neither class references the other. Boxed types make null the
 * marker for an absent value, and unboxing such a null throws NullPointerException.
 */
package com.zenvero.tech.bean;

/**
 * 农机田陌统计对象
 */
public class FarmStat {
	
	private String did;
	private Double jobArea;
	/**
	 * jobTime is a Long. Narrowing it into FarmBean's Integer jobTime with intValue keeps only the
	 * low 32 bits, so 3000000000L becomes -1294967296.
	 */
	private Long jobTime;
	private Double mileage;
	/**
	 * softwareVersion and hardwareVersion are free-form Strings, neither parsed nor compared by
	 * this class.
	 */
	private String softwareVersion;
	private String hardwareVersion;
	private Double totalDepth;
	private Double totalPercentOfPass;
	/**
	 * totalPositionsSum is a Long, so sums beyond 2147483647 still fit here, while the same value
	 * in FarmBean's Integer field would wrap.
	 */
	private Long totalPositionsSum;
	private Double totalDryingWeight;
	private Double totalBundleWeight;
	/**
	 * totalBundles stays an Integer, unlike totalPositionsSum, so its range is the int range.
	 */
	private Integer totalBundles;
	private Double totalDose;
	private Double totalFertilization;
	private Double totalPlotYield;
	private Double totalJobMileage;
	private Double totalDidJobMileage;
	private Double totalFuelConsumption;
	/**
	 * totalData, totalNormal and totalA to totalG are independent Integer counters, and the class
	 * does not check that any of them add up to totalData.
	 */
	private Integer totalData;
	private Integer totalNormal;
	private Integer totalA;
	private Integer totalB;
	private Integer totalC;
	private Integer totalD;
	private Integer totalE;
	private Integer totalF;
	private Integer totalG;
	/**
	 * lastGpsTime is a String, so comparing two values with compareTo orders them character by
	 * character, not by parsed time.
	 */
	private String lastGpsTime;
	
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
	public Double getMileage() {
		return mileage;
	}
	public void setMileage(Double mileage) {
		this.mileage = mileage;
	}
	public String getSoftwareVersion() {
		return softwareVersion;
	}
	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
	public String getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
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
	/**
	 * totalDidJobMileage is an independent Double, not derived from totalJobMileage or mileage by
	 * anything in this class.
	 */
	public Double getTotalDidJobMileage() {
		return totalDidJobMileage;
	}
	public void setTotalDidJobMileage(Double totalDidJobMileage) {
		this.totalDidJobMileage = totalDidJobMileage;
	}

}
