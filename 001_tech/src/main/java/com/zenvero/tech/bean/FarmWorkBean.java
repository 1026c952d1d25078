/*
 * Holds one machine job record as a mutable bean that Jackson fills from a JSON message whose keys
 * are mostly numeric codes, matched to fields through @JsonProperty on the setters, while keys it
 * does not know are skipped because of the class-level ignoreUnknown. Several getters carry a name
 * of their own, so one value is read under a numeric key and written out under a readable name.
 * The byte-array fields and the wkt_poly column mapping tie the bean to MyBatis-Plus storage.
 * Every method only stores or returns a field, so calls can come in any order and unset fields
 * stay null.
 */
package com.zenvero.tech.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 农机 作业信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FarmWorkBean implements Serializable {

    /**
     * 设备id
     */
    private String did;
    /**
     * 作业结束时间
     */
    private String jobEndTime;

    /**
     * 作业开始时间
     */
    private String jobStartTime;

    /**
     * 作业时间
     */
    private Integer jobTime;

    /**
     * 作业面积
     */
    private Double jobArea;

    /**
     * 时间串
     */
    private String TIME;

    /**
     * 作业模式
     */
    private String DATE_TYPE;

    /**
     * 作业幅宽
     */
    private Double jobWidth;

    /**
     * 平台编号
     */
    private String unit;

    /**
     * 当前方块号
     */
    private String currentBlockNumber;

    /**
     * uuid作为id到后台
     */
    private String id;

    /**
     * 作业开始纬度
     */
    private Double jobStartLat;

    /**
     * 作业开始经度
     */
    private Double jobStartLon;

    /**
     * 作业类型
     */
    private Integer jobType;

    /**
     * 作业设备
     */
    private Integer jobEquipment;

    /**
     * 农机类型
     */
    private String vehicleTypeCode;

    /**
     * 品牌
     */
    private Integer brand;

    /**
     * 中间纬度
     */
    private Double centerLat;
    /**
     * 中间经度
     */
    private Double centerLon;
    /**
     * 轨迹点数组数据
     */
    private byte[] lk;
    /**
     * 多边形记录的位置
     */
    @TableField("wkt_poly")
    private byte[] wktPoly;
    /**
     * 亩单价
     */
    private Double unitPrice;

    /**
     * 序列号
     */
    private String serialNumber;

    /**
     * 平均耕深
     */
    private Double avgDepth;

    /**
     * 平均合格率
     */
    private Double avgPercentOfPass;

    /**
     * 标准耕深
     */
    private Double standardDepth;

    /**
     * 平均喷洒剂量
     */
    private Double averageSprayDose;

    /**
     * 总喷洒剂量
     */
    private Double totalDose;

    /**
     * 喷洒流量系数
     */
    private Double flowCoefficient;

    /**
     * 平均施肥吨数
     */
    private Double avgFertilizationRate;

    /**
     * 施肥总数
     */
    private Double fertilizationTotal;

    /**
     * 施肥排量系数
     */
    private Double fertilizerDischargeCoefficient;

    /**
     * 平均每亩产量
     */
    private Double averageYieldPerMu;

    /**
     * 总地块产量
     */
    private Double totalPlotYield;

    /**
     * Neither accessor of positionsSum has a JSON name, so input can fill it only under its own
     * name positionsSum; otherwise code must set it.
     */
    private Integer positionsSum;

    /**
     * Like positionsSum, totalPoints has no numeric key and is filled only by its own name or by
     * code.
     */
    private Integer totalPoints;

    /**
     * Read from key 4341 and written out as dryingWeight, because the setter and the getter each
     * carry a different explicit name.
     */
    private Double dryingWeight;

    /**
     * Read from key 4343 and written out as absoluteJobTime.
     */
    private Integer absoluteJobTime;

    /**
     * Read from key 4342 and written out as bundleWeight.
     */
    private Double bundleWeight;

    /**
     * Read from key 4213 and written out as bundles.
     */
    private Integer bundles;

    /**
     * Read from key 4426 and written out as jobMileage.
     */
    private Double jobMileage;

    /**
     * 平均割茬高度
     */
    private Double avgStubbleHeight;

    /**
     * 标准割茬高度
     */
    private Double standardStubbleHeight;

    /**
     * Starts at 1, so a bean on which setJobMileageType is never called reports 1 rather than
     * null.
     */
    private Integer jobMileageType = 1;

    /**
     * The did field has no numeric key and stays null unless it arrives under its own name or code
     * sets it.
     */
    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getJobEndTime() {
        return jobEndTime;
    }

    /**
     * Jackson matches input on the setter's explicit name, so a message carrying key 4037 fills
     * jobEndTime.
     */
    @JsonProperty(value = "4037")
    public void setJobEndTime(String jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    public String getJobStartTime() {
        return jobStartTime;
    }

    /**
     * Key 4036 fills jobStartTime; both times are kept as the strings received, with no parsing
     * and no check that start comes before end.
     */
    @JsonProperty(value = "4036")
    public void setJobStartTime(String jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public Integer getJobTime() {
        return jobTime;
    }

    public void setJobTime(Integer jobTime) {
        this.jobTime = jobTime;
    }

    public Double getJobArea() {
        return jobArea;
    }

    /**
     * Key 4035 fills jobArea, while jobTime above has no key and stays null unless set elsewhere.
     */
    @JsonProperty(value = "4035")
    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }

    public String getTIME() {
        return TIME;
    }

    /**
     * The upper-case field is matched by the literal key TIME.
     */
    @JsonProperty(value = "TIME")
    public void setTIME(String TIME) {
        this.TIME = TIME;
    }

    public String getDATE_TYPE() {
        return DATE_TYPE;
    }

    /**
     * DATE_TYPE is filled from key params3, not from a key with its own name.
     */
    @JsonProperty(value = "params3")
    public void setDATE_TYPE(String DATE_TYPE) {
        this.DATE_TYPE = DATE_TYPE;
    }

    public Double getJobWidth() {
        return jobWidth;
    }

    @JsonProperty(value = "4027")
    public void setJobWidth(Double jobWidth) {
        this.jobWidth = jobWidth;
    }

    public String getUnit() {
        return unit;
    }

    @JsonProperty(value = "4028")
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getCurrentBlockNumber() {
        return currentBlockNumber;
    }

    @JsonProperty(value = "4034")
    public void setCurrentBlockNumber(String currentBlockNumber) {
        this.currentBlockNumber = currentBlockNumber;
    }

    public String getId() {
        return id;
    }

    /**
     * The id field is filled from the UUID key rather than from a key named id.
     */
    @JsonProperty(value = "UUID")
    public void setId(String id) {
        this.id = id;
    }

    public Double getJobStartLat() {
        return jobStartLat;
    }

    /**
     * Start latitude comes from key 4038 and start longitude from 4039; centerLat and centerLon
     * below have no key.
     */
    @JsonProperty(value = "4038")
    public void setJobStartLat(Double jobStartLat) {
        this.jobStartLat = jobStartLat;
    }

    public Double getJobStartLon() {
        return jobStartLon;
    }

    @JsonProperty(value = "4039")
    public void setJobStartLon(Double jobStartLon) {
        this.jobStartLon = jobStartLon;
    }

    public Integer getJobType() {
        return jobType;
    }

    /**
     * Key 4025 fills jobType and 4026 fills jobEquipment; both hold Integer codes that this bean
     * does not interpret.
     */
    @JsonProperty(value = "4025")
    public void setJobType(Integer jobType) {
        this.jobType = jobType;
    }

    public Integer getJobEquipment() {
        return jobEquipment;
    }

    @JsonProperty(value = "4026")
    public void setJobEquipment(Integer jobEquipment) {
        this.jobEquipment = jobEquipment;
    }

    public String getVehicleTypeCode() {
        return vehicleTypeCode;
    }

    /**
     * Key 3004 fills vehicleTypeCode, which is kept as a String while brand from 4024 is an
     * Integer.
     */
    @JsonProperty(value = "3004")
    public void setVehicleTypeCode(String vehicleTypeCode) {
        this.vehicleTypeCode = vehicleTypeCode;
    }

    public Integer getBrand() {
        return brand;
    }

    @JsonProperty(value = "4024")
    public void setBrand(Integer brand) {
        this.brand = brand;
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

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show up in this
     * bean.
     */
    public byte[] getLk() {
        return lk;
    }

    /**
     * Keeps the caller's array by reference.
     */
    public void setLk(byte[] lk) {
        this.lk = lk;
    }

    public byte[] getWktPoly() {
        return wktPoly;
    }

    public void setWktPoly(byte[] wktPoly) {
        this.wktPoly = wktPoly;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    @JsonProperty(value = "4029")
    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Key params1 fills serialNumber.
     */
    @JsonProperty(value = "params1")
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Double getAvgDepth() {
        return avgDepth;
    }

    /**
     * Key 4190 fills avgDepth; 4191 fills avgPercentOfPass and 4188 fills standardDepth below.
     */
    @JsonProperty(value = "4190")
    public void setAvgDepth(Double avgDepth) {
        this.avgDepth = avgDepth;
    }

    public Double getAvgPercentOfPass() {
        return avgPercentOfPass;
    }

    @JsonProperty(value = "4191")
    public void setAvgPercentOfPass(Double avgPercentOfPass) {
        this.avgPercentOfPass = avgPercentOfPass;
    }

    public Double getStandardDepth() {
        return standardDepth;
    }

    @JsonProperty(value = "4188")
    public void setStandardDepth(Double standardDepth) {
        this.standardDepth = standardDepth;
    }

    public Double getAverageSprayDose() {
        return averageSprayDose;
    }

    /**
     * Spray values come from key 4197 here, 4198 for totalDose and 4209 for flowCoefficient.
     */
    @JsonProperty(value = "4197")
    public void setAverageSprayDose(Double averageSprayDose) {
        this.averageSprayDose = averageSprayDose;
    }

    public Double getTotalDose() {
        return totalDose;
    }

    @JsonProperty(value = "4198")
    public void setTotalDose(Double totalDose) {
        this.totalDose = totalDose;
    }

    public Double getFlowCoefficient() {
        return flowCoefficient;
    }

    @JsonProperty(value = "4209")
    public void setFlowCoefficient(Double flowCoefficient) {
        this.flowCoefficient = flowCoefficient;
    }

    public Double getAvgFertilizationRate() {
        return avgFertilizationRate;
    }

    /**
     * Fertilization values come from key 4201 here, 4202 for the total and 4210 for the discharge
     * coefficient.
     */
    @JsonProperty(value = "4201")
    public void setAvgFertilizationRate(Double avgFertilizationRate) {
        this.avgFertilizationRate = avgFertilizationRate;
    }

    public Double getFertilizationTotal() {
        return fertilizationTotal;
    }

    @JsonProperty(value = "4202")
    public void setFertilizationTotal(Double fertilizationTotal) {
        this.fertilizationTotal = fertilizationTotal;
    }

    public Double getFertilizerDischargeCoefficient() {
        return fertilizerDischargeCoefficient;
    }

    @JsonProperty(value = "4210")
    public void setFertilizerDischargeCoefficient(Double fertilizerDischargeCoefficient) {
        this.fertilizerDischargeCoefficient = fertilizerDischargeCoefficient;
    }

    public Double getAverageYieldPerMu() {
        return averageYieldPerMu;
    }

    /**
     * Yield per mu comes from key 4277 and total plot yield from 4275.
     */
    @JsonProperty(value = "4277")
    public void setAverageYieldPerMu(Double averageYieldPerMu) {
        this.averageYieldPerMu = averageYieldPerMu;
    }

    public Double getTotalPlotYield() {
        return totalPlotYield;
    }

    @JsonProperty(value = "4275")
    public void setTotalPlotYield(Double totalPlotYield) {
        this.totalPlotYield = totalPlotYield;
    }

    public Integer getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(Integer totalPoints) {
        this.totalPoints = totalPoints;
    }

    /**
     * This explicit getter name gives the value its readable output name, separate from the
     * numeric input key on the setter.
     */
    @JsonProperty(value = "dryingWeight")
    public Double getDryingWeight() {
        return dryingWeight;
    }

    @JsonProperty(value = "4341")
    public void setDryingWeight(Double dryingWeight) {
        this.dryingWeight = dryingWeight;
    }

    /**
     * Written out as absoluteJobTime even though input supplies it under 4343.
     */
    @JsonProperty(value = "absoluteJobTime")
    public Integer getAbsoluteJobTime() {
        return absoluteJobTime;
    }

    @JsonProperty(value = "4343")
    public void setAbsoluteJobTime(Integer absoluteJobTime) {
        this.absoluteJobTime = absoluteJobTime;
    }

    /**
     * Written out as bundleWeight even though input supplies it under 4342.
     */
    @JsonProperty(value = "bundleWeight")
    public Double getBundleWeight() {
        return bundleWeight;
    }

    @JsonProperty(value = "4342")
    public void setBundleWeight(Double bundleWeight) {
        this.bundleWeight = bundleWeight;
    }

    /**
     * Written out as bundles even though input supplies it under 4213.
     */
    @JsonProperty(value = "bundles")
    public Integer getBundles() {
        return bundles;
    }

    @JsonProperty(value = "4213")
    public void setBundles(Integer bundles) {
        this.bundles = bundles;
    }

    public Integer getPositionsSum() {
        return positionsSum;
    }

    public void setPositionsSum(Integer positionsSum) {
        this.positionsSum = positionsSum;
    }

    /**
     * Written out as jobMileage even though input supplies it under 4426.
     */
    @JsonProperty(value = "jobMileage")
    public Double getJobMileage() {
        return jobMileage;
    }

    @JsonProperty(value = "4426")
    public void setJobMileage(Double jobMileage) {
        this.jobMileage = jobMileage;
    }

    /**
     * Written out as avgStubbleHeight; the input key is 4422.
     */
    @JsonProperty(value = "avgStubbleHeight")
    public Double getAvgStubbleHeight() {
        return avgStubbleHeight;
    }

    @JsonProperty(value = "4422")
    public void setAvgStubbleHeight(Double avgStubbleHeight) {
        this.avgStubbleHeight = avgStubbleHeight;
    }

    /**
     * Written out as standardStubbleHeight; the input key is 4423.
     */
    @JsonProperty(value = "standardStubbleHeight")
    public Double getStandardStubbleHeight() {
        return standardStubbleHeight;
    }

    @JsonProperty(value = "4423")
    public void setStandardStubbleHeight(Double standardStubbleHeight) {
        this.standardStubbleHeight = standardStubbleHeight;
    }

    /**
     * Written out under its own name, and it returns 1 unless a setter call has replaced the
     * default.
     */
    @JsonProperty(value = "jobMileageType")
    public Integer getJobMileageType() {
        return jobMileageType;
    }

    @JsonIgnoreProperties(allowSetters = false)
    public void setJobMileageType(Integer jobMileageType) {
        this.jobMileageType = jobMileageType;
    }
}
