/*
 * Turns a list of Table objects into literal multi-table INSERT statements, each shaped like
 * insert into `db`.`tb` using `db`.`stb` (tags) tags (...) (cols) values (...) (...). Statements
 * are split so that each new table header or row is appended only while the running text stays
 * below maxSQLLength. The constructor reads that limit from the connection's client info. insert
 * builds the statements with the getTableSql, getRowSql and value helpers, then runs them in a
 * parallel stream, each on its own connection.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.zenvero.tech.domain.Row;
import com.zenvero.tech.domain.Table;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * rest客户端插入数据，须指定超级表结构(包括tag)
 * client自动创建超级表与子表
 *
 */
@Component
@Primary
public class TaosRsUtil implements Serializable {
    Log log = LogFactory.get();
    final DataSource dataSource;
    /**
     * Character limit for one statement; a single header plus row longer than this is still
     * emitted whole, because rows are never split.
     */
    int maxSQLLength;
    int httpPoolSize;

    // TODO dataSource 是否可以反序列化？如果不能需要考虑一下新建实例
    public TaosRsUtil(DataSource dataSource) {
        try (Connection conn = dataSource.getConnection()) {
            int length = 32 * 1024;
            int cpu = RuntimeUtil.getProcessorCount();
            Properties clientInfo = conn.getClientInfo();
            // sql长度限定
            maxSQLLength = Integer.parseInt((String) clientInfo.getProperty("maxSQLLength1", String.valueOf(length)));
            log.info("sql长度限制为 {}", maxSQLLength);
            // Defaults to the processor count; in this class the value is only logged.
            httpPoolSize = Integer.parseInt((String) clientInfo.getProperty("httpPoolSize", String.valueOf(cpu)));
            log.info("http最大连接限制为 {}", httpPoolSize);
            // Assigned inside the try, so a failed connection leaves no instance, because the
            // SQLException is rethrown unchecked.
            this.dataSource = dataSource;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 自动创建子表
     *
     * @param tables
     */
    public void insert(List<Table> tables) {
        List<String> sqlList = new ArrayList<>();
        StringBuilder sql = initSql();
        // 逻辑说明：定义一个sql字符串sql，遍历构建sql字符串sql，如果发现sql超长长度，则把当前sql放置到sqlList中，并初始化一个sql字符串并继续拼接sql
        for (int k = 0; k < tables.size(); k++) {
            StringBuilder tableSql = null, rowSql0 = null, rowSqlNext = null;
            Table table = tables.get(k);
            // Every table must have at least one row, since its first row is rendered up front
            // with index 0.
            tableSql = getTableSql(tables, k);
            // 1、如果table的第一条row可以被保存：长度控制，超出长度，则生成一条新sql
            rowSql0 = getRowSql(table, table.getRows(), 0);
            // The first table always starts the first statement; later tables flush the current
            // statement if their header plus first row would reach the limit.
            if (k > 0 && sql.toString().length() + tableSql.toString().length() + rowSql0.toString().length() >= maxSQLLength) {
                sqlList.add(sql.toString());
                sql = initSql();
                // 释放变量
                tableSql = null;
                rowSql0 = null;
            }
            // 2、如果table的第一条row不能被保存，在新sql中重新生成表头
            if (tableSql == null) {
                tableSql = getTableSql(tables, k);
            }
            // 每个row的拼接
            sql.append(tableSql);
            List<Row> rows = table.getRows();
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder rowSql = null;
                // 取当前row的sql
                if (rowSql0 == null) {
                    if (rowSqlNext != null) {
                        rowSql = rowSqlNext;
                    } else {
                        rowSql = getRowSql(table, rows, i);
                    }
                } else {
                    rowSql = rowSql0;
                }
                sql.append(rowSql);
                // 提前尝试下一条row的sql长度，如果超出长度则生成一条新sql并重新拼接当前table的表头
                if (i + 1 < rows.size()) {
                    rowSqlNext = getRowSql(table, rows, i + 1);
                    // With a limit of 100, "insert into" (11 characters), a 40-character header
                    // and 30-character rows: header plus row 0 make 81, adding row 1 would make
                    // 111, so the 81-character statement is flushed and row 1 starts a new one
                    // after the header.
                    if (sql.toString().length() + rowSqlNext.toString().length() >= maxSQLLength) {
                        sqlList.add(sql.toString());
                        sql = initSql();
                        sql.append(tableSql);
                    }
                } else {
                    rowSqlNext = null;
                }
                // 释放变量
                rowSql0 = null;
            }
        }
        // An untouched builder is exactly "insert into", so only a statement with appended tables
        // is kept.
        if (sql.length() > initSql().length()) {
            sqlList.add(sql.toString());
        }
        if (sqlList.size() > 0) {
            // Statements run concurrently on the common pool in no set order; one failure is
            // rethrown to the caller while others may already have been written.
            sqlList.parallelStream().forEach(sqlString -> {
                executeSql(sqlString);
            });
        }
    }

    private void executeSql(String sqlString) {
        try (Connection conn = dataSource.getConnection()) {
            // Executes the text as is; values were inlined and escaped by getColumnValues and
            // getTagValues.
            Statement stmt = conn.createStatement();
            stmt.executeUpdate(sqlString);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private StringBuilder getTableSql(List<Table> tables, int i) {
        Table table = tables.get(i);
        StringBuilder tableSql = new StringBuilder();
        // 注意，行每个字段都有
        // 1、`{dbName}` `{tableName}` using `{dbName}` `{superTableName}` ({}) tags () () values
        tableSql.append(StrUtil.format(
                " `{}`.`{}` using `{}`.`{}` ({}) tags ({}) ({}) values",
                table.getDatabaseName(),
                table.getTableName(),
                table.getDatabaseName(),
                table.getSuperTableName(),
                CollUtil.join(table.getTagNames().stream().map(s -> StrUtil.format("`{}`", s)).collect(Collectors.toList()), ","),
                getTagValues(table),
                CollUtil.join(table.getColumnNames().stream().map(s -> StrUtil.format("`{}`", s)).collect(Collectors.toList()), ",")
        ));
        return tableSql;
    }

    private StringBuilder getRowSql(Table table, List<Row> rows, int i) {
        Row row = rows.get(i);
        StringBuilder rowSql = new StringBuilder();
        // Produces " (v1,v2,...)" with a leading space so rows can be appended one after another.
        rowSql.append(StrUtil.format(" ({})", getColumnValues(table, row)));
        return rowSql;
    }

    /**
     * Values follow the table's column-name order, not the row map's order; a missing or null
     * value becomes the literal null.
     */
    private String getColumnValues(Table table, Row row) {
        StringBuilder sb = new StringBuilder();
        // 按表定义的字段顺序获取值
        for (String columnName : table.getColumnNames()) {
            sb.append(",");
            Object columnValue = row.getColumns().get(columnName);
            if (columnValue == null) {
                sb.append("null");
                continue;
            }
            // Numeric-looking text and Boolean values go in unquoted, so the string "123" is
            // written as the number 123.
            if (NumberUtil.isNumber(columnValue.toString()) || BooleanUtil.isBoolean(columnValue.getClass())) {
                sb.append(columnValue);
            } else {
                // 转义反斜杠与单引号
                sb.append(StrUtil.format("'{}'", columnValue.toString().replace("\\", "\\\\").replace("'", "\\'")));
            }
        }
        // Drops the leading comma; an empty column list yields an empty string, and substring(1)
        // on it throws StringIndexOutOfBoundsException.
        return sb.toString().substring(1);
    }

    /**
     * Same rules as getColumnValues, applied to the table's tag map in tag-name order.
     */
    private String getTagValues(Table table) {
        StringBuilder sb = new StringBuilder();
        // 按表定义的字段顺序获取值
        for (String tagName : table.getTagNames()) {
            sb.append(",");
            Object tagValue = table.getTags().get(tagName);
            if (tagValue == null) {
                sb.append("null");
                continue;
            }
            if (NumberUtil.isNumber(tagValue.toString()) || BooleanUtil.isBoolean(tagValue.getClass())) {
                sb.append(tagValue);
            } else {
                // 转义反斜杠与单引号
                sb.append(StrUtil.format("'{}'", tagValue.toString().replace("\\", "\\\\").replace("'", "\\'")));
            }
        }
        return sb.toString().substring(1);
    }

    private StringBuilder initSql() {
        // Its 11-character length is the baseline that insert compares against to see whether
        // anything was appended.
        return new StringBuilder("insert into");
    }
}
