/*
 * Holds one work record as a mutable bean with no logic: identifiers, measured totals and
 * averages, start and end times, a center point and five table names. Every property is read and
 * written only through plain getters and setters, with no checks, defaults or derived values, so
 * callers carry all consistency between fields. Some values sit beside an old-prefixed field of
 * the same type. Numeric and string fields are boxed or reference types that start as null; the
 * one primitive is the isChange flag.
 */
package com.zenvero.tech.bean;

public class FarmWork {
    private String id;
    private Double jobArea;
    private Double oldJobArea;
    private String jobType;
    //作业机具幅宽
    private Double jobWidth;
    //作业机具类型
    private String jobEquipment;
    /**
     * Stored and returned by reference: setLk and getLk hand over the same array, so a change made
     * through any holder is seen by all.
     */
    private byte[] lk;
    /**
     * The same reference sharing applies to this array through setWkt and getWkt.
     */
    private byte[] wkt;
    private String did;
    private String TIME;
    /**
     * Totals and averages are independent fields; the bean never derives an average from a total,
     * so callers must keep them in step.
     */
    private Double totalDepth;
    private Double totalPercentOfPass;
    private Double avgDepth;
    private Double avgPercentOfPass;
    private String jobStartTime;
    private String jobEndTime;
    /**
     * Coordinates are held as strings, so parsing and range checks fall to whoever sets or reads
     * them.
     */
    private String centerLat;
    private String centerLon;
    /**
     * The five table names are set one by one with no defaults; any left unset reads back as null.
     */
    private String day_tableName;
    private String week_tableName;
    private String month_tableName;
    private String year_tableName;
    private String statistics_tableName;

    /**
     * Reads a primitive flag that stays false until setChange(true) is called.
     */
    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    /**
     * The only primitive field, so unlike every other field it can never be null.
     */
    private boolean isChange;
    private Double standardDepth;

    /**
     * Returns null if never set, so unboxing the result into an int at a call site throws
     * NullPointerException.
     */
    public Integer getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(Integer totalPoints) {
        this.totalPoints = totalPoints;
    }

    private Integer totalPoints;

    public Double getStandardDepth() {
        return standardDepth;
    }

    public void setStandardDepth(Double standardDepth) {
        this.standardDepth = standardDepth;
    }

    /**
     * Accessor names follow the uppercase field name, giving getTIME and setTIME rather than
     * getTime.
     */
    public String getTIME() {
        return TIME;
    }

    public Double getTotalDepth() {
        return totalDepth;
    }

    public void setTotalDepth(Double totalDepth) {
        this.totalDepth = totalDepth;
    }

    public String getCenterLat() {
        return centerLat;
    }

    public Double getTotalPercentOfPass() {
        return totalPercentOfPass;
    }

    public void setTotalPercentOfPass(Double totalPercentOfPass) {
        this.totalPercentOfPass = totalPercentOfPass;
    }

    public void setCenterLat(String centerLat) {
        this.centerLat = centerLat;
    }

    public String getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(String centerLon) {
        this.centerLon = centerLon;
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

    public String getDay_tableName() {
        return day_tableName;
    }

    public void setDay_tableName(String day_tableName) {
        this.day_tableName = day_tableName;
    }

    public String getWeek_tableName() {
        return week_tableName;
    }

    public void setWeek_tableName(String week_tableName) {
        this.week_tableName = week_tableName;
    }

    public String getMonth_tableName() {
        return month_tableName;
    }

    public void setMonth_tableName(String month_tableName) {
        this.month_tableName = month_tableName;
    }

    public String getYear_tableName() {
        return year_tableName;
    }

    public void setYear_tableName(String year_tableName) {
        this.year_tableName = year_tableName;
    }

    public String getStatistics_tableName() {
        return statistics_tableName;
    }

    public void setStatistics_tableName(String statistics_tableName) {
        this.statistics_tableName = statistics_tableName;
    }

    public void setTIME(String TIME) {
        this.TIME = TIME;
    }

    public byte[] getLk() {
        return lk;
    }

    public byte[] getWkt() {
        return wkt;
    }

    public void setWkt(byte[] wkt) {
        this.wkt = wkt;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setLk(byte[] lk) {
        this.lk = lk;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getJobArea() {
        return jobArea;
    }

    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public Double getJobWidth() {
        return jobWidth;
    }

    public void setJobWidth(Double jobWidth) {
        this.jobWidth = jobWidth;
    }

    public String getJobEquipment() {
        return jobEquipment;
    }

    public void setJobEquipment(String jobEquipment) {
        this.jobEquipment = jobEquipment;
    }

    public Double getAvgDepth() {
        return avgDepth;
    }

    public void setAvgDepth(Double avgDepth) {
        this.avgDepth = avgDepth;
    }

    public Double getAvgPercentOfPass() {
        return avgPercentOfPass;
    }

    public void setAvgPercentOfPass(Double avgPercentOfPass) {
        this.avgPercentOfPass = avgPercentOfPass;
    }

    /**
     * The old-prefixed fields (jobArea, dryingWeight, bundleWeight, bundles) are plain stored
     * values; nothing here copies a current value into them, so that step rests on callers.
     */
    public Double getOldJobArea() {
        return oldJobArea;
    }

    public void setOldJobArea(Double oldJobArea) {
        this.oldJobArea = oldJobArea;
    }

    public Double getDryingWeight() {
        return dryingWeight;
    }

    public void setDryingWeight(Double dryingWeight) {
        this.dryingWeight = dryingWeight;
    }

    public Double getOldDryingWeight() {
        return oldDryingWeight;
    }

    public void setOldDryingWeight(Double oldDryingWeight) {
        this.oldDryingWeight = oldDryingWeight;
    }

    public Integer getAbsoluteJobTime() {
        return absoluteJobTime;
    }

    public void setAbsoluteJobTime(Integer absoluteJobTime) {
        this.absoluteJobTime = absoluteJobTime;
    }

    public Double getBundleWeight() {
        return bundleWeight;
    }

    public void setBundleWeight(Double bundleWeight) {
        this.bundleWeight = bundleWeight;
    }

    public Double getOldBundleWeight() {
        return oldBundleWeight;
    }

    public void setOldBundleWeight(Double oldBundleWeight) {
        this.oldBundleWeight = oldBundleWeight;
    }

    /**
     * Returns an Integer count that may be null; callers adding to it must handle the unset case.
     */
    public Integer getBundles() {
        return bundles;
    }

    public void setBundles(Integer bundles) {
        this.bundles = bundles;
    }

    public Integer getOldBundles() {
        return oldBundles;
    }

    public void setOldBundles(Integer oldBundles) {
        this.oldBundles = oldBundles;
    }

    /**
     * This value, like avgStubbleHeight and standardStubbleHeight below, gets no unit or range
     * check here and is stored as given.
     */
    public Double getJobMileage() {
        return jobMileage;
    }

    public void setJobMileage(Double jobMileage) {
        this.jobMileage = jobMileage;
    }

    public Double getAvgStubbleHeight() {
        return avgStubbleHeight;
    }

    public void setAvgStubbleHeight(Double avgStubbleHeight) {
        this.avgStubbleHeight = avgStubbleHeight;
    }

    public Double getStandardStubbleHeight() {
        return standardStubbleHeight;
    }

    public void setStandardStubbleHeight(Double standardStubbleHeight) {
        this.standardStubbleHeight = standardStubbleHeight;
    }

    //作业干重(累加)
    private Double dryingWeight;
    /**
     * Integer rather than Double, so it holds whole numbers only, and it is null until set like
     * the other boxed fields.
     */
    private Integer absoluteJobTime;
    //打捆机
    private Double bundleWeight;
    /**
     * Stored apart from dryingWeight; setting one never touches the other.
     */
    private Double oldDryingWeight;
    private Double oldBundleWeight;

    private Integer bundles;

    private Integer oldBundles;

    private Double jobMileage;

    private Double avgStubbleHeight;

    /**
     * The average and the standard height are kept as independent values; no comparison or ratio
     * between them is computed in this class.
     */
    private Double standardStubbleHeight;

}
