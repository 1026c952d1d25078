package com.taosdata.jdbc.ws;

import com.taosdata.jdbc.TSDBPreparedStatement;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Part of the TDengine driver stand-in: the WebSocket form of the bound insert, one value a column set
 * at a time and a row added with addBatch; the rest as {@link TSDBPreparedStatement}. A value's index is
 * 1-based, as in any JDBC PreparedStatement; a tag's stays 0-based.
 */
public class TSWSPreparedStatement extends TSDBPreparedStatement {

    public TSWSPreparedStatement(Connection connection, String sql) {
        super(connection, sql);
    }

    @Override
    protected void setColumn(int index, Object value) {
        super.setColumn(index - 1, value);
    }

    public void setNull(int index, int type) {
        setColumn(index, null);
    }

    public void setBoolean(int index, boolean value) {
        setColumn(index, value);
    }

    public void setByte(int index, byte value) {
        setColumn(index, value);
    }

    public void setShort(int index, short value) {
        setColumn(index, value);
    }

    public void setInt(int index, int value) {
        setColumn(index, value);
    }

    public void setLong(int index, long value) {
        setColumn(index, value);
    }

    public void setFloat(int index, float value) {
        setColumn(index, value);
    }

    public void setDouble(int index, double value) {
        setColumn(index, value);
    }

    public void setString(int index, String value) {
        setColumn(index, value);
    }

    public void setNString(int index, String value) {
        setColumn(index, value);
    }

    public void addBatch() {
        rows.add(columns.toArray());
        columns.clear();
    }

    public int[] executeBatch() throws SQLException {
        columnDataExecuteBatch();
        return new int[0];
    }
}
