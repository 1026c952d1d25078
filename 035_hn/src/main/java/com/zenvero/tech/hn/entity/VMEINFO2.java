/*
 * Holds terminal and vehicle details submitted as JSON whose keys match VMEINFO's Java field
 * names, plus an organisation name. Bean validation rejects the object if any of the thirteen
 * fields is null, empty or whitespace only. Each rejection carries its own message, naming the
 * field in Chinese. VMEINFO's two check methods read this object's getters to detect changes in
 * cooperative and region or in vehicle and owner details.
 */
package com.zenvero.tech.hn.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

/**
 * The JSON keys here, such as OrgVMEID and CItyName, equal VMEINFO's Java field names. VMEINFO
 * instead reads the TerminalNo-style keys through Gson.
 */
public class VMEINFO2 implements Serializable {
    @NotBlank(message = "终端型号不能为空")
    @JsonProperty("VMEModel")
    private String VMEModel;
    @NotBlank(message = "终端编号不能为空")
    @JsonProperty("OrgVMEID")
    private String OrgVMEID;
    @NotBlank(message = "农机牌号不能为空")
    @JsonProperty("AmNo")
    private String AmNo;
    @NotBlank(message = "农机类型不能为空")
    @JsonProperty("AmType")
    private String AmType;
    /**
     * VehicleNum holds the vehicle model, matching the field of the same name in VMEINFO.
     */
    @NotBlank(message = "农机型号不能为空")
    @JsonProperty("VehicleNum")
    private String VehicleNum;
    @NotBlank(message = "所属省不能为空")
    @JsonProperty("ProName")
    private String ProName;
    @NotBlank(message = "所属市不能为空")
    @JsonProperty("CItyName")
    private String CItyName;
    @NotBlank(message = "所属区县不能为空")
    @JsonProperty("CountyName")
    private String CountyName;
    @NotBlank(message = "所属乡镇不能为空")
    @JsonProperty("TownName")
    private String TownName;
    /**
     * Compared first by VMEINFO.checkCooperativeIsUpdate. VillName, ProName, CItyName and
     * CountyName together decide whether the cooperative changed.
     */
    @NotBlank(message = "所属村组/合作社不能为空")
    @JsonProperty("VillName")
    private String VillName;
    /**
     * Owner name and phone, together with AmNo and VehicleNum, are what VMEINFO.checkVemIsUpdate
     * compares. AmType is not read by that check, because the caller passes the type separately.
     */
    @NotBlank(message = "车主姓名不能为空")
    @JsonProperty("OwnerName")
    private String OwnerName;
    @NotBlank(message = "车主电话不能为空")
    @JsonProperty("OwnerTelNum")
    private String OwnerTelNum;

    /**
     * The only lower-case key and the only field VMEINFO lacks. It is required here but plays no
     * part in either change check.
     */
    @NotBlank(message = "机构名称不能为空")
    @JsonProperty("orgName")
    private String orgName;

    /**
     * These getters are what VMEINFO's check methods call. Renaming one breaks those comparisons
     * at compile time.
     */
    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getVMEModel() {
        return VMEModel;
    }

    public void setVMEModel(String VMEModel) {
        this.VMEModel = VMEModel;
    }

    public String getOrgVMEID() {
        return OrgVMEID;
    }

    public void setOrgVMEID(String orgVMEID) {
        OrgVMEID = orgVMEID;
    }

    public String getAmNo() {
        return AmNo;
    }

    public void setAmNo(String amNo) {
        AmNo = amNo;
    }

    public String getAmType() {
        return AmType;
    }

    public void setAmType(String amType) {
        AmType = amType;
    }

    public String getVehicleNum() {
        return VehicleNum;
    }

    public void setVehicleNum(String vehicleNum) {
        VehicleNum = vehicleNum;
    }

    public String getProName() {
        return ProName;
    }

    public void setProName(String proName) {
        ProName = proName;
    }

    public String getCItyName() {
        return CItyName;
    }

    public void setCItyName(String CItyName) {
        this.CItyName = CItyName;
    }

    public String getCountyName() {
        return CountyName;
    }

    public void setCountyName(String countyName) {
        CountyName = countyName;
    }

    public String getTownName() {
        return TownName;
    }

    public void setTownName(String townName) {
        TownName = townName;
    }

    public String getVillName() {
        return VillName;
    }

    public void setVillName(String villName) {
        VillName = villName;
    }

    public String getOwnerName() {
        return OwnerName;
    }

    public void setOwnerName(String ownerName) {
        OwnerName = ownerName;
    }

    public String getOwnerTelNum() {
        return OwnerTelNum;
    }

    public void setOwnerTelNum(String ownerTelNum) {
        OwnerTelNum = ownerTelNum;
    }

    /**
     * Lists the twelve fields shared with VMEINFO, in the same order and with the same labels, so
     * log lines for the two types line up. orgName is not included.
     */
    @Override
    public String toString() {
        return "VMEINFO{" +
                "VMEModel='" + VMEModel + '\'' +
                ", OrgVMEID='" + OrgVMEID + '\'' +
                ", AmNo='" + AmNo + '\'' +
                ", AmType='" + AmType + '\'' +
                ", VehicleNum='" + VehicleNum + '\'' +
                ", ProName='" + ProName + '\'' +
                ", CItyName='" + CItyName + '\'' +
                ", CountyName='" + CountyName + '\'' +
                ", TownName='" + TownName + '\'' +
                ", VillName='" + VillName + '\'' +
                ", OwnerName='" + OwnerName + '\'' +
                ", OwnerTelNum='" + OwnerTelNum + '\'' +
                '}';
    }
}
