/*
 * Writes rows into a TDengine super table using its JDBC prepared statement with column-wise
 * parameter binding. insertRows builds one "insert into ? using ... TAGS (...) (...) values (...)"
 * statement from the tag names and the first row's column names, then switches to the target
 * database. For each page of rows it binds the subtable name, the tags and that page's column
 * values, and executes them. setTags and setColumns map the same integer type codes to the
 * driver's setters, and addPlaceholder keeps the count of "?" marks equal to the count of names.
 * Each call takes a new connection from the DataSource and closes it when the call ends.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.PageUtil;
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
import java.util.List;

import javax.sql.DataSource;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class TaosUtil implements Serializable {

    Log log = LogFactory.get();
    final DataSource dataSource;

    public TaosUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Prepares the SQL, unwraps it to the driver's statement and hands it to the callback. Any
     * exception, including one from the callback, is only logged, so the caller cannot tell that
     * the call failed.
     */
    public void execute(String sql, TSDBPreparedStatementCallback callback) {
        try (Connection conn = dataSource.getConnection();
            TSDBPreparedStatement stmt = conn.prepareStatement(sql).unwrap(TSDBPreparedStatement.class);
        ) {
            callback.execute(stmt);
        } catch (Exception e) {
            log.error(e);
        }
    }
    
    /**
     * Requires at least one row, and every row must have the same columns, in the same order and
     * with the same type codes, as the first row, because names and types are read only from that
     * row.
     */
    public void insertRows(TdRows tdRows, int batch) {
        List<String> tagNames = new ArrayList<>();
        for (TdColumn tag : tdRows.getTags()) {
            tagNames.add(StrUtil.format("`{}`", tag.getName()));
        }
    
        List<String> columnNames = new ArrayList<>();
        for (TdColumn tdColumn : tdRows.getValues().get(0)) {
            columnNames.add(StrUtil.format("`{}`", tdColumn.getName()));
        }
    
        StringBuilder sql = new StringBuilder();
        // 编写 SQL
        sql.append("insert into ? using ").append(StrUtil.format("`{}`", tdRows.getSuperTableName())).append(" ( ").append(CollUtil.join(tagNames, ",")).append(" ) ");
        sql.append(" TAGS ").append(" ( ");
        addPlaceholder(tagNames, sql);
        sql.append(" ) ");
        sql.append(" ( ").append(CollUtil.join(columnNames, ",")).append(" ) ");
        sql.append(" values ").append(" ( ");
        addPlaceholder(columnNames, sql);
        sql.append(" ) ");
        
        try (Connection conn = dataSource.getConnection();
             TSDBPreparedStatement stmt = conn.prepareStatement(sql.toString()).unwrap(TSDBPreparedStatement.class);
        ) {

            // Selecting the database here makes the unqualified super table name resolve within it
            // for the inserts that follow on this connection.
            stmt.executeUpdate(StrUtil.format("use {}", tdRows.getDbName()));
            
            List<List<TdColumn>> rows = tdRows.getValues();
            // totalPage rounds up, so 250 rows with a batch of 100 give three pages.
            for (int i = 0; i < PageUtil.totalPage(rows.size(), batch); i++) {
                int start = PageUtil.getStart(i, batch);
                int end = start + batch;
                List<List<TdColumn>> subList = ListUtil.sub(rows, start, end);
    
                // The name, the tags and one page of columns are all bound before each
                // add-and-execute.
                stmt.setTableName(quoteIdentifier(tdRows.getTableName()));
                setTags(tdRows, tagNames, stmt);
                
                setColumns(subList, columnNames, stmt);
                
                stmt.columnDataAddBatch();
                stmt.columnDataExecuteBatch();
            }
        
        } catch (Exception e) {
            // The failure is logged with the database, the table and the total row count, then
            // rethrown unchecked so that the caller's task fails.
            log.error(e);
            log.error("插入失败{}.`{}` {}条", tdRows.getDbName(), tdRows.getTableName(), tdRows.getValues().size());
            throw new RuntimeException(e);
        }
    }

    /**
     * For each column index i, collects that column's value from every row in the page, converts
     * it by the first row's type code, and binds the whole list at index i. The index follows the
     * order of columnNames.
     */
    private static void setColumns(List<List<TdColumn>> rows, List<String> columnNames, TSDBPreparedStatement stmt) throws SQLException {
        for (int i = 0; i < columnNames.size(); i++) {
            int type = rows.get(0).get(i).getType();
            ArrayList list = new ArrayList<>();
            for (List<TdColumn> row : rows) {
                list.add(row.get(i).getValue());
            }
            // For string types, maxLen becomes the length of the longest value and is passed as
            // the binding width. For example, "ab" and "abcd" give 4. Null values are not counted.
            int maxLen = 0;
            switch (type) {
                case 1:
                    for (int j = 0; j < list.size(); j++) {list.set(j, Convert.toBool(list.get(j)));}
                    stmt.setBoolean(i, list);
                    break;
                case 2:
                case 11:
                    for (int j = 0; j < list.size(); j++) {list.set(j, Convert.toByte(list.get(j)));}
                    stmt.setByte(i, list);
                    break;
                case 3:
                case 12:
                    for (int j = 0; j < list.size(); j++) {list.set(j, Convert.toShort(list.get(j)));}
                    stmt.setShort(i, list);
                    break;
                case 4:
                case 13:
                    for (int j = 0; j < list.size(); j++) {list.set(j, Convert.toInt(list.get(j)));}
                    stmt.setInt(i, list);
                    break;
                case 5:
                case 14:
                    for (int j = 0; j < list.size(); j++) {list.set(j, Convert.toLong(list.get(j)));}
                    stmt.setLong(i, list);
                    break;
                case 6:
                    for (int j = 0; j < list.size(); j++) {list.set(j, Convert.toFloat(list.get(j)));}
                    stmt.setFloat(i, list);
                    break;
                case 7:
                    for (int j = 0; j < list.size(); j++) {list.set(j, Convert.toDouble(list.get(j)));}
                    stmt.setDouble(i, list);
                    break;
                case 9:
                    for (int j = 0; j < list.size(); j++) {list.set(j, Convert.toLong(list.get(j)));}
                    stmt.setTimestamp(i, list);
                    break;
                case 10:
                    for (int j = 0; j < list.size(); j++) {
                        String str = Convert.toStr(list.get(j));
                        if (str != null && maxLen < str.length()) {
                            maxLen = str.length();
                        }
                        list.set(j, str);
                    }
                    stmt.setNString(i, list, maxLen);
                    break;
                // Any code without its own case, including code 8, is bound as a string.
                default:
                    for (int j = 0; j < list.size(); j++) {
                        String str = Convert.toStr(list.get(j));
                        if (str != null && maxLen < str.length()) {
                            maxLen = str.length();
                        }
                        list.set(j, str);
                    }
                    stmt.setString(i, list, maxLen);
            }
        }
    }
    
    /**
     * Binds each tag by position as a single converted value. It uses the same codes as
     * setColumns, plus 8 for string and 15 for JSON, and any other code binds a null tag.
     */
    private static void setTags(TdRows tdRows, List<String> tagNames, TSDBPreparedStatement stmt) {
        for (int i = 0; i < tagNames.size(); i++) {
            TdColumn tag = tdRows.getTags().get(i);
            int type = tag.getType();
            switch (type) {
                case 1:
                    stmt.setTagBoolean(i, Convert.toBool(tag.getValue()));
                    break;
                case 2:
                case 11:
                    stmt.setTagByte(i, Convert.toByte(tag.getValue()));
                    break;
                case 3:
                case 12:
                    stmt.setTagShort(i, Convert.toShort(tag.getValue()));
                    break;
                case 4:
                case 13:
                    stmt.setTagInt(i, Convert.toInt(tag.getValue()));
                    break;
                case 5:
                case 14:
                    stmt.setTagLong(i, Convert.toLong(tag.getValue()));
                    break;
                case 6:
                    stmt.setTagFloat(i, Convert.toFloat(tag.getValue()));
                    break;
                case 7:
                    stmt.setTagDouble(i, Convert.toDouble(tag.getValue()));
                    break;
                case 8:
                    stmt.setTagString(i, Convert.toStr(tag.getValue()));
                    break;
                case 9:
                    stmt.setTagTimestamp(i, Convert.toLong(tag.getValue()));
                    break;
                case 10:
                    stmt.setTagNString(i, Convert.toStr(tag.getValue()));
                    break;
                case 15:
                    stmt.setTagJson(i, Convert.toStr(tag.getValue()));
                    break;
                default:
                    stmt.setTagNull(i, 0);
            }
        }
    }

    /**
     * Wraps a name in backticks for setTableName. A name that contains a backtick is rejected,
     * since it would end the quoted identifier early.
     */
    private static String quoteIdentifier(String name) {
        if (name != null && name.indexOf('`') >= 0) {
            throw new IllegalArgumentException("invalid identifier: " + name);
        }
        return StrUtil.format("`{}`", name);
    }

    /**
     * Appends one "?" per name, separated by " , ". For example, two names give "? , ?", and an
     * empty list adds nothing.
     */
    private static void addPlaceholder(List<String> tagNames, StringBuilder sql) {
        for (int i = 0; i < tagNames.size(); i++) {
            if (i > 0) {
                sql.append(" , ");
            }
            sql.append("?");
        }
    }
}
