/*
 * Turns row maps into batched SQL insert statements for child tables of a super table and runs
 * them through a DataSource. Callers set options with the chained setters, call defineTable to
 * load or reuse the field descriptions and make a table current, then pass rows to insertRow.
 * Tuples are appended to one open statement until sqlMaxLen would be passed, when it moves to
 * sqlQueue. exec runs the queue and then the open statement, and must be called at the end or
 * buffered rows are never sent.
 */
package com.zenvero.tech.domain;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLNonTransientException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class TdUtil implements Serializable {
    private Log log = LogFactory.get();
    private final static String insertPre = "insert into";
    /**
     * Count of finished statements held in sqlQueue before addSqlToQueue runs them all.
     */
    private int sqlQueueSize = 10000;
    /**
     * Limit checked before a row is appended; a lone row longer than this still goes out in a
     * statement of its own.
     */
    private int sqlMaxLen = 16384;
    private DataSource dataSource;
    private TdTable tdTable;
    private List<String> sqlQueue = new ArrayList<>();
    private StringBuilder sql = new StringBuilder();
    /**
     * Scratch tuple for the current row, rebuilt by packageRowSql on every insertRow call.
     */
    private StringBuilder rowSql = new StringBuilder();
    /**
     * Keyed by the raw database.supertable names, so later tables of the same super table reuse
     * the map without another desc.
     */
    private Map<String, Map<String, TdDesc>> stbFieldDescCache = new HashMap<>();


    public static TdUtil build() {
        return new TdUtil();
    }

    public TdUtil setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public TdUtil setSqlQueueSize(int sqlQueueSize) {
        this.sqlQueueSize = sqlQueueSize;
        return this;
    }

    public TdUtil setSqlMaxLen(int sqlMaxLen) {
        this.sqlMaxLen = sqlMaxLen;
        return this;
    }

    /**
     * Field descriptions are cached per database.supertable key for this instance. A miss runs
     * desc and retries every 3 seconds until it succeeds, blocking the caller; a desc the server
     * refuses outright (SQLNonTransientException) throws.
     */
    public void defineTable(TdTable tdTable) {
        Map<String, TdDesc> stbFieldDesc = stbFieldDescCache.get(StrUtil.format("{}.{}", tdTable.getDatabaseName(), tdTable.getSuperTableName()));
        if (stbFieldDesc != null) {
            tdTable.setStbFieldDesc(stbFieldDesc);
        } else {
            String descSql = StrUtil.format("desc {}.{}", quoteIdentifier(tdTable.getDatabaseName()), quoteIdentifier(tdTable.getSuperTableName()));
            boolean retry = true;
            while (retry) {
                try (Connection conn = dataSource.getConnection()) {
                    Statement stmt = conn.createStatement();
                    ResultSet result = stmt.executeQuery(descSql);
                    while (result.next()) {
                        String field = result.getString("field");
                        String type = result.getString("type");
                        int length = result.getInt("length");
                        String note = result.getString("note");
                        TdDesc tdDesc = new TdDesc(field, type, length, note);
                        // Descriptions go into the table itself; the map it then holds is what
                        // gets cached.
                        tdTable.addStbFieldDesc(tdDesc);
                    }
                    stbFieldDescCache.put(StrUtil.format("{}.{}", tdTable.getDatabaseName(), tdTable.getSuperTableName()), tdTable.getStbFieldDesc());
                    retry = false;
                } catch (SQLNonTransientException e) {
                    log.error("获取超级表结构失败：{}.{} 异常信息：{}", tdTable.getDatabaseName(), tdTable.getSuperTableName(), ExceptionUtil.getMessage(e));
                    throw new IllegalStateException(e);
                } catch (Exception e) {
                    log.error("出现了异常，3秒后重试；异常SQL：{} 异常信息：{}", descSql, ExceptionUtil.getMessage(e));
                    System.out.println(StrUtil.format("出现了异常，3秒后重试；异常SQL：{} 异常信息：{}", descSql, ExceptionUtil.getMessage(e)));
                    ThreadUtil.safeSleep(3000);
                }
            }
        }
        // Later insertRow calls use this table's header and field types until the next
        // defineTable.
        this.tdTable = tdTable;
    }

    /**
     * The table header (tdTable.getSql()) enters a statement once, then rows follow as bare
     * tuples; isAppend tells whether the header is already there. With sqlMaxLen 16384, an open
     * statement of 16300 characters and a 100-character tuple, 16400 exceeds the limit, so the
     * statement is queued and a new one starts with insert into plus the header.
     */
    public void insertRow(Map<String, Object> row) {
        packageRowSql(row);
        if (sql.length() > 0) {
            if (tdTable.isAppend()) {
                // The header is already present, so only the tuple's length counts toward the
                // limit.
                if (sql.length() + rowSql.length() > sqlMaxLen) {
                    // 另启拼接 若原拼接已为standSql则不需要拼接
                    addSqlToQueue();
                    sql.append(insertPre);
                    sql.append(tdTable.getSql());
                    tdTable.setAppend(true);
                }
                sql.append(rowSql);
            } else {
                // 追加standSql
                if (sql.length() + tdTable.getSql().length() + rowSql.length() > sqlMaxLen) {
                    addSqlToQueue();
                    sql.append(insertPre);
                    sql.append(tdTable.getSql());
                    tdTable.setAppend(true);
                } else {
                    sql.append(tdTable.getSql());
                    tdTable.setAppend(true);
                }
                sql.append(rowSql);
            }
        } else {
            // No open statement: start one with the keyword and header, whatever its length.
            sql.append(insertPre);
            sql.append(tdTable.getSql());
            tdTable.setAppend(true);
            sql.append(rowSql);
        }
    }

    /**
     * Writes values in tdTable.getColumnNames() order, looking each up in the row by name; a
     * missing or null value becomes the literal null. The field type picks the rendering: with ts
     * (TIMESTAMP) and v (INT) and a row holding a Timestamp of 1000 ms and the string 5, the tuple
     * is (1000,5).
     */
    private void packageRowSql(Map<String, Object> row) {
        rowSql.setLength(0);
        rowSql.append("(");
        // b is false only before the first column, so commas go between values and none leads.
        boolean b = false;
        for (String columnName : tdTable.getColumnNames()) {
            if (b) {
                rowSql.append(",");
            }
            b = true;
            Object columnValue = row.get(columnName);
            if (columnValue == null) {
                rowSql.append("null");
                continue;
            }
            switch (tdTable.getStbFieldDesc().get(columnName).getType()) {
                case "TIMESTAMP":
                    // String timestamps are quoted as text; Timestamp objects become epoch
                    // milliseconds, anything else a long.
                    if (columnValue instanceof String) {
                        rowSql.append(quote(columnValue));
                    } else if (columnValue instanceof Timestamp) {
                        rowSql.append(((Timestamp) columnValue).getTime());
                    } else {
                        rowSql.append(Convert.toLong(columnValue));
                    }
                    break;
                case "INT":
                case "INT UNSIGNED":
                    // A value Convert cannot turn into a number comes back as null and is written
                    // as the text null.
                    rowSql.append(Convert.toInt(columnValue));
                    break;
                case "BIGINT":
                case "BIGINT UNSIGNED":
                    rowSql.append(Convert.toLong(columnValue));
                    break;
                case "FLOAT":
                    rowSql.append(Convert.toFloat(columnValue));
                    break;
                case "DOUBLE":
                    rowSql.append(Convert.toDouble(columnValue));
                    break;
                case "BINARY":
                case "NCHAR":
                case "VARCHAR":
                    // Character types are quoted only when they fit the declared length.
                    checkStrRange(columnName, columnValue);
                    break;
                case "SMALLINT":
                case "SMALLINT UNSIGNED":
                    rowSql.append(Convert.toShort(columnValue));
                    break;
                case "TINYINT":
                case "TINYINT UNSIGNED":
                    rowSql.append(Convert.toByte(columnValue));
                    break;
                case "BOOL":
                    rowSql.append(Convert.toBool(columnValue));
                    break;
                case "JSON":
                // JSON and any type not listed are quoted as strings.
                default:
                    rowSql.append(quote(columnValue));
            }
        }
        rowSql.append(")");
    }

    // 将标识符包装为反引号形式，标识符中不允许出现反引号
    private static String quoteIdentifier(String name) {
        String value = String.valueOf(name);
        if (value.indexOf('`') >= 0) {
            throw new IllegalArgumentException("Invalid identifier: " + value);
        }
        return "`" + value + "`";
    }

    // 将值包装为单引号字符串字面量，并转义其中的反斜杠和单引号
    private static String quote(Object value) {
        // For example, it's becomes 'it\'s' and a\b becomes 'a\\b'.
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Over-length values are replaced with null and logged, not truncated; length counts
     * characters. With a declared length of 5, hello passes and hello! becomes null.
     */
    private void checkStrRange(String columnName, Object columnValue) {
        if (StrUtil.length(columnValue.toString()) > tdTable.getStbFieldDesc().get(columnName).getLength()) {
            rowSql.append("null");
            log.error("{} 值为 {} 超出类型 {} 的最大范围 {}", columnName, columnValue, tdTable.getStbFieldDesc().get(columnName).getType(), tdTable.getStbFieldDesc().get(columnName).getLength());
            System.out.println(StrUtil.format("{} 值为 {} 超出类型 {} 的最大范围 {}", columnName, columnValue, tdTable.getStbFieldDesc().get(columnName).getType(), tdTable.getStbFieldDesc().get(columnName).getLength()));
        } else {
            rowSql.append(quote(columnValue));
        }
    }

    /**
     * Leaves sql empty so insertRow can start the next statement, and runs everything once the
     * queue reaches sqlQueueSize.
     */
    private void addSqlToQueue() {
        sqlQueue.add(sql.toString());
        sql.setLength(0);
        if (sqlQueue.size() >= sqlQueueSize) {
            exec();
        }
    }

    public void exec() {
        if (sqlQueue.size() > 0) {
            // Each queued statement runs on its own connection from a parallel stream, so their
            // order is not kept; the queue is cleared only after all have returned.
            sqlQueue.parallelStream().forEach(this::exec);
            sqlQueue.clear();
        }
        if (sql.length() > 0) {
            // The open statement runs after the queue; clearing sql makes the next insertRow start
            // a new one.
            exec(sql.toString());
            sql.setLength(0);
        }
    }

    private void exec(String sql) {
        // Retries every 3 seconds until the update succeeds; one the server refuses outright is
        // logged and dropped.
        boolean retry = true;
        while (retry) {
            try (Connection conn = dataSource.getConnection()) {
                Statement stmt = conn.createStatement();
                stmt.executeUpdate(sql);
                retry = false;
            } catch (SQLNonTransientException e) {
                log.error("SQL执行失败，不再重试；异常SQL：{} 异常信息：{}", sql, ExceptionUtil.getMessage(e));
                retry = false;
            } catch (Exception e) {
                log.error("出现了异常，3秒后重试；异常SQL：{} 异常信息：{}", sql, ExceptionUtil.getMessage(e));
                System.out.println(StrUtil.format("出现了异常，3秒后重试；异常SQL：{} 异常信息：{}", sql, ExceptionUtil.getMessage(e)));
                ThreadUtil.safeSleep(3000);
            }
        }
    }
}
