/*
 * Records, for one did, a first and a last reading plus a stored result for each of three measures
 * (mileage, job area and job time), together with the run state, and prints them all through
 * toString. The class never computes the result fields from the first and last pairs, so each
 * result holds whatever was set and need not equal last minus first.
 */
package com.zenvero.tech.bean;

/**
 * 田间报表计算不正确的农机
 */
public class FarmError {
	
	private String did;
	private Double firstMileage;
	private Double lastMileage;
	private Double mileage;
	private Double firstJobArea;
	private Double lastJobArea;
	private Double jobArea;
	/**
	 * Job times are Long here, wider than FarmBean's Integer jobTime.
	 */
	private Long firstJobTime;
	private Long lastJobTime;
	private Long jobTime;
	private String runState;
	
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	public Double getFirstMileage() {
		return firstMileage;
	}
	public void setFirstMileage(Double firstMileage) {
		this.firstMileage = firstMileage;
	}
	public Double getLastMileage() {
		return lastMileage;
	}
	public void setLastMileage(Double lastMileage) {
		this.lastMileage = lastMileage;
	}
	public Double getMileage() {
		return mileage;
	}
	public void setMileage(Double mileage) {
		this.mileage = mileage;
	}
	public Double getFirstJobArea() {
		return firstJobArea;
	}
	public void setFirstJobArea(Double firstJobArea) {
		this.firstJobArea = firstJobArea;
	}
	public Double getLastJobArea() {
		return lastJobArea;
	}
	public void setLastJobArea(Double lastJobArea) {
		this.lastJobArea = lastJobArea;
	}
	public Double getJobArea() {
		return jobArea;
	}
	public void setJobArea(Double jobArea) {
		this.jobArea = jobArea;
	}
	public Long getFirstJobTime() {
		return firstJobTime;
	}
	public void setFirstJobTime(Long firstJobTime) {
		this.firstJobTime = firstJobTime;
	}
	public Long getLastJobTime() {
		return lastJobTime;
	}
	public void setLastJobTime(Long lastJobTime) {
		this.lastJobTime = lastJobTime;
	}
	public Long getJobTime() {
		return jobTime;
	}
	public void setJobTime(Long jobTime) {
		this.jobTime = jobTime;
	}
	
	public String getRunState() {
		return runState;
	}
	public void setRunState(String runState) {
		this.runState = runState;
	}
	/**
	 * toString wraps did and runState in single quotes and prints the numbers bare. An unset field
	 * prints as null, so a new object gives FarmError{did='null', firstMileage=null, ...}.
	 */
	@Override
	public String toString() {
		return "FarmError{" +
				"did='" + did + '\'' +
				", firstMileage=" + firstMileage +
				", lastMileage=" + lastMileage +
				", mileage=" + mileage +
				", firstJobArea=" + firstJobArea +
				", lastJobArea=" + lastJobArea +
				", jobArea=" + jobArea +
				", firstJobTime=" + firstJobTime +
				", lastJobTime=" + lastJobTime +
				", jobTime=" + jobTime +
				", runState='" + runState + '\'' +
				'}';
	}
}
