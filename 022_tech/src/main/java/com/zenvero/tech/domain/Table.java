/*
 * Collects one child table's rows and tag values under its database, super table and table names.
 * It also keeps running sets of the column and tag names seen. Rows of differing shape therefore
 * leave columnNames holding the union of their keys. The getters return the live collections, so
 * edits made through them do not update the name sets.
 */
package com.zenvero.tech.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Table {
    private String databaseName;
    private String superTableName;
    private String tableName;
    private List<Row> rows = new ArrayList<>();
    private Map<String, Object> tags = new HashMap<>();
    private Set<String> columnNames = new HashSet<>();
    private Set<String> tagNames = new HashSet<>();

    public Table() {
    }

    /**
     * A repeated tag name overwrites the stored value and stays once in tagNames.
     */
    public void addTag(String tagName, String tagValue) {
        tags.put(tagName, tagValue);
        tagNames.add(tagName);
    }

    public void addRow(Row row) {
        rows.add(row);
        // Only keys present now are recorded; columns added to the row later are missed.
        row.getColumns().forEach((columnName, columnValue) -> {
            columnNames.add(columnName);
        });
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getSuperTableName() {
        return superTableName;
    }

    public void setSuperTableName(String superTableName) {
        this.superTableName = superTableName;
    }

    public List<Row> getRows() {
        return rows;
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    public Set<String> getColumnNames() {
        return columnNames;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Set<String> getTagNames() {
        return tagNames;
    }
}
