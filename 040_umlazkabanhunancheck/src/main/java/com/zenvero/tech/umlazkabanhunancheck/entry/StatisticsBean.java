package com.zenvero.tech.umlazkabanhunancheck.entry;

/**
 * A device's job area summed over a month or a day, as text, and the statistics table of that month
 * or day (farm_month_yyyyMM, farm_day_yyyyMMdd).
 */
public class StatisticsBean {
    private String jobArea;
    private String tableName;

    public String getJobArea() {
        return jobArea;
    }

    public void setJobArea(String jobArea) {
        this.jobArea = jobArea;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
