/*
 * Carries one farm job record. Every value is a String except lk, which is a byte array. Each
 * field has a plain getter and setter with no checks, so null is stored and returned as given.
 * MyCalculate.mapToFarmWork fills most fields by copying values from a map keyed by numeric codes
 * and a few named keys, and it computes jobTime. Three getters carry fastjson JSONField names, so
 * serialized output uses the keys GPSDateTime, TIME and DATE_TYPE.
 */
package com.zenvero.tech.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * No constructor is declared, so a new instance has every field null until a setter runs; fields
 * that mapToFarmWork never sets (createTime, isData, farmDataType, insertTime, province, district,
 * sematicDescription, centerLat, centerLon, isdel, totalPoints, lk) stay null unless other code
 * sets them.
 */
public class FarmWork {

    /**
     * Copied unchanged from map key 4029 by mapToFarmWork; like the other numeric-looking fields
     * it stays a String, so nothing checks its format.
     */
    private String unitPrice;

    /**
     * Taken from the map entry named params1, not from a numeric code.
     */
    private String serialNumber;

    /**
     * Copied from map key 4035.
     */
    private String jobArea;

    /**
     * Copied from map key 4038, with jobStartLon from 4039; both are kept as text and never parsed
     * here.
     */
    private String jobStartLat;

    /**
     * Copied from key 4036; when key 4343 is absent, mapToFarmWork also parses this value with the
     * pattern yyyyMMddHHmmss to derive jobTime.
     */
    private String jobStartTime;

    /**
     * Filled from the map entry DATE_TYPE, and serialized under that same key through the
     * annotated getter.
     */
    private String dateType;

    /**
     * Copied from map key 4027.
     */
    private String jobWidth;

    /**
     * Copied from map key 4028.
     */
    private String unit;

    /**
     * Copied from map key 4034.
     */
    private String currentBlockNumber;

    private String isData;

    private String jobStartLon;

    private String createTime;

    /**
     * Copied from map key 3004.
     */
    private String vehicleTypeCode;

    /**
     * Copied from map key 4025; brand comes from 4024 and jobEquipment from 4026.
     */
    private String jobType;

    private String brand;

    private String farmDataType;

    private String jobEquipment;

    /**
     * Copied from the map entry did; MyCalculate.muToWork combines a device value with the end
     * time to key each record.
     */
    private String did;

    /**
     * Copied from key 4037 and parsed with yyyyMMddHHmmss when jobTime is derived from the start
     * and end stamps; muToWork drops any map where this key is blank.
     */
    private String jobEndTime;

    private String insertTime;

    /**
     * Filled only by mapToFarmWork and always in seconds: either the gap between jobStartTime and
     * jobEndTime, or absoluteJobTime times 60 (for example 5 becomes 300).
     */
    private String jobTime;

    /**
     * Copied from the map entry UUID.
     */
    private String id;

    private byte[] lk;

    private String province;

    /**
     * The only address field mapToFarmWork fills, from the map entry city; makeAddressInfo writes
     * that entry as the middle two digits of a six-digit adcode.
     */
    private String city;

    private String district;

    /**
     * The name matches the key that makeAddressInfo produces, which joins formatted_address and
     * sematic_description with a comma.
     */
    private String sematicDescription;

    private String centerLat;

    private String centerLon;

    /**
     * Copied from map key 4190; avgPercentOfPass, positionsSum and standardDepth come from 4191,
     * 4192 and 4188.
     */
    private String avgDepth;

    private String avgPercentOfPass;

    private String positionsSum;

    private String standardDepth;

    /**
     * Copied from map key 4197; totalDose comes from 4198 and flowCoefficient from 4209.
     */
    private String averageSprayDose;

    private String totalDose;

    private String flowCoefficient;

    /**
     * Copied from map key 4201; fertilizationTotal comes from 4202 and
     * fertilizerDischargeCoefficient from 4210.
     */
    private String avgFertilizationRate;

    private String fertilizationTotal;

    private String fertilizerDischargeCoefficient;

    /**
     * Copied from map key 4277, with totalPlotYield from 4275.
     */
    private String averageYieldPerMu;

    private String totalPlotYield;

    private String isdel;

    private String totalPoints;

    /**
     * Copied from map key 4341, with bundleWeight from 4342 and bundles from 4212.
     */
    private String dryingWeight;

    /**
     * Copied from key 4343; when that key is present, mapToFarmWork parses it as an int and
     * multiplies by 60 for jobTime, so a value that is not an integer throws out of that method.
     */
    private String absoluteJobTime;

    private String bundleWeight;

    private String bundles;

    /**
     * Copied from map key 4426; avgStubbleHeight and standardStubbleHeight come from 4422 and
     * 4423.
     */
    private String jobMileage;

    private String avgStubbleHeight;

    private String standardStubbleHeight;

    /**
     * Copied from map key 4382; totalSowingAmount and rowSpacing come from 4579 and 4580.
     */
    private String avgSowingAmount;

    private String totalSowingAmount;

    private String rowSpacing;


    public String getAvgSowingAmount() {
        return avgSowingAmount;
    }

    public void setAvgSowingAmount(String avgSowingAmount) {
        this.avgSowingAmount = avgSowingAmount;
    }

    public String getTotalSowingAmount() {
        return totalSowingAmount;
    }

    public void setTotalSowingAmount(String totalSowingAmount) {
        this.totalSowingAmount = totalSowingAmount;
    }

    public String getRowSpacing() {
        return rowSpacing;
    }

    public void setRowSpacing(String rowSpacing) {
        this.rowSpacing = rowSpacing;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getJobArea() {
        return jobArea;
    }

    public void setJobArea(String jobArea) {
        this.jobArea = jobArea;
    }

    public String getJobStartLat() {
        return jobStartLat;
    }

    public void setJobStartLat(String jobStartLat) {
        this.jobStartLat = jobStartLat;
    }

    public String getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(String jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public String getJobWidth() {
        return jobWidth;
    }

    public void setJobWidth(String jobWidth) {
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

    public String getJobStartLon() {
        return jobStartLon;
    }

    public void setJobStartLon(String jobStartLon) {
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

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getFarmDataType() {
        return farmDataType;
    }

    public void setFarmDataType(String farmDataType) {
        this.farmDataType = farmDataType;
    }

    public String getJobEquipment() {
        return jobEquipment;
    }

    public void setJobEquipment(String jobEquipment) {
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

    public String getJobTime() {
        return jobTime;
    }

    public void setJobTime(String jobTime) {
        this.jobTime = jobTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getLk() {
        return lk;
    }

    public void setLk(byte[] lk) {
        this.lk = lk;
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

    public String getCenterLat() {
        return centerLat;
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

    public String getAvgDepth() {
        return avgDepth;
    }

    public void setAvgDepth(String avgDepth) {
        this.avgDepth = avgDepth;
    }

    public String getAvgPercentOfPass() {
        return avgPercentOfPass;
    }

    public void setAvgPercentOfPass(String avgPercentOfPass) {
        this.avgPercentOfPass = avgPercentOfPass;
    }

    public String getPositionsSum() {
        return positionsSum;
    }

    public void setPositionsSum(String positionsSum) {
        this.positionsSum = positionsSum;
    }

    public String getStandardDepth() {
        return standardDepth;
    }

    public void setStandardDepth(String standardDepth) {
        this.standardDepth = standardDepth;
    }

    public String getAverageSprayDose() {
        return averageSprayDose;
    }

    public void setAverageSprayDose(String averageSprayDose) {
        this.averageSprayDose = averageSprayDose;
    }

    public String getTotalDose() {
        return totalDose;
    }

    public void setTotalDose(String totalDose) {
        this.totalDose = totalDose;
    }

    public String getFlowCoefficient() {
        return flowCoefficient;
    }

    public void setFlowCoefficient(String flowCoefficient) {
        this.flowCoefficient = flowCoefficient;
    }

    public String getAvgFertilizationRate() {
        return avgFertilizationRate;
    }

    public void setAvgFertilizationRate(String avgFertilizationRate) {
        this.avgFertilizationRate = avgFertilizationRate;
    }

    public String getFertilizationTotal() {
        return fertilizationTotal;
    }

    public void setFertilizationTotal(String fertilizationTotal) {
        this.fertilizationTotal = fertilizationTotal;
    }

    public String getFertilizerDischargeCoefficient() {
        return fertilizerDischargeCoefficient;
    }

    public void setFertilizerDischargeCoefficient(String fertilizerDischargeCoefficient) {
        this.fertilizerDischargeCoefficient = fertilizerDischargeCoefficient;
    }

    public String getAverageYieldPerMu() {
        return averageYieldPerMu;
    }

    public void setAverageYieldPerMu(String averageYieldPerMu) {
        this.averageYieldPerMu = averageYieldPerMu;
    }

    public String getTotalPlotYield() {
        return totalPlotYield;
    }

    public void setTotalPlotYield(String totalPlotYield) {
        this.totalPlotYield = totalPlotYield;
    }

    public String getIsdel() {
        return isdel;
    }

    public void setIsdel(String isdel) {
        this.isdel = isdel;
    }

    public String getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(String totalPoints) {
        this.totalPoints = totalPoints;
    }

    public String getDryingWeight() {
        return dryingWeight;
    }

    public void setDryingWeight(String dryingWeight) {
        this.dryingWeight = dryingWeight;
    }

    public String getAbsoluteJobTime() {
        return absoluteJobTime;
    }

    public void setAbsoluteJobTime(String absoluteJobTime) {
        this.absoluteJobTime = absoluteJobTime;
    }

    public String getBundleWeight() {
        return bundleWeight;
    }

    public void setBundleWeight(String bundleWeight) {
        this.bundleWeight = bundleWeight;
    }

    public String getBundles() {
        return bundles;
    }

    public void setBundles(String bundles) {
        this.bundles = bundles;
    }

    public String getJobMileage() {
        return jobMileage;
    }

    public void setJobMileage(String jobMileage) {
        this.jobMileage = jobMileage;
    }

    public String getAvgStubbleHeight() {
        return avgStubbleHeight;
    }

    public void setAvgStubbleHeight(String avgStubbleHeight) {
        this.avgStubbleHeight = avgStubbleHeight;
    }

    public String getStandardStubbleHeight() {
        return standardStubbleHeight;
    }

    public void setStandardStubbleHeight(String standardStubbleHeight) {
        this.standardStubbleHeight = standardStubbleHeight;
    }

    /**
     * Copied from map key 3014; it is declared here, next to its accessors, rather than with the
     * other fields.
     */
    private String GPSDateTime;

    /**
     * The annotation fixes the serialized key to GPSDateTime, so the all-caps prefix is kept
     * exactly instead of using the name fastjson would derive from the getter.
     */
    @JSONField(name = "GPSDateTime")
    public String getGPSDateTime() {
        return GPSDateTime;
    }

    public void setGPSDateTime(String GPSDateTime) {
        this.GPSDateTime = GPSDateTime;
    }

    /**
     * Filled from the map entry TIME.
     */
    private String TIME;

    /**
     * Pins the serialized key to TIME so it matches the input key that mapToFarmWork reads.
     */
    @JSONField(name = "TIME")
    public String getTIME() {
        return TIME;
    }

    public void setTIME(String TIME) {
        this.TIME = TIME;
    }

    /**
     * Renames the dateType property to DATE_TYPE on serialization, so output uses the same key as
     * the source map.
     */
    @JSONField(name = "DATE_TYPE")
    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    /**
     * Copied from map key 2603 while GPSLon comes from 2602; neither getter is annotated, so
     * fastjson derives their serialized keys from the getter names.
     */
    private String GPSLat;

    public String getGPSLat() {
        return GPSLat;
    }

    public void setGPSLat(String GPSLat) {
        this.GPSLat = GPSLat;
    }

    private String GPSLon;

    public String getGPSLon() {
        return GPSLon;
    }

    public void setGPSLon(String GPSLon) {
        this.GPSLon = GPSLon;
    }
}
