/*
 * Holds one record as column-name-to-value pairs; re-adding a name replaces its earlier value.
 */
package com.zenvero.tech.domain;

import java.util.HashMap;
import java.util.Map;

public class Row {
    private Map<String, Object> columns = new HashMap<>();

    public Row() {
    }

    public void addColumn(String columnName, Object columnValue) {
        columns.put(columnName, columnValue);
    }

    public Map<String, Object> getColumns() {
        return columns;
    }
}
