/*
 * Holds one work record as a flat, serializable bean that JSON conversion or a database mapper
 * fills and callers read through plain getters and setters. Besides storage, it derives one value,
 * the row key getParentRowKey builds from did and jobEndTime, and it renders part of itself as
 * text in toString. It defines no equals or hashCode, so two instances compare by identity even
 * when every field matches. The two byte array fields pass in and out by reference, so the caller
 * and the bean share the same array.
 */
package com.zenvero.tech.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Serializable row object for one work record. Every numeric field is a wrapper type, so null
 * stands for a value that was not supplied. Unboxing such a field into double or int arithmetic
 * throws NullPointerException, so check for null first.
 * Keys that name no field (the protocol's codes beside the names) are left out when a map is
 * converted into it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NjWorkInfo implements Serializable {
	/**
	 * With the version number fixed, Java serialization accepts a stream whose field set differs
	 * from the class: fields absent from the stream stay null and extra ones are dropped. Changing
	 * the type of an existing field still makes reading fail.
	 */
	private static final long serialVersionUID = 1L;

	private Double unitPrice;

    /**
     * Fields whose names start with capitals (this one, TIME and DATE_TYPE) keep that spelling in
     * their accessor names. Their setter parameters differ only in case, which is why those
     * setters assign without this.
     */
    private String GPSDateTime;

    private String serialNumber;

    private Double jobArea;

    private Double jobStartLat;

    /**
     * Held as a String like every time field here; this class never parses it, so any ordering or
     * comparison on it is textual.
     */
    private String TIME;

    private String jobStartTime;

    private String DATE_TYPE;

    private Double jobWidth;

    private String unit;

    private String currentBlockNumber;

    private String isData;

    private Double jobStartLon;

    private String createTime;

    private String vehicleTypeCode;

    private Integer jobType;

    private Integer brand;

    private String farmDataType;

    private Integer jobEquipment;

    /**
     * One half of the key getParentRowKey builds; a null here appears in that key as the text null
     * rather than raising an error.
     */
    private String did;

    private String jobEndTime;

    private String insertTime;

    private Double GPSLat;

    private Double GPSLon;

    private Integer jobTime;

    private Double centerLat;

    private Double centerLon;

    /**
     * The accessors store and return this exact array, so a caller that writes into it after setLk
     * or getLk changes the bean's content as well, and toString then prints the changed bytes.
     */
    private byte[] lk;

    private String uuid;

    private Double avgDepth;

    private Double avgPercentOfPass;

    private Double standardDepth;

    private Double averageSprayDose;

    private Double totalDose;

    private Double flowCoefficient;

    private Double avgFertilizationRate;

    private Double fertilizationTotal;

    private Double fertilizerDischargeCoefficient;

    private Double averageYieldPerMu;

    private Double totalPlotYield;
    /**
     *位置点数量合计
     */
    private Integer positionsSum;

    /**
     * 省份
     */
    private String province;
    /**
     * 城市
     */
    private String city;
    /**
     * 县
     */
    private String district;
    /**
     * 语义化描述
     */
    private String sematicDescription;
    /**
     * 作业轨迹点数
     */
    private Integer totalPoints;
    /**
     * 作业轨迹面1
     */
    @TableField("wkt_poly")
    private byte[] wktPoly;
    /**
     * 烘干重量
     */
    private Double dryingWeight;
    /**
     * 绝对作业时长-小时
     */
    private Integer absoluteJobTime;
    /**
     * 打捆重量
     */
    private Double bundleWeight;
    /**
     * 打捆捆数
     */
    private Integer bundles;
    /**
     * 作业里程
     */
    private Double jobMileage;
    /**
     * 平均留茬高度
     */
    private Double avgStubbleHeight;
    /**
     * 标准留茬高度
     */
    private Double standardStubbleHeight;
    /**
     * 作业里程类型：0 数据中已有，1 由轨迹计算
     */
    private Integer jobMileageType;
    /**
     * The job this one was split from, for a split job.
     */
    private String parentId;

    /**
     * Jackson and other reflection-based mappers build the object empty through this constructor
     * and then fill it through setters; every field starts null.
     */
    public NjWorkInfo() {
    }

    /**
     * Sets only these four fields and leaves all the others null. jobArea arrives as a primitive
     * double and is boxed, so a bean built this way never has a null jobArea, while passing a null
     * Double argument here fails with NullPointerException during unboxing.
     */
    public NjWorkInfo(String did, String jobStartTime, String jobEndTime, double jobArea) {
        this.did = did;
        this.jobStartTime = jobStartTime;
        this.jobEndTime = jobEndTime;
        this.jobArea = jobArea;
    }

    /**
     * The job's row key in HBase farm_work (and in the split info): did_jobEndTime.
     */
    public String getParentRowKey() {
        // Reads this object's did and jobEndTime, not parentId. For did X1 and jobEndTime E9 the
        // result is X1_E9; with a null jobEndTime it becomes X1_null. As a public getter, Jackson
        // also writes it out as a parentRowKey property, which the ignoreUnknown setting then
        // drops when that JSON is read back.
        return did + "_" + jobEndTime;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }


    public Integer getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(Integer totalPoints) {
        this.totalPoints = totalPoints;
    }

    /**
     * Returns the stored array itself, the one last passed to setWktPoly, so a change made through
     * either reference shows in both.
     */
    public byte[] getWktPoly() {
        return wktPoly;
    }

    public void setWktPoly(byte[] wktPoly) {
        this.wktPoly = wktPoly;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getSematicDescription() {
        return sematicDescription;
    }

    public void setSematicDescription(String sematicDescription) {
        this.sematicDescription = sematicDescription;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getGPSDateTime() {
        return GPSDateTime;
    }

    /**
     * Works only because the parameter name and the field name differ in case; if they were
     * spelled alike, this line would assign the parameter to itself and leave the field unchanged.
     */
    public void setGPSDateTime(String gPSDateTime) {
        GPSDateTime = gPSDateTime;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Double getJobArea() {
        return jobArea;
    }

    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }

    public Double getJobStartLat() {
        return jobStartLat;
    }

    public void setJobStartLat(Double jobStartLat) {
        this.jobStartLat = jobStartLat;
    }

    public String getTIME() {
        return TIME;
    }

    public void setTIME(String tIME) {
        TIME = tIME;
    }

    public String getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(String jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public String getDATE_TYPE() {
        return DATE_TYPE;
    }

    public void setDATE_TYPE(String dATE_TYPE) {
        DATE_TYPE = dATE_TYPE;
    }

    public Double getJobWidth() {
        return jobWidth;
    }

    public void setJobWidth(Double jobWidth) {
        this.jobWidth = jobWidth;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getCurrentBlockNumber() {
        return currentBlockNumber;
    }

    public void setCurrentBlockNumber(String currentBlockNumber) {
        this.currentBlockNumber = currentBlockNumber;
    }

    public String getIsData() {
        return isData;
    }

    public void setIsData(String isData) {
        this.isData = isData;
    }

    public Double getJobStartLon() {
        return jobStartLon;
    }

    public void setJobStartLon(Double jobStartLon) {
        this.jobStartLon = jobStartLon;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getVehicleTypeCode() {
        return vehicleTypeCode;
    }

    public void setVehicleTypeCode(String vehicleTypeCode) {
        this.vehicleTypeCode = vehicleTypeCode;
    }

    public Integer getJobType() {
        return jobType;
    }

    public void setJobType(Integer jobType) {
        this.jobType = jobType;
    }

    public Integer getBrand() {
        return brand;
    }

    public void setBrand(Integer brand) {
        this.brand = brand;
    }

    public String getFarmDataType() {
        return farmDataType;
    }

    public void setFarmDataType(String farmDataType) {
        this.farmDataType = farmDataType;
    }

    public Integer getJobEquipment() {
        return jobEquipment;
    }

    public void setJobEquipment(Integer jobEquipment) {
        this.jobEquipment = jobEquipment;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getJobEndTime() {
        return jobEndTime;
    }

    public void setJobEndTime(String jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }

    public Double getGPSLat() {
        return GPSLat;
    }

    public void setGPSLat(Double gPSLat) {
        GPSLat = gPSLat;
    }

    public Double getGPSLon() {
        return GPSLon;
    }

    public void setGPSLon(Double gPSLon) {
        GPSLon = gPSLon;
    }

    public Integer getJobTime() {
        return jobTime;
    }

    public void setJobTime(Integer jobTime) {
        this.jobTime = jobTime;
    }

    public Double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(Double centerLat) {
        this.centerLat = centerLat;
    }

    public Double getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(Double centerLon) {
        this.centerLon = centerLon;
    }

    public byte[] getLk() {
        return lk;
    }

    public void setLk(byte[] lk) {
        this.lk = lk;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public Double getStandardDepth() {
        return standardDepth;
    }

    public void setStandardDepth(Double standardDepth) {
        this.standardDepth = standardDepth;
    }

    public Double getAverageSprayDose() {
        return averageSprayDose;
    }

    public void setAverageSprayDose(Double averageSprayDose) {
        this.averageSprayDose = averageSprayDose;
    }

    public Double getTotalDose() {
        return totalDose;
    }

    public void setTotalDose(Double totalDose) {
        this.totalDose = totalDose;
    }

    public Double getFlowCoefficient() {
        return flowCoefficient;
    }

    public void setFlowCoefficient(Double flowCoefficient) {
        this.flowCoefficient = flowCoefficient;
    }

    public Double getAvgFertilizationRate() {
        return avgFertilizationRate;
    }

    public void setAvgFertilizationRate(Double avgFertilizationRate) {
        this.avgFertilizationRate = avgFertilizationRate;
    }

    public Double getFertilizationTotal() {
        return fertilizationTotal;
    }

    public void setFertilizationTotal(Double fertilizationTotal) {
        this.fertilizationTotal = fertilizationTotal;
    }

    public Double getFertilizerDischargeCoefficient() {
        return fertilizerDischargeCoefficient;
    }

    public void setFertilizerDischargeCoefficient(Double fertilizerDischargeCoefficient) {
        this.fertilizerDischargeCoefficient = fertilizerDischargeCoefficient;
    }

    public Double getAverageYieldPerMu() {
        return averageYieldPerMu;
    }

    public void setAverageYieldPerMu(Double averageYieldPerMu) {
        this.averageYieldPerMu = averageYieldPerMu;
    }

    public Double getTotalPlotYield() {
        return totalPlotYield;
    }

    public void setTotalPlotYield(Double totalPlotYield) {
        this.totalPlotYield = totalPlotYield;
    }

    /**
     * Static, so Jackson does not treat it as a bean property and it never shows up in JSON
     * output; it returns the same constant as getSerialVersionUID below.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * Second static accessor for the same constant under a different capitalisation; like the one
     * above, it adds no property to JSON.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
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

    public Integer getBundles() {
        return bundles;
    }

    public void setBundles(Integer bundles) {
        this.bundles = bundles;
    }

    public Integer getPositionsSum() {
        return positionsSum;
    }

    public void setPositionsSum(Integer positionsSum) {
        this.positionsSum = positionsSum;
    }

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

    public Integer getJobMileageType() {
        return jobMileageType;
    }

    public void setJobMileageType(Integer jobMileageType) {
        this.jobMileageType = jobMileageType;
    }

    @Override
    public String toString() {
        // Concatenates the fields from unitPrice through totalPlotYield in declaration order and
        // expands lk element by element with Arrays.toString. The fields declared after
        // totalPlotYield, wktPoly and parentId among them, are not part of the text. A null field
        // prints as null, and a large lk array makes the string long.
        return "NjWorkInfo [unitPrice=" + unitPrice + ", GPSDateTime=" + GPSDateTime + ", serialNumber="
                + serialNumber + ", jobArea=" + jobArea + ", jobStartLat=" + jobStartLat + ", TIME=" + TIME
                + ", jobStartTime=" + jobStartTime + ", DATE_TYPE=" + DATE_TYPE + ", jobWidth=" + jobWidth + ", unit="
                + unit + ", currentBlockNumber=" + currentBlockNumber + ", isData=" + isData + ", jobStartLon="
                + jobStartLon + ", createTime=" + createTime + ", vehicleTypeCode=" + vehicleTypeCode + ", jobType="
                + jobType + ", brand=" + brand + ", farmDataType=" + farmDataType + ", jobEquipment=" + jobEquipment
                + ", did=" + did + ", jobEndTime=" + jobEndTime + ", insertTime=" + insertTime + ", GPSLat=" + GPSLat
                + ", GPSLon=" + GPSLon + ", jobTime=" + jobTime + ", centerLat=" + centerLat + ", centerLon="
                + centerLon + ", lk=" + Arrays.toString(lk) + ", uuid=" + uuid + ", avgDepth=" + avgDepth
                + ", avgPercentOfPass=" + avgPercentOfPass + ", standardDepth=" + standardDepth + ", averageSprayDose="
                + averageSprayDose + ", totalDose=" + totalDose + ", flowCoefficient=" + flowCoefficient
                + ", avgFertilizationRate=" + avgFertilizationRate + ", fertilizationTotal=" + fertilizationTotal
                + ", fertilizerDischargeCoefficient=" + fertilizerDischargeCoefficient + ", averageYieldPerMu="
                + averageYieldPerMu + ", totalPlotYield=" + totalPlotYield + "]";
    }
}
