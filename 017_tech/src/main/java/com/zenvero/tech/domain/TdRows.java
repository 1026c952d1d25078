/*
 * Carries one TDengine-style insert job: the target database, super table and table names, the tag
 * columns, and a growing list of value rows. Callers fill it with the setters and addRow, then
 * hand it to TaosUtil.insertRows.
 */
package com.zenvero.tech.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TdRows implements Serializable {

    private String dbName;
    private String superTableName;
    private String tableName;

    private List<TdColumn> tags;

    /**
     * Starts as an empty list, so addRow works without calling setValues first; getValues returns
     * this live list rather than a copy.
     */
    private List<List<TdColumn>> values = new ArrayList<>();

    public void addRow(List<TdColumn> row) {
        values.add(row);
    }

    /**
     * Empties only the value rows; the names and tags stay set, so the object can be refilled for
     * the same table.
     */
    public void clear() {
        values.clear();
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getSuperTableName() {
        return superTableName;
    }

    public void setSuperTableName(String superTableName) {
        this.superTableName = superTableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<TdColumn> getTags() {
        return tags;
    }

    public void setTags(List<TdColumn> tags) {
        this.tags = tags;
    }

    public List<List<TdColumn>> getValues() {
        return values;
    }

    public void setValues(List<List<TdColumn>> values) {
        this.values = values;
    }
}
