/*
 * Holds figures for one farm machine, keyed by did: first and last readings of mileage, job time
 * and cumulative fuel, accumulated job totals, status counters, and the last GPS time and run
 * state. Instead of only returning a stored value, the getters for mileage, job time and fuel
 * consumption can derive a difference from the last and first readings using hutool's NumberUtil.
 * Callers can therefore either set a total directly or set the two readings. Counters grow through
 * the incr methods, which rely on the did constructor having set them to zero.
 */
package com.zenvero.tech.bean;

import cn.hutool.core.util.NumberUtil;

import java.io.Serializable;

/**
 * 农机
 */
public class FarmBean implements Serializable {
    private String did;
    /**
     * The firstX and lastX fields hold the raw readings for a period; mileage and jobTime hold an
     * explicit total that, when non-null, wins over the difference in their getters.
     */
    private Double firstMileage;
    private Double lastMileage;
    private Double mileage;
    private Long firstJobTime;
    private Long lastJobTime;
    private Long jobTime;

    /**
     * Fuel uses the opposite precedence from mileage: while lastTotalFuelConsumption is set, the
     * getter returns last minus first and ignores totalFuelConsumption.
     */
    private Double lastTotalFuelConsumption;
    private Double firstTotalFuelConsumption;
    private Double totalFuelConsumption;
    private Double jobArea;
    private Double totalDepth;
    private Double totalPercentOfPass;
    private Long totalPositionsSum;
    private Double totalDryingWeight;
    private Double totalBundleWeight;
    private Long totalBundles;
    private Double totalDose;
    private Double totalFertilization;
    private Double totalPlotYield;

    private Double totalJobMileage;
    private Double totalDidJobMileage;

    /**
     * Status counters are boxed Integers: the did constructor starts them at 0 and the incr
     * methods add 1, while the no-arg constructor leaves them null.
     */
    private Integer totalRealTime;
    private Integer totalHistory;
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
     * lastGpsTime is kept as text and never parsed here; runState starts as "0" only through the
     * did constructor.
     */
    private String lastGpsTime;
    private String runState;

    /**
     * Leaves every field null, so calling an incr method on such an instance throws
     * NullPointerException when the counter is unboxed, unless that counter's setter ran first.
     */
    public FarmBean() {
    }

    /**
     * Sets the did, a run state of "0" and every status counter to 0; readings and job totals stay
     * null until set.
     */
    public FarmBean(String did) {
        this.did = did;
        this.runState = "0";
        this.totalRealTime = 0;
        this.totalHistory = 0;
        this.totalData = 0;
        this.totalNormal = 0;
        this.totalA = 0;
        this.totalB = 0;
        this.totalC = 0;
        this.totalD = 0;
        this.totalE = 0;
        this.totalF = 0;
        this.totalG = 0;
    }

    /**
     * Each incr method unboxes the matching Integer counter, adds one and stores a new boxed
     * value; nothing is synchronized, so one instance must not be incremented from several threads
     * at once.
     */
    public void incrTotalRealTime() {
        this.totalRealTime++;
    }

    public void incrTotalHistory() {
        this.totalHistory++;
    }

    public void incrTotalData() {
        this.totalData++;
    }

    public void incrTotalNormal() {
        this.totalNormal++;
    }

    public void incrTotalA() {
        this.totalA++;
    }

    public void incrTotalB() {
        this.totalB++;
    }

    public void incrTotalC() {
        this.totalC++;
    }

    public void incrTotalD() {
        this.totalD++;
    }

    public void incrTotalE() {
        this.totalE++;
    }

    public void incrTotalF() {
        this.totalF++;
    }

    public void incrTotalG() {
        this.totalG++;
    }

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

    /**
     * Returns the stored jobTime if set. Otherwise, if lastJobTime is set, it returns lastJobTime
     * minus firstJobTime via NumberUtil.sub narrowed with longValue(); for example, first 1000 and
     * last 4600 give 3600. Failing both, it returns null.
     */
    public Long getJobTime() {
        if (jobTime!=null){
            return jobTime;
        }
        if (lastJobTime != null) {
            return NumberUtil.sub(lastJobTime, firstJobTime).longValue();
        }
        return jobTime;
    }

    /**
     * A non-null value here overrides the first/last difference in getJobTime; setting null brings
     * the difference back.
     */
    public void setJobTime(Long jobTime) {
        this.jobTime = jobTime;
    }

    /**
     * Same precedence as getJobTime: the stored mileage first, then lastMileage minus firstMileage
     * (for example, 125.5 and 100.0 give 25.5), else null.
     */
    public Double getMileage() {
        if (mileage != null){
            return mileage;
        }
        if (lastMileage != null) {
            return NumberUtil.sub(lastMileage, firstMileage);
        }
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

    public Double getTotalJobMileage() {
        return totalJobMileage;
    }

    public void setTotalJobMileage(Double totalJobMileage) {
        this.totalJobMileage = totalJobMileage;
    }

    /**
     * When lastTotalFuelConsumption is set, returns last minus first (for example, 80.0 and 62.5
     * give 17.5) even if a total was stored; otherwise returns the stored total, which may be
     * null.
     */
    public Double getTotalFuelConsumption() {
        if (lastTotalFuelConsumption != null) {
            return NumberUtil.sub(lastTotalFuelConsumption, firstTotalFuelConsumption);
        }
        return totalFuelConsumption;
    }

    /**
     * The value set here is only visible through the getter while lastTotalFuelConsumption is
     * null.
     */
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
     * The raw first/last accessors return the stored readings unchanged; only the combined getters
     * compute differences from them.
     */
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

    public Double getLastTotalFuelConsumption() {
        return lastTotalFuelConsumption;
    }

    public void setLastTotalFuelConsumption(Double lastTotalFuelConsumption) {
        this.lastTotalFuelConsumption = lastTotalFuelConsumption;
    }

    public Double getFirstTotalFuelConsumption() {
        return firstTotalFuelConsumption;
    }

    public void setFirstTotalFuelConsumption(Double firstTotalFuelConsumption) {
        this.firstTotalFuelConsumption = firstTotalFuelConsumption;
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

    public Double getTotalDidJobMileage() {
        return totalDidJobMileage;
    }

    public void setTotalDidJobMileage(Double totalDidJobMileage) {
        this.totalDidJobMileage = totalDidJobMileage;
    }
}
