/*
 * Mutable record of one stored work job for a device, returned in lists by
 * FarmWorkNjMapper.selectHistoryData and turned into JSON by SparkApp with null fields left out.
 * Each accessor reads or writes its field directly, except getTotalPoints, which reports a missing
 * count as 0, and getTIME, whose annotation fixes the JSON key. In the shown flow only the job
 * start and end times and the point count are read, and TIME is set just before the object is
 * serialized and sent.
 */
package com.zenvero.tech.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 作业表对应javabean
 *
 */
@SuppressWarnings("all")
public class FarmWork {
    private String id;
    private Double jobArea;
    private Double oldJobArea;
    private String jobType;
    private Double jobWidth;
    private String jobEquipment;
    /**
     * Raw bytes; Jackson writes a byte array as a Base64 string, and the getter and setter hand
     * over this same array rather than a copy.
     */
    private byte[] lk;
    private byte[] wkt;
    private String did;
    /**
     * Upper-case field whose JSON key is pinned by the annotation on getTIME; SparkApp overwrites
     * it with the processing time in yyyyMMddHHmmss form before serializing.
     */
    private String TIME;
    private Double totalDepth;
    private Double totalPercentOfPass;
    private Double avgDepth;
    private Double avgPercentOfPass;
    /**
     * Start and end are compared as strings in SparkApp and joined to the device id to form HBase
     * row-key bounds, so their string order must follow time order.
     */
    private String jobStartTime;
    private String jobEndTime;
    /**
     * Centre coordinates are held as strings, not numbers.
     */
    private String centerLat;
    private String centerLon;
    private String day_tableName;
    private String week_tableName;
    private String month_tableName;
    private String year_tableName;
    private String statistics_tableName;
    private Double standardDepth;
    /**
     * Boxed so a missing count can be held as null; read through getTotalPoints, which maps null
     * to 0.
     */
    private Integer totalPoints;
    /**
     * Primitive, so it defaults to false and, unlike the boxed fields, is never left out by a
     * NON_NULL serializer.
     */
    private boolean isChange;
    private Double dryingWeight;
    private Double oldDryingWeight;
    private Integer absoluteJobTime;
    private Double bundleWeight;
    private Double oldBundleWeight;

    private Integer bundles;

    private Integer oldBundles;

    /**
     * With the isChange/setChange pair, Jackson's bean naming exposes this as the JSON property
     * "change", not "isChange".
     */
    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    public Double getStandardDepth() {
        return standardDepth;
    }

    public void setStandardDepth(Double standardDepth) {
        this.standardDepth = standardDepth;
    }

    /**
     * Without this, Jackson's default naming would lower-case the leading capitals of getTIME and
     * write the key as "time"; the annotation keeps "TIME".
     */
    @JsonProperty("TIME")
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

    /**
     * Null maps to 0 so SparkApp's subtraction from the HBase count can't unbox null; a record
     * with no stored count is treated as 0 points, so finding 50 or more points makes it be
     * resent.
     */
    public Integer getTotalPoints() {
        return totalPoints == null ? 0 : totalPoints;
    }

    public void setTotalPoints(Integer totalPoints) {
        this.totalPoints = totalPoints;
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

    public Double getOldDryingWeight() {
        return oldDryingWeight;
    }

    public void setOldDryingWeight(Double oldDryingWeight) {
        this.oldDryingWeight = oldDryingWeight;
    }

    public Double getOldBundleWeight() {
        return oldBundleWeight;
    }

    public void setOldBundleWeight(Double oldBundleWeight) {
        this.oldBundleWeight = oldBundleWeight;
    }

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
}
