/*
 * Collects rows for TDengine as text INSERT statements and runs them in parallel batches. A caller
 * builds an instance, sets the data source and optional limits, calls defineTable to load the
 * super table's column types, feeds rows with insertRow, and finally calls exec to send whatever
 * is still pending. insertRow renders each row into rowSql and appends it to the statement in sql
 * until sqlMaxLen would be exceeded, then moves that statement into sqlQueue, which runs once it
 * reaches sqlQueueSize. Failed statements are retried every 3 seconds unless the driver reports a
 * non-transient error.
 */
package com.zenvero.tech.util;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.zenvero.tech.domain.TdDesc;
import com.zenvero.tech.domain.TdTable;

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

/**
 * 封装写入Td数据库的函数（支持并行写入）
 */
public class TdUtil implements Serializable {

    private Log log = LogFactory.get();
    private static final String insertPre = "insert into";
    /**
     * Number of finished statements held before addSqlToQueue triggers exec; default 10000.
     */
    private int sqlQueueSize = 10000;
    /**
     * Upper bound, in characters, that insertRow keeps each statement under before starting a new
     * one.
     */
    private int sqlMaxLen = 16384;
    private DataSource dataSource;
    private TdTable tdTable;
    /**
     * Finished INSERT statements waiting for exec; cleared after they run.
     */
    private List<String> sqlQueue = new ArrayList<>();
    /**
     * The statement being built; when empty, the next row must start it with the insert prefix and
     * table clause.
     */
    private StringBuilder sql = new StringBuilder();
    /**
     * Scratch buffer for the current row's value tuple, reset at the start of every packageRowSql
     * call.
     */
    private StringBuilder rowSql = new StringBuilder();
    /**
     * Column descriptions keyed by "database.superTable", so repeat defineTable calls for the same
     * super table skip the desc query.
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
     * 定义数据表，函数内部获取数据表中所有字段
     *
     * @param tdTable TdTable
     */
    public void defineTable(TdTable tdTable) {
        // A cache hit reuses the stored map; on a miss the desc query runs, its rows are added to
        // tdTable, and the resulting map is cached.
        Map<String, TdDesc> stbFieldDesc = stbFieldDescCache.get(StrUtil.format("{}.{}", tdTable.getDatabaseName(), tdTable.getSuperTableName()));
        if (stbFieldDesc != null) {
            tdTable.setStbFieldDesc(stbFieldDesc);
        } else {
            String descSql = StrUtil.format("desc `{}`.`{}`", tdTable.getDatabaseName(), tdTable.getSuperTableName());
            boolean r = true;
            // Loops until the query succeeds: a non-transient SQL error aborts with
            // IllegalStateException, any other exception waits 3 seconds and tries again, with no
            // retry limit.
            while (r) {
                try (Connection conn = dataSource.getConnection()) {
                    Statement stmt = conn.createStatement();
                    ResultSet result = stmt.executeQuery(descSql);
                    while (result.next()) {
                        String field = result.getString("field");
                        String type = result.getString("type");
                        int length = result.getInt("length");
                        String note = result.getString("note");
                        TdDesc tdDesc = new TdDesc(field, type, length, note);
                        tdTable.addStbFieldDesc(tdDesc);
                    }
                    stbFieldDescCache.put(StrUtil.format("{}.{}", tdTable.getDatabaseName(), tdTable.getSuperTableName()), tdTable.getStbFieldDesc());
                    r = false;
                } catch (SQLNonTransientException e) {
                    log.error("获取超级表结构失败：{}.{} 异常信息：{}", tdTable.getDatabaseName(), tdTable.getSuperTableName(), ExceptionUtil.getMessage(e));
                    throw new IllegalStateException(e);
                } catch (Exception e) {
                    log.error("出现了异常，3秒后重试；异常SQL：{} 异常信息：{}", descSql, ExceptionUtil.getMessage(e));
                    System.out.println(StrUtil.format("出现了异常，3秒后重试；异常SQL：{} 异常信息：{}", descSql, ExceptionUtil.getMessage(e)));
                    ThreadUtil.safeSleep(3000L);
                }
            }
        }
        // Set only after the descriptions are in place, so later insertRow calls render values
        // with this table's types.
        this.tdTable = tdTable;
    }

    /**
     * 添加一行数据
     *
     * @param row Map<String, Object> key：字段名 value：字段值
     */
    public void insertRow(Map<String, Object> row) {

        packageRowSql(row);

        // Three cases: an empty statement starts with the prefix and table clause; a statement
        // already on this table's clause (isAppend) only adds the row; otherwise the table clause
        // is written before the row, in the same statement when it fits.
        if (sql.length() > 0) {
            if (tdTable.isAppend()) {
                // Flushes before the row would push the statement past sqlMaxLen; e.g. with 16384,
                // a 16300-char statement plus a 100-char row gives 16400, so the statement is
                // queued and a new one starts with this row.
                if (sql.length() + rowSql.length() > sqlMaxLen) {
                    addSqlToQueue();
                    sql.append(insertPre);
                    sql.append(tdTable.getSql());
                    tdTable.setAppend(true);
                }
                sql.append(rowSql);
            } else {
                // The table clause is counted too here, since it must be written before the row.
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
            sql.append(insertPre);
            sql.append(tdTable.getSql());
            tdTable.setAppend(true);
            sql.append(rowSql);
        }

    }

    /**
     * 拼接单行数据的SQL
     */
    private void packageRowSql(Map<String, Object> row) {
        rowSql.setLength(0);
        rowSql.append("(");
        boolean b = false;
        // Values follow the order of tdTable.getColumnNames(); a missing key or a null value
        // becomes the literal null.
        for (String columnName : tdTable.getColumnNames()) {
            if (b) rowSql.append(",");
            b = true;
            Object columnValue = row.get(columnName);
            if (columnValue == null) {
                rowSql.append("null");
                continue;
            }
            // Every column with a non-null value needs an entry in the description map loaded by
            // defineTable; its type string picks the rendering.
            String type = tdTable.getStbFieldDesc().get(columnName).getType();
            switch (type) {
                case "TIMESTAMP":
                    // String timestamps are quoted as text, Timestamp objects become epoch
                    // milliseconds, and other values are converted to long.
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
                    // Appends either the quoted value or null, depending on the length check.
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
                // JSON and any unlisted type are written as quoted strings.
                default:
                    rowSql.append(quote(columnValue));
            }
        }
        rowSql.append(")");
    }

    /**
     * 将值转为带单引号的字符串常量，并转义其中的反斜杠与单引号
     *
     * @param value 字段值
     * @return 字符串常量
     */
    private static String quote(Object value) {
        String str = StrUtil.utf8Str(value);
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; e.g. it's becomes 'it\'s'.
        return "'" + str.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * 检查字符串长度
     *
     * @param columnName  columnName
     * @param columnValue columnValue
     */
    private void checkStrRange(String columnName, Object columnValue) {
        // Compares the value's character count with the declared column length; e.g. an
        // 11-character value in a length-10 column is written as null and logged, not truncated.
        if (StrUtil.length(columnValue.toString()) > tdTable.getStbFieldDesc().get(columnName).getLength()) {
            rowSql.append("null");
            log.error("{} 值为 {} 超出类型 {} 的最大范围 {}", columnName, columnValue, tdTable.getStbFieldDesc().get(columnName).getType(), tdTable.getStbFieldDesc().get(columnName).getLength());
            System.out.println(StrUtil.format("{} 值为 {} 超出类型 {} 的最大范围 {}", columnName, columnValue, tdTable.getStbFieldDesc().get(columnName).getType(), tdTable.getStbFieldDesc().get(columnName).getLength()));
        } else {
            rowSql.append(quote(columnValue));
        }
    }

    /**
     * 当前SQL添加到队列
     */
    private void addSqlToQueue() {
        sqlQueue.add(sql.toString());
        sql.setLength(0);
        // Reaching the limit runs every queued statement; the current statement was just cleared,
        // so exec has nothing more to send from it.
        if (sqlQueue.size() >= sqlQueueSize) {
            exec();
        }
    }

    /**
     * 手动执行所有SQL
     * 此处多线程并发执行SQL
     */
    public void exec() {
        if (sqlQueue.size() > 0) {
            // Queued statements run concurrently, each on its own connection; the queue is cleared
            // only after forEach has finished them all.
            sqlQueue.parallelStream().forEach(this::exec);
            sqlQueue.clear();
        }
        // Then the partly filled statement is sent, so after exec returns nothing is left pending.
        if (sql.length() > 0) {
            exec(sql.toString());
            sql.setLength(0);
        }
    }

    /**
     * 手动执行单个SQL
     *
     * @param sql 单个SQL
     */
    private void exec(String sql) {
        boolean r = true;
        while (r) {
            try (Connection conn = dataSource.getConnection()) {
                Statement stmt = conn.createStatement();
                stmt.executeUpdate(sql);
                r = false;
            } catch (SQLNonTransientException e) {
                log.error("SQL执行失败，不再重试；异常SQL：{} 异常信息：{}", sql, ExceptionUtil.getMessage(e));
                r = false;
            } catch (Exception e) {
                log.error("出现了异常，3秒后重试；异常SQL：{} 异常信息：{}", sql, ExceptionUtil.getMessage(e));
                System.out.println(StrUtil.format("出现了异常，3秒后重试；异常SQL：{} 异常信息：{}", sql, ExceptionUtil.getMessage(e)));
                ThreadUtil.safeSleep(3000L);
            }
        }
    }
}
