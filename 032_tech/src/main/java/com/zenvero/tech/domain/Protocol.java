/*
 * Mutable holder for a GPS time, a protocol string, a params3 value, a tag and a table name, with
 * plain getters and setters and no validation, so every field stays null until it is set.
 */
package com.zenvero.tech.domain;

public class Protocol {

    /**
     * Boxed Long, so an unset time reads as null rather than zero.
     */
    private Long gpsTime;
    private String protocol;
    private String params3;
    private String tag;
    private String tableName;

    public Long getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(Long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getParams3() {
        return params3;
    }

    public void setParams3(String params3) {
        this.params3 = params3;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

}
