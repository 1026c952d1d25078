/*
 * A plain mutable holder for one device's split track record: several times, the device id, an
 * update type, a block index, a total point count and a list of string entries. Every scalar is
 * kept as a String, and the getters and setters only read and write the fields, with no parsing or
 * checks. Any numeric or time value must be converted by the code that reads it.
 */
package com.zenvero.tech.bean;

import java.util.List;

public class SplitBean {
    /**
     * 结束时间
     */
    private String endtime;
    /**
     * 网关时间
     */
    private String TIME;
    /**
     * 更新时间
     */
    private String updateTime;
    /**
     * 开始时间
     */
    private String starttime;
    /**
     * 设备号
     */
    private String did;
    /**
     * 更新类型
     */
    private String updateType;
    /**
     * blockNumber,rowkey索引
     */
    private String blockNumber;
    /**
     * 总轨迹点数
     */
    private String sumPoints;
    /**
     * 拆分数据列表
     */
    private List<String> list;

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getTIME() {
        return TIME;
    }

    public void setTIME(String TIME) {
        this.TIME = TIME;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(String blockNumber) {
        this.blockNumber = blockNumber;
    }

    /**
     * The point total is kept as text, so a caller needing a number must parse it and deal with
     * null or non-numeric input itself.
     */
    public String getSumPoints() {
        return sumPoints;
    }

    public void setSumPoints(String sumPoints) {
        this.sumPoints = sumPoints;
    }

    /**
     * Returns the stored list reference itself, so changes made through it show up in this bean;
     * it is null until setList is called.
     */
    public List<String> getList() {
        return list;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setList(List<String> list) {
        this.list = list;
    }
}
