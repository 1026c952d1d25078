/*
 * Writes a TdRows batch to one TDengine subtable through the WebSocket JDBC driver's parameter
 * binding, splitting the rows into chunks that are written in parallel. insertRows builds one
 * "insert into ? using ... tags ... values" template from the tag list and the first row's column
 * names. Each chunk then opens its own connection and statement, binds the subtable name, the same
 * tag values and every row of the chunk, and runs a single executeBatch. setTags and setColumns
 * walk tags and columns by position and hand each value to setTypeAndValue, which picks a setter
 * from the numeric type code.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.taosdata.jdbc.ws.TSWSPreparedStatement;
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

/**
 * TDengine 并行写入【只适用于taosRs】
 */
@Primary
@Component
public class TaosRsParallelUtil implements Serializable {

    Log log = LogFactory.get();
    /**
     * Source of connections; insertRows takes a fresh connection for each chunk and closes it when
     * that chunk finishes.
     */
    final DataSource dataSource;

    public TaosRsParallelUtil(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 通过JDBC-WS协议并行写入
     *
     * @param tdRows 数据集合
     * @param batch  每批数据条数
     */
    public void insertRows(TdRows tdRows, int batch) {

        // Zero or negative sizes become 1, so CollUtil.split always gets a positive chunk length;
        // e.g. batch 0 writes one row per batch.
        batch = batch < 1 ? 1 : batch; // 数量至少不小于1

        // Backquoted target name, used both as the bound subtable name and to print a readable SQL
        // line in the log.
        String dbNameTbName = StrUtil.format("`{}`.`{}`", tdRows.getDbName(), tdRows.getTableName());

        // 静态标签目录
        List<String> tagNames = new ArrayList<>();
        for (TdColumn tag : tdRows.getTags()) {
            tagNames.add(StrUtil.format("`{}`", tag.getName()));
        }

        // 属性目录
        List<String> columnNames = new ArrayList<>();
        // Column names come only from the first row, so every row must list the same columns in
        // the same order; an empty values list fails here on get(0).
        for (TdColumn tdColumn : tdRows.getValues().get(0)) {
            columnNames.add(StrUtil.format("`{}`", tdColumn.getName()));
        }

        // 创建预编译SQL
        StringBuilder sql = new StringBuilder();
        // One placeholder per tag and per column; e.g. 2 tags and 3 columns give "tags (?,?)" and
        // "values (?,?,?)". The leading "?" is the subtable name, filled later by setTableName.
        String sqlTemplate = StrUtil.format("insert into ? using `{}`.`{}` ({}) tags ({}) ({}) values ({})"
                , tdRows.getDbName(), tdRows.getSuperTableName()
                , CollUtil.join(tagNames, ",")
                , String.join(",", Collections.nCopies(tagNames.size(), "?"))
                , CollUtil.join(columnNames, ",")
                , String.join(",", Collections.nCopies(columnNames.size(), "?")))
            .toString();
        sql.append(sqlTemplate);

        // 输出SQL语句
        log.info("{}", sqlTemplate.replace("insert into ?", StrUtil.format("insert into {}", dbNameTbName)));

        // 按每batch条切分数据,并行写入
        CollUtil.split(tdRows.getValues(), batch).parallelStream().forEach(subRows -> {
            // Each chunk runs on a stream worker with its own connection and statement, closed by
            // try-with-resources; unwrap exposes the driver's tag and table-name setters.
            try (Connection conn = dataSource.getConnection();
                 TSWSPreparedStatement stmt = conn.prepareStatement(sql.toString()).unwrap(TSWSPreparedStatement.class)) {

                // Binds the first "?" of the template; every chunk targets the same subtable.
                stmt.setTableName(dbNameTbName);

                // 设置标签
                setTags(tdRows, tagNames, stmt);

                // 设置属性
                setColumns(subRows, stmt);

                // 批量执行命令
                stmt.executeBatch();

            } catch (Exception e) {
                // The exception is logged and rethrown unchecked, which makes forEach fail; chunks
                // already executed on other threads stay written.
                log.error(e);
                throw new RuntimeException(e);
            }
        });

    }

    /**
     * 设置标签
     *
     * @param tdRows   数据表
     * @param tagNames 标签名称
     * @param stmt     stmt
     */
    private static void setTags(TdRows tdRows, List<String> tagNames, TSWSPreparedStatement stmt) throws SQLException {
        // Loops over tagNames.size() but reads tdRows.getTags() by the same index, so both lists
        // line up one to one; tag positions start at 0.
        for (int i = 0; i < tagNames.size(); i++) {
            TdColumn tag = tdRows.getTags().get(i);
            int type = tag.getType();
            Object value = tag.getValue();
            setTypeAndValue(0, stmt, i, type, value);
        }
    }

    /**
     * 设置属性
     *
     * @param subRows 数据集合分片
     * @param stmt    stmt
     */
    private void setColumns(List<List<TdColumn>> subRows, TSWSPreparedStatement stmt) throws SQLException {
        for (List<TdColumn> rowColumns : subRows) {

            setColumns(stmt, rowColumns);

            // Each bound row is added to the batch, so a chunk of n rows becomes n batched rows
            // sent by one executeBatch.
            stmt.addBatch();
        }
    }

    /**
     * 设置属性
     *
     * @param stmt    stmt
     * @param columns 属性集合
     */
    private static void setColumns(TSWSPreparedStatement stmt, List<TdColumn> columns) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            TdColumn tdColumn = columns.get(i);
            int type = tdColumn.getType();
            Object value = tdColumn.getValue();
            // Column positions are passed as i + 1, starting at 1, while setTags passes tag
            // positions from 0.
            setTypeAndValue(1, stmt, i + 1, type, value);
        }
    }

    /**
     * 根据类型设置值
     *
     * @param stmt        stmt
     * @param i           第i个标签或属性
     * @param type        数据类型
     * @param value       数据值
     * @param tagOrColumn 0=标签,1=属性
     */
    private static void setTypeAndValue(int tagOrColumn, TSWSPreparedStatement stmt, int i, int type, Object value) throws SQLException {
        // Codes sharing a case use the same setter; tagOrColumn picks the setTagXxx method for
        // tags or the plain setter for columns.
        switch (type) {
            case 1:
                // BOOL
                if (tagOrColumn == 0) {
                    stmt.setTagBoolean(i, Convert.toBool(value));
                } else {
                    stmt.setBoolean(i, Convert.toBool(value));
                }
                break;
            case 2:
            case 11:
                // TINYINT TINYINT UNSIGNED
                if (tagOrColumn == 0) {
                    stmt.setTagByte(i, Convert.toByte(value));
                } else {
                    stmt.setByte(i, Convert.toByte(value));
                }
                break;
            case 3:
            case 12:
                // SMALLINT SMALLINT UNSIGNED
                if (tagOrColumn == 0) {
                    stmt.setTagShort(i, Convert.toShort(value));
                } else {
                    stmt.setShort(i, Convert.toShort(value));
                }
                break;
            case 4:
            case 13:
                // INT INT UNSIGNED
                if (tagOrColumn == 0) {
                    stmt.setTagInt(i, Convert.toInt(value));
                } else {
                    stmt.setInt(i, Convert.toInt(value));
                }
                break;
            case 5:
            case 9:
            case 14:
                // TIMESTAMP BIGINT UNSIGNED BIGINT
                if (tagOrColumn == 0 && type == 9) {
                    stmt.setTagTimestamp(i, Convert.toLong(value));
                } else if (tagOrColumn == 0) {
                    stmt.setTagLong(i, Convert.toLong(value));
                } else {
                    stmt.setLong(i, Convert.toLong(value));
                }
                break;
            case 6:
                // FLOAT
                if (tagOrColumn == 0) {
                    stmt.setTagFloat(i, Convert.toFloat(value));
                } else {
                    stmt.setFloat(i, Convert.toFloat(value));
                }
                break;
            case 7:
                // DOUBLE
                if (tagOrColumn == 0) {
                    stmt.setTagDouble(i, Convert.toDouble(value));
                } else {
                    stmt.setDouble(i, Convert.toDouble(value));
                }
                break;
            case 8:
                // BINARY
                if (tagOrColumn == 0) {
                    stmt.setTagString(i, Convert.toStr(value));
                } else {
                    stmt.setString(i, Convert.toStr(value));
                }
                break;
            case 10:
                // NCHAR
                if (tagOrColumn == 0) {
                    stmt.setTagNString(i, Convert.toStr(value));
                } else {
                    stmt.setNString(i, Convert.toStr(value));
                }
                break;
            case 15:
                // JSON
                if (tagOrColumn == 0) {
                    stmt.setTagJson(i, Convert.toStr(value));
                } else {
                    // JSON columns are bound as plain strings; only tags get the JSON setter.
                    stmt.setString(i, Convert.toStr(value));
                }
                break;
            // Any code not listed binds a null instead of the value, so an unknown type is not
            // converted at all.
            default:
                // 未知类型设为空
                if (tagOrColumn == 0) {
                    stmt.setTagNull(i, 8);
                } else {
                    stmt.setNull(i, 8);
                }
        }
    }

}
