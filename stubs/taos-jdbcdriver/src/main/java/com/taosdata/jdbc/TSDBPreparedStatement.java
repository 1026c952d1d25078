/*
 * Collects the tag values for one sub-table in an array, and its column lists by index.
 * columnDataAddBatch turns the lists into rows, and columnDataExecuteBatch hands those rows and a
 * copy of the tags to TaosSql.insert. After that the rows are gone, but the tags stay set for the
 * next batch.
 */
package com.taosdata.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Part of the TDengine driver stand-in: the bound {@code INSERT INTO ? USING st [(tags)] TAGS (?..)
 * [(columns)] VALUES (?..)} of one sub-table at a time (setTableName), its tags and its columns given as
 * lists, rows added with columnDataAddBatch and written, on MariaDB, with columnDataExecuteBatch.
 * Indexes are 0-based, tags and columns each.
 */
public class TSDBPreparedStatement implements AutoCloseable {

    protected final Connection connection;
    protected final String stable;
    protected final List<String> tagNames;
    protected final List<String> columnNames;
    protected final Object[] tags;
    protected final List<Object> columns = new ArrayList<>();
    protected final List<Object[]> rows = new ArrayList<>();
    protected String tableName;

    public TSDBPreparedStatement(Connection connection, String sql) {
        this.connection = connection;
        Matcher matcher = TaosSql.PREPARED_INSERT.matcher(sql);
        matcher.matches();
        stable = matcher.group(1);
        tagNames = names(matcher.group(2));
        columnNames = names(matcher.group(4));
        tags = new Object[matcher.group(3).split(",").length];
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        if (list != null) {
            for (String name : list.split(",")) {
                names.add(name.trim());
            }
        }
        return names;
    }

    /**
     * A statement on the same connection, e.g. {@code use db}.
     */
    public int executeUpdate(String sql) throws SQLException {
        try (Statement statement = TaosSql.connection(connection).createStatement()) {
            return statement.executeUpdate(sql);
        }
    }

    public boolean execute(String sql) throws SQLException {
        executeUpdate(sql);
        return false;
    }

    public void setTableName(String name) {
        tableName = name;
    }

    /**
     * The type is ignored here, so a null tag is stored as SQL NULL whatever type it has.
     */
    public void setTagNull(int index, int type) {
        tags[index] = null;
    }

    public void setTagBoolean(int index, boolean value) {
        tags[index] = value;
    }

    public void setTagByte(int index, byte value) {
        tags[index] = value;
    }

    public void setTagShort(int index, short value) {
        tags[index] = value;
    }

    public void setTagInt(int index, int value) {
        tags[index] = value;
    }

    public void setTagLong(int index, long value) {
        tags[index] = value;
    }

    public void setTagFloat(int index, float value) {
        tags[index] = value;
    }

    public void setTagDouble(int index, double value) {
        tags[index] = value;
    }

    public void setTagTimestamp(int index, long value) {
        tags[index] = value;
    }

    public void setTagString(int index, String value) {
        tags[index] = value;
    }

    public void setTagNString(int index, String value) {
        tags[index] = value;
    }

    public void setTagJson(int index, String value) {
        tags[index] = value;
    }

    protected void setColumn(int index, Object values) {
        while (columns.size() <= index) {
            columns.add(null);
        }
        columns.set(index, values);
    }

    public void setBoolean(int index, ArrayList<Boolean> values) {
        setColumn(index, values);
    }

    public void setByte(int index, ArrayList<Byte> values) {
        setColumn(index, values);
    }

    public void setShort(int index, ArrayList<Short> values) {
        setColumn(index, values);
    }

    public void setInt(int index, ArrayList<Integer> values) {
        setColumn(index, values);
    }

    public void setLong(int index, ArrayList<Long> values) {
        setColumn(index, values);
    }

    public void setFloat(int index, ArrayList<Float> values) {
        setColumn(index, values);
    }

    public void setDouble(int index, ArrayList<Double> values) {
        setColumn(index, values);
    }

    public void setTimestamp(int index, ArrayList<Long> values) {
        setColumn(index, values);
    }

    /**
     * TDengine's driver takes the size as the column's largest length; here it is ignored.
     */
    public void setString(int index, ArrayList<String> values, int size) {
        setColumn(index, values);
    }

    public void setNString(int index, ArrayList<String> values, int size) {
        setColumn(index, values);
    }

    /**
     * The rows the column lists hold (row i is element i of each).
     */
    public void columnDataAddBatch() {
        int count = ((List<?>) columns.get(0)).size();
        for (int row = 0; row < count; row++) {
            Object[] values = new Object[columns.size()];
            for (int column = 0; column < values.length; column++) {
                values[column] = ((List<?>) columns.get(column)).get(row);
            }
            rows.add(values);
        }
        columns.clear();
    }

    public void columnDataExecuteBatch() throws SQLException {
        TaosSql.insert(connection, stable, tableName, tagNames, Arrays.copyOf(tags, tags.length), columnNames, rows);
        rows.clear();
    }

    public void columnDataClearBatch() {
        rows.clear();
        columns.clear();
    }

    public void columnDataCloseBatch() {
        columnDataClearBatch();
    }

    @Override
    public void close() {
        columnDataClearBatch();
    }
}
