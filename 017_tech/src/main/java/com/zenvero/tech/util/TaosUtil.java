/*
 * Writes many rows into one TDengine child table of a super table, binding them column by column
 * through the TDengine JDBC driver. insertRows builds one parameterized insert template from the
 * tags and the first row's column names, then switches the connection to the target database. It
 * then splits the rows into pages of `batch`, binding the table name, the tags (via setTags) and
 * one value list per column (via setColumns) for each page before executing it. quote
 * backtick-wraps every identifier placed in SQL, and execute lets callers drive their own
 * statement on a fresh connection.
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
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class TaosUtil implements Serializable {

    Log log = LogFactory.get();

    /**
     * The database name goes into the "use" statement without backticks, so it must start with a
     * letter or underscore and contain only letters, digits and underscores.
     */
    private static final Pattern DB_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Every call borrows its own connection from this pool and closes it in try-with-resources, so
     * no connection is kept between calls.
     */
    final DataSource dataSource;

    public TaosUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The SQL is prepared and unwrapped to the driver statement before it is handed to the
     * callback, and both the statement and the connection close when the callback returns. Any
     * exception, including one from the callback, is only logged, so the caller cannot tell that
     * it failed.
     */
    public void execute(String sql, TSDBPreparedStatementCallback callback) {
        try (Connection conn = dataSource.getConnection();
             TSDBPreparedStatement stmt = conn.prepareStatement(sql).unwrap(TSDBPreparedStatement.class)) {
            callback.execute(stmt);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Every row must list its columns in the same order as the first row, because names come from
     * row 0 and setColumns binds by position. An empty value list or a bad identifier throws here,
     * before the try block, so that error is not wrapped.
     */
    public void insertRows(TdRows tdRows, int batch) {

        List<String> tagNames = new ArrayList<>();
        //生成标签字段
        for (TdColumn tag : tdRows.getTags()) {
            tagNames.add(quote(tag.getName()));
        }

        List<String> columnNames = new ArrayList<>();
        //采集字段
        for (TdColumn tdColumn : tdRows.getValues().get(0)) {
            columnNames.add(quote(tdColumn.getName()));
        }

        // With super table st, tag vin and columns ts and speed, this yields, apart from extra
        // spaces, insert into ? using `st` ( `vin` ) TAGS ( ? ) ( `ts`,`speed` ) values ( ? , ? ).
        // The leading ? is filled later by setTableName.
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ? using ");
        sql.append(quote(tdRows.getSuperTableName()));
        sql.append(" ( ");
        sql.append(CollUtil.join(tagNames, ","));
        sql.append(" ) ");
        sql.append(" TAGS ");
        sql.append(" ( ");
        addPlaceholder(tagNames, sql);
        sql.append(" ) ");
        sql.append(" ( ");
        sql.append(CollUtil.join(columnNames, ","));
        sql.append(" ) ");
        sql.append(" values ");
        sql.append(" ( ");
        addPlaceholder(columnNames, sql);
        sql.append(" ) ");

        log.info("准备插入{}.`{}` {}条 SQL模版：{}",
                tdRows.getDbName(),
                tdRows.getTableName(),
                tdRows.getValues().size(),
                sql.toString());
        try (Connection conn = dataSource.getConnection();
             TSDBPreparedStatement stmt = conn.prepareStatement(sql.toString()).unwrap(TSDBPreparedStatement.class)) {

            // 绑定所在的数据库
            if (tdRows.getDbName() == null || !DB_NAME.matcher(tdRows.getDbName()).matches()) {
                throw new IllegalArgumentException("invalid database name: " + tdRows.getDbName());
            }
            // Selecting the database on this connection makes the unqualified super table and
            // child table names resolve inside it.
            stmt.executeUpdate(StrUtil.format("use {}", tdRows.getDbName()));
            // Only for this database, the first column's value from the first row is first
            // inserted alone through super table t with a null vin tag. The batch loop below
            // starts again at row 0, so that value is bound a second time.
            if (tdRows.getDbName().equals("vehicle_can")) {
                Object firstValue = tdRows.getValues().get(0).get(0).getValue();
                String insertOne = StrUtil.format(
                        "insert into {} using t (vin) tags (null) ({}) values (?) ",
                        quote(tdRows.getTableName()),
                        quote(tdRows.getValues().get(0).get(0).getName()));
                log.info("手动插入的数据:{} {}", insertOne, firstValue);
                try (PreparedStatement one = conn.prepareStatement(insertOne)) {
                    one.setObject(1, firstValue);
                    one.executeUpdate();
                }
            }

            // For example, 250 rows with batch 100 give 3 pages with starts 0, 100 and 200, and
            // the last end of 300 is cut back to 250, so the last page holds 50 rows.
            List<List<TdColumn>> rows = tdRows.getValues();
            for (int i = 0; i < PageUtil.totalPage(rows.size(), batch); i++) {
                int start = PageUtil.getStart(i, batch);
                int end = start + batch;
                List<List<TdColumn>> subList = ListUtil.sub(rows, start, end);

                // set table name
                stmt.setTableName(quote(tdRows.getTableName()));
                // set tags
                setTags(tdRows, tagNames, stmt);
                // set columns
                setColumns(subList, columnNames, stmt);
                // add column
                stmt.columnDataAddBatch();
                // execute column
                stmt.columnDataExecuteBatch();
            }
            log.info("成功插入{}.`{}` {}条", tdRows.getDbName(), tdRows.getTableName(), tdRows.getValues().size());
        } catch (Exception e) {
            log.error(e);
            log.error("插入失败{}.`{}` {}条", tdRows.getDbName(), tdRows.getTableName(), tdRows.getValues().size());
            throw new RuntimeException(e);
        }
    }

    /**
     * For each column index i, the value at i is gathered from every row of the page into one
     * list. That list is converted according to the type code of row 0's column i and bound as
     * column i. Codes 11 to 14 share setters with 2 to 5, and code 9 becomes a long timestamp.
     * Code 8 and any unknown code fall to the plain string setter.
     */
    @SuppressWarnings("unchecked")
    private static void setColumns(List<List<TdColumn>> rows, List<String> columnNames, TSDBPreparedStatement stmt) throws SQLException {
        for (int i = 0; i < columnNames.size(); i++) {
            int type = rows.get(0).get(i).getType();

            ArrayList list = new ArrayList<>();
            for (List<TdColumn> row : rows) {
                list.add(row.get(i).getValue());
            }

            // Declared inside the column loop, so the width resets for each column. For strings it
            // becomes the longest non-null value, for example "ab", "abcd" and null give 4.
            int maxLen = 0;
            //类型转换
            switch (type) {
                case 1:
                    for (int k = 0; k < list.size(); k++) {
                        list.set(k, Convert.toBool(list.get(k)));
                    }
                    stmt.setBoolean(i, list);
                    break;
                case 2,11:
                    for (int k = 0; k < list.size(); k++) {
                        list.set(k, Convert.toByte(list.get(k)));
                    }
                    stmt.setByte(i, list);
                    break;
                case 3,12:
                    for (int k = 0; k < list.size(); k++) {
                        list.set(k, Convert.toShort(list.get(k)));
                    }
                    stmt.setShort(i, list);
                    break;
                case 4,13:
                    for (int k = 0; k < list.size(); k++) {
                        list.set(k, Convert.toInt(list.get(k)));
                    }
                    stmt.setInt(i, list);
                    break;
                case 5,14:
                    for (int k = 0; k < list.size(); k++) {
                        list.set(k, Convert.toLong(list.get(k)));
                    }
                    stmt.setLong(i, list);
                    break;
                case 6:
                    for (int k = 0; k < list.size(); k++) {
                        list.set(k, Convert.toFloat(list.get(k)));
                    }
                    stmt.setFloat(i, list);
                    break;
                case 7:
                    for (int k = 0; k < list.size(); k++) {
                        list.set(k, Convert.toDouble(list.get(k)));
                    }
                    stmt.setDouble(i, list);
                    break;
                case 9:
                    for (int k = 0; k < list.size(); k++) {
                        list.set(k, Convert.toLong(list.get(k)));
                    }
                    stmt.setTimestamp(i, list);
                    break;
                case 10:
                    for (int k = 0; k < list.size(); k++) {
                        String str = Convert.toStr(list.get(k));
                        if (str != null && maxLen < str.length()) {
                            maxLen = str.length();
                        }
                        list.set(k, str);
                    }
                    stmt.setNString(i, list, maxLen);
                    break;
                default:
                    for (int k = 0; k < list.size(); k++) {
                        String str = Convert.toStr(list.get(k));
                        if (str != null && maxLen < str.length()) {
                            maxLen = str.length();
                        }
                        list.set(k, str);
                    }
                    stmt.setString(i, list, maxLen);
                    break;
            }
        }
    }

    /**
     * Tags hold one value per child table, so each tag is bound once as a scalar by its index,
     * which matches tagNames because tagNames was built from the same list. Code 8 binds a string
     * here, code 15 binds JSON, and an unknown code binds null with type 0.
     */
    private static void setTags(TdRows tdRows, List<String> tagNames, TSDBPreparedStatement stmt) {
        //类型转换
        for (int i = 0; i < tagNames.size(); i++) {
            TdColumn tag = tdRows.getTags().get(i);
            switch (tag.getType()) {
                case 1:
                    stmt.setTagBoolean(i, Convert.toBool(tag.getValue()));
                    break;
                case 2,11:
                    stmt.setTagByte(i, Convert.toByte(tag.getValue()));
                    break;
                case 3,12:
                    stmt.setTagShort(i, Convert.toShort(tag.getValue()));
                    break;
                case 4,13:
                    stmt.setTagInt(i, Convert.toInt(tag.getValue()));
                    break;
                case 5,14:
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
                    break;
            }
        }
    }

    /**
     * Rejecting names that contain a backtick keeps a name from closing the quoted identifier
     * early. For example, speed becomes `speed`.
     */
    private static String quote(String name) {
        if (name == null || name.indexOf('`') >= 0) {
            throw new IllegalArgumentException("invalid identifier: " + name);
        }
        return StrUtil.format("`{}`", name);
    }

    /**
     * Appends one ? per name, joined by " , ", so three names give "? , ? , ?" and an empty list
     * appends nothing. It is also used for the column list.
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
