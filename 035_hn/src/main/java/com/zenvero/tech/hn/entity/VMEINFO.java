/*
 * Holds a terminal's vehicle, location and owner details as read from JSON keys such as TerminalNo
 * and VehicleNumber. The Gson annotations map those keys onto differently named fields. Two checks
 * compare a VMEINFO2 against this record. One reports a change in the cooperative or its region,
 * and the other reports a change in the vehicle or owner details. Their results let a caller
 * decide which kind of stored data differs.
 */
package com.zenvero.tech.hn.entity;

import cn.hutool.core.util.StrUtil;

import hbase.org.apache.hbase.thirdparty.com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

/**
 * The Gson names apply only to Gson. Jackson would read and write the Java property names instead,
 * such as VMEModel and OrgVMEID.
 */
public class VMEINFO implements Serializable {
    /**
     * The annotation comes from the Gson copy shaded inside the HBase client, so it affects only
     * that Gson.
     */
    @NotBlank
    @SerializedName("TerminalModel")  //终端型号
    private String VMEModel;
    @NotBlank
    @SerializedName("TerminalNo")  //终端编码
    private String OrgVMEID;
    @NotBlank
    @SerializedName("VehicleNumber")  //车牌号
    private String AmNo;
    @NotBlank
    @SerializedName("VehicleCategory")  //车类型
    private String AmType;
    /**
     * The external key VehicleModel fills the field VehicleNum. Code that reads getVehicleNum gets
     * the model value.
     */
    @NotBlank
    @SerializedName("VehicleModel")  //车型号
    private String VehicleNum;
    @NotBlank
    @SerializedName("Province")  //省
    private String ProName;
    @NotBlank
    @SerializedName("City")  //市
    private String CItyName;
    @NotBlank
    @SerializedName("District")  //县
    private String CountyName;
    @NotBlank
    @SerializedName("Town") //乡
    private String TownName;
    /**
     * The Cooperative key lands in VillName. checkCooperativeIsUpdate compares it first.
     */
    @NotBlank
    @SerializedName("Cooperative")  //村
    private String VillName;
    @NotBlank
    @SerializedName("OwnerName")  //车主姓名
    private String OwnerName;
    @NotBlank
    @SerializedName("OwnerPhone")  //车主电话
    private String OwnerTelNum;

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
     * Prints every field, including the owner's name and phone number.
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

    /**
     * Returns true as soon as the village or cooperative, province, city or county differs from
     * the given VMEINFO2, and false only if all four match. StrUtil.equals treats two nulls as
     * equal but null and "" as different. For example, city "A" against "A" passes, and county
     * null against "B" returns true. Town name is not compared. A null argument throws
     * NullPointerException.
     */
    public boolean checkCooperativeIsUpdate(VMEINFO2 vmeInfo) {
        if (!StrUtil.equals(getVillName(), vmeInfo.getVillName())) {
            return true;
        }
        if (!StrUtil.equals(getProName(), vmeInfo.getProName())) {
            return true;
        }
        if (!StrUtil.equals(getCItyName(), vmeInfo.getCItyName())) {
            return true;
        }
        if (!StrUtil.equals(getCountyName(), vmeInfo.getCountyName())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the plate, the type, the model, the owner name or the owner phone differs.
     * The type is compared with the amType argument, not with vmeInfo.getAmType(), so a caller can
     * pass a converted type value. For example, identical fields with phones "1" and "2" return
     * true. Terminal model and ID are not compared. A null vmeInfo throws NullPointerException.
     */
    public boolean checkVemIsUpdate(VMEINFO2 vmeInfo, String amType) {
        if (!StrUtil.equals(getAmNo(), vmeInfo.getAmNo())) {
            return true;
        }
        if (!StrUtil.equals(getAmType(), amType)) {
            return true;
        }
        if (!StrUtil.equals(getVehicleNum(), vmeInfo.getVehicleNum())) {
            return true;
        }
        if (!StrUtil.equals(getOwnerName(), vmeInfo.getOwnerName())) {
            return true;
        }
        if (!StrUtil.equals(getOwnerTelNum(), vmeInfo.getOwnerTelNum())) {
            return true;
        }
        return false;
    }
}
