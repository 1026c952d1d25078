/*
 * Writes rows into a TDengine child table through the driver's column-wise parameter binding,
 * using an insert that names the super table in a USING ... TAGS clause. insertRows builds one
 * parameterized statement from the tag names and the first row's column names, then splits the
 * rows into chunks. For each chunk it opens a connection, binds the table name, tags and column
 * lists, and executes. setTags and setColumns walk the tag and column positions and pass each one
 * to setTypeAndValue. That method picks a typed setter from the numeric type code and converts the
 * values with Hutool Convert.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.taosdata.jdbc.TSDBPreparedStatement;
import com.zenvero.tech.domain.TdColumn;
import com.zenvero.tech.domain.TdRows;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class TaosUtil implements Serializable {

    /**
     * Hutool logger resolved for the calling class; it records a failed chunk before the exception
     * is rethrown.
     */
    Log log = LogFactory.get();

    /**
     * Every chunk borrows its own connection from this source and closes it through
     * try-with-resources.
     */
    final DataSource dataSource;

    public TaosUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * getValues() must hold at least one row, because column names come from the first row. Every
     * row must list its columns in that same order and count, and tags are bound in the order of
     * getTags().
     */
    public void insertRows(TdRows tdRows, int batch) {

        // A zero or negative batch is raised to 1, so every chunk holds at least one row.
        if (batch < 1) {
            batch = 1;
        }
        //表名 ``
        String dbNameTbName = StrUtil.format("`{}`.`{}`", tdRows.getDbName(), tdRows.getTableName());
        //tag ``
        final List<String> tagNames = new ArrayList<>();
        for (TdColumn tag : tdRows.getTags()) {
            tagNames.add(StrUtil.format("`{}`", tag.getName()));
        }
        //rows的name ``
        final List<String> columnNames = new ArrayList<>();
        for (TdColumn tdColumn : tdRows.getValues().get(0)) {
            columnNames.add(StrUtil.format("`{}`", tdColumn.getName()));
        }
        StringBuilder sql = new StringBuilder();
        // Example: tags a,b and columns ts,v in database d and super table st give "insert into ?
        // using `d`.`st` (`a`,`b`) tags (?,?) (`ts`,`v`) values (?,?)". The leading ? is the child
        // table that setTableName fills, and nCopies makes one ? per tag and per column.
        String sqlTemplate = StrUtil.format("insert into ? using `{}`.`{}` ({}) tags ({}) ({}) values ({})",
                tdRows.getDbName(),
                tdRows.getSuperTableName(),
                CollUtil.join(tagNames, ","),
                String.join(",", Collections.nCopies(tagNames.size(), "?")),
                CollUtil.join(columnNames, ","),
                String.join(",", Collections.nCopies(columnNames.size(), "?"))).toString();
        sql.append(sqlTemplate);
        // CollUtil.split cuts the rows into consecutive chunks of at most batch rows; for example,
        // 5 rows with batch 2 give chunks of 2, 2 and 1, so three statements run.
        final List<List<List<TdColumn>>> listFun = CollUtil.split(tdRows.getValues(), batch);
        // An exception in one chunk is logged and thrown to the caller; later chunks do not run, and
        // earlier ones stay written.
        listFun.forEach(subRows -> {
            // Each chunk gets a fresh connection and statement, so the table name and tags are
            // bound again every time; both are closed when the chunk ends, even on failure.
            try (Connection conn = dataSource.getConnection();
                 TSDBPreparedStatement stmt = conn.prepareStatement(sql.toString()).unwrap(TSDBPreparedStatement.class)) {
                stmt.setTableName(dbNameTbName);
                setTags(tdRows, tagNames, stmt);
                setColumns(subRows, columnNames, stmt);
                // With column-wise binding each setter already received a whole list per column,
                // so one addBatch covers every row of the chunk.
                stmt.columnDataAddBatch();
                stmt.columnDataExecuteBatch();
            } catch (Exception e) {
                log.error(e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Binds tag i at zero-based position i; the loop length comes from tagNames, which was built
     * from the same getTags() list, so the two stay aligned.
     */
    private static void setTags(TdRows tdRows, List<String> tagNames, TSDBPreparedStatement stmt) throws SQLException {

        for (int i = 0; i < tagNames.size(); i++) {
            final TdColumn tag = tdRows.getTags().get(i);
            final int type = tag.getType();
            final Object value = tag.getValue();
            // A null tag is bound as a typed null instead of going through a conversion.
            if (value == null) {
                stmt.setTagNull(i, type);
                continue;
            }
            setTypeAndValue(0, stmt, i, type, value);
        }
    }

    /**
     * Turns row-major chunk data into one list per column, collecting position i of every row.
     * Example: rows [[t1,1.5],[t2,2.0]] give [t1,t2] for column 0 and [1.5,2.0] for column 1.
     */
    private static void setColumns(List<List<TdColumn>> rows, List<String> columnNames, TSDBPreparedStatement stmt) throws SQLException {

        for (int i = 0; i < columnNames.size(); i++) {
            // The column type is read from the chunk's first row only, and later rows are assumed
            // to share it.
            final int type = rows.get(0).get(i).getType();
            // A new list is built per column, so the in-place replacements in setTypeAndValue
            // touch only this list and not the lists held by TdRows.
            ArrayList value = new ArrayList();
            for (List<TdColumn> row : rows) {
                value.add(row.get(i).getValue());
            }
            setTypeAndValue(1, stmt, i, type, value);
        }
    }


    /**
     * 设置类型与值
     *
     * @param tagOrColumn 0:tag, 1:column
     * @param stmt        stmt
     * @param i           index
     * @param type        type
     * @param value       value
     * @throws SQLException ex
     */
    private static void setTypeAndValue(int tagOrColumn, TSDBPreparedStatement stmt, int i, int type, Object value) throws SQLException {

        // For columns (tagOrColumn 1) value is the list built by setColumns. For tags it is one
        // value and listValue stays null, so tags must only ever reach the tag branches.
        ArrayList listValue = null;
        int maxLen = 0;
        if (tagOrColumn == 1) {
            listValue = (ArrayList) value;
        }
        // Each code selects a setter pair: a tag setter for one converted value, or a column
        // setter for the list after each entry is converted in place. Codes 2/11, 3/12, 4/13 and
        // 5/14 share the byte, short, int and long setters.
        switch (type) {
            case 9:
                if (tagOrColumn == 0) {
                    stmt.setTagTimestamp(i, Convert.toLong(value));
                } else {
                    for (int k = 0; k < listValue.size(); k++) {
                        listValue.set(k, Convert.toLong(listValue.get(k)));
                    }
                    stmt.setTimestamp(i, listValue);//注意这里可以直接设置List<Long>
                }
                break;
            case 1:
                if (tagOrColumn == 0) {
                    stmt.setTagBoolean(i, Convert.toBool(value));
                } else {
                    for (int k = 0; k < listValue.size(); k++) {
                        listValue.set(k, Convert.toBool(listValue.get(k)));
                    }
                    stmt.setBoolean(i, listValue);
                }
                break;
            case 2:
            case 11:
                if (tagOrColumn == 0) {
                    stmt.setTagByte(i, Convert.toByte(value));
                } else {
                    for (int k = 0; k < listValue.size(); k++) {
                        listValue.set(k, Convert.toByte(listValue.get(k)));
                    }
                    stmt.setByte(i, listValue);
                }
                break;
            case 3:
            case 12:
                if (tagOrColumn == 0) {
                    stmt.setTagShort(i, Convert.toShort(value));
                } else {
                    for (int k = 0; k < listValue.size(); k++) {
                        listValue.set(k, Convert.toShort(listValue.get(k)));
                    }
                    stmt.setShort(i, listValue);
                }
                break;
            case 4:
            case 13:
                if (tagOrColumn == 0) {
                    stmt.setTagInt(i, Convert.toInt(value));
                } else {
                    for (int k = 0; k < listValue.size(); k++) {
                        listValue.set(k, Convert.toInt(listValue.get(k)));
                    }
                    stmt.setInt(i, listValue);
                }
                break;
            case 5:
            case 14:
                if (tagOrColumn == 0) {
                    stmt.setTagLong(i, Convert.toLong(value));
                } else {
                    for (int k = 0; k < listValue.size(); k++) {
                        listValue.set(k, Convert.toLong(listValue.get(k)));
                    }
                    stmt.setLong(i, listValue);
                }
                break;
            case 6:
                if (tagOrColumn == 0) {
                    stmt.setTagFloat(i, Convert.toFloat(value));
                } else {
                    for (int k = 0; k < listValue.size(); k++) {
                        listValue.set(k, Convert.toFloat(listValue.get(k)));
                    }
                    stmt.setFloat(i, listValue);
                }
                break;
            case 7:
                if (tagOrColumn == 0) {
                    stmt.setTagDouble(i, Convert.toDouble(value));
                } else {
                    for (int k = 0; k < listValue.size(); k++) {
                        listValue.set(k, Convert.toDouble(listValue.get(k)));
                    }
                    stmt.setDouble(i, listValue);
                }
                break;
            case 8:
                if (tagOrColumn == 0) {
                    stmt.setTagString(i, Convert.toStr(value));
                } else {
                    // Code 8 columns go through setStr, which also works out the string width to
                    // pass.
                    setStr(stmt, i, listValue, maxLen);
                }
                break;
            case 10:
                if (tagOrColumn == 0) {
                    stmt.setTagNString(i, Convert.toStr(value));
                } else {
                    // Same width scan as setStr but bound with setNString. maxLen ends as the
                    // longest non-null string, so "ab", null, "xyz" give 3, and it stays 0 if
                    // every entry is null.
                    for (int k = 0; k < listValue.size(); k++) {
                        String str = Convert.toStr(listValue.get(k));
                        if (str != null && maxLen < str.length()) {
                            maxLen = str.length();
                        }
                        listValue.set(k, str);
                    }
                    stmt.setNString(i, listValue, maxLen);
                }
                break;
            case 15:
                if (tagOrColumn == 0) {
                    stmt.setTagJson(i, Convert.toStr(value));
                } else {
                    // Code 15 columns are bound with setString like code 8; only the tag path uses
                    // setTagJson.
                    setStr(stmt, i, listValue, maxLen);
                }
                break;
            default:
                // An unknown type code aborts the whole chunk, and insertRows logs and rethrows the
                // exception.
                throw new SQLException("不支持的类型：" + type);
        }
    }

    /**
     * maxLen arrives as 0 from setTypeAndValue and is raised to the length of the longest
     * converted string before setString. Null entries stay null and add no length.
     */
    private static void setStr(TSDBPreparedStatement stmt, int i, ArrayList listValue, int maxLen) throws SQLException {
        for (int k = 0; k < listValue.size(); k++) {
            String str = Convert.toStr(listValue.get(k));
            if (str != null && maxLen < str.length()) {
                maxLen = str.length();
            }
            listValue.set(k, str);
        }
        stmt.setString(i, listValue, maxLen);
    }
}
