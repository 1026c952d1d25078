/*
 * A plain holder for a registered terminal. It carries the terminal number, model and SIM, the
 * owning organisation and cooperative, a four-level location, vehicle identifiers and type, and
 * owner contact details. All fields are Strings, and the class has no validation or mapping
 * annotations.
 */
package com.zenvero.tech.hn.entity;

import java.io.Serializable;

/**
 * Bean tools that go through the accessors see lower-camel property names such as terminalModel,
 * simCard and ownerPhone, whatever the case of the field names.
 */
public class RegisterTerminal implements Serializable {

    /**
     * Only this field starts in lower case. Because the accessors are named the same way for every
     * field, the property names stay uniform.
     */
    private String terminalNo      ;
    private String TerminalModel   ;
    private String SimCard         ;
    private String OrgName         ;
    private String CooperationName ;
    private String ProvinceName    ;
    /**
     * City, county and town sit below ProvinceName, but the class does not enforce that order.
     */
    private String CityName        ;
    private String CountyName      ;
    private String Town            ;
    /**
     * VehicleNo and VehicleNum are separate fields with separate accessors, so setting one leaves
     * the other unchanged.
     */
    private String VehicleNo       ;
    private String OwnerName       ;
    /**
     * The phone number is kept as text, so leading zeros and separators are preserved as given.
     */
    private String OwnerPhone      ;
    private String VehicleNum      ;
    private String VehicleType     ;
    /**
     * The last field declared, but its accessors come first in the class. Their order has no
     * effect on mapping.
     */
    private String VehicleModel    ;

    /**
     * Accessors are plain reads and writes, with no trimming or null handling.
     */
    public String getVehicleModel() {
        return VehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        VehicleModel = vehicleModel;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getTerminalModel() {
        return TerminalModel;
    }

    public void setTerminalModel(String terminalModel) {
        TerminalModel = terminalModel;
    }

    public String getSimCard() {
        return SimCard;
    }

    public void setSimCard(String simCard) {
        SimCard = simCard;
    }

    public String getOrgName() {
        return OrgName;
    }

    public void setOrgName(String orgName) {
        OrgName = orgName;
    }

    public String getCooperationName() {
        return CooperationName;
    }

    public void setCooperationName(String cooperationName) {
        CooperationName = cooperationName;
    }

    public String getProvinceName() {
        return ProvinceName;
    }

    public void setProvinceName(String provinceName) {
        ProvinceName = provinceName;
    }

    public String getCityName() {
        return CityName;
    }

    public void setCityName(String cityName) {
        CityName = cityName;
    }

    public String getCountyName() {
        return CountyName;
    }

    public void setCountyName(String countyName) {
        CountyName = countyName;
    }

    public String getTown() {
        return Town;
    }

    public void setTown(String town) {
        Town = town;
    }

    public String getVehicleNo() {
        return VehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        VehicleNo = vehicleNo;
    }

    public String getOwnerName() {
        return OwnerName;
    }

    public void setOwnerName(String ownerName) {
        OwnerName = ownerName;
    }

    public String getOwnerPhone() {
        return OwnerPhone;
    }

    public void setOwnerPhone(String ownerPhone) {
        OwnerPhone = ownerPhone;
    }

    public String getVehicleNum() {
        return VehicleNum;
    }

    public void setVehicleNum(String vehicleNum) {
        VehicleNum = vehicleNum;
    }

    public String getVehicleType() {
        return VehicleType;
    }

    public void setVehicleType(String vehicleType) {
        VehicleType = vehicleType;
    }
}
