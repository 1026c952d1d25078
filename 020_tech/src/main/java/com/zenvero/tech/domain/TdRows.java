/*
 * Holds one batch of rows bound for a single subtable of a super table, along with the tag values
 * that identify that subtable. Callers set the names and tags, append rows, and then pass the
 * object to an insert routine that reads it column by column.
 */
package com.zenvero.tech.domain;

import java.util.ArrayList;
import java.util.List;

public class TdRows {
    private String dbName;//数据库
    private String superTableName;//超级表
    private String tableName;//子表
    private List<TdColumn> tags;//标签列表
    private List<List<TdColumn>> values = new ArrayList<>();//数值列表,外层为行,内层为列
    
    /**
     * Rows keep the order of the calls. The insert code reads column names and types only from the
     * first row, so every row must list the same columns in the same order.
     */
    public void addRow(List<TdColumn> row) {
        values.add(row);
    }
    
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
