/*
 * Writes the rows of one TdRows into a single subtable through a parameterized insert that names
 * the super table and its tags, so the statement can create the subtable as it inserts. The SQL
 * template and the backquoted table name are built once per call. The rows are then cut into
 * chunks of batch size, and each chunk is bound and sent on its own connection in a parallel
 * stream. Tags are bound through the setTag* methods and row values through the plain setters. An
 * integer type code on each TdColumn picks the Java type that the value is converted to.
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * rs客户端插入数据，须指定超级表结构(包括tag)
 * client自动创建超级表与子表
 *
 */
@Component
@Primary
public class TaosRsParallelUtil implements Serializable {
    /**
     * Instance logger used by the chunk workers to log a failure before rethrowing it.
     */
    Log log = LogFactory.get();
    /**
     * Source of a fresh connection for every chunk; no connection is held between calls.
     */
    final DataSource dataSource;

    // TODO dataSource 是否可以反序列化？如果不能需要考虑一下新建实例
    public TaosRsParallelUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 批量插入
     *
     * @param tdRows
     * @param batch  每个并行批次的记录条数
     */
    public void insertRows(TdRows tdRows, int batch) {
        // 批量不能小于1
        if (batch < 1) {
            // A batch of zero or less is raised to one row per chunk rather than failing in the
            // split.
            batch = 1;
        }
        // 带库名的表名
        String dbNameTbName = StrUtil.format("`{}`.`{}`",
                tdRows.getDbName(),
                tdRows.getTableName());

        // 获取tag名称
        List<String> tagNames = new ArrayList<>();
        // Tag names come from the TdRows tags in list order, and setTags binds values in that same
        // order.
        for (TdColumn tag : tdRows.getTags()) {
            tagNames.add(StrUtil.format("`{}`", tag.getName()));
        }

        // 获取各字段名称
        List<String> columnNames = new ArrayList<>();
        // Column names are taken from the first row only, so the list of rows must not be empty,
        // and every row must list its columns in the same order because values are bound by
        // position.
        for (TdColumn tdColumn : tdRows.getValues().get(0)) {
            columnNames.add(StrUtil.format("`{}`", tdColumn.getName()));
        }

        StringBuilder sql = new StringBuilder();
        // With one tag did and columns a, b the template becomes: insert into ? using `db`.`st`
        // (`did`) tags (?) (`a`,`b`) values (?,?); the leading ? is filled by setTableName.
        String sqlTemplate = StrUtil.format(
                "insert into ? using `{}`.`{}` ({}) tags ({}) ({}) values ({})",
                tdRows.getDbName(),
                tdRows.getSuperTableName(),
                CollUtil.join(tagNames, ","),
                String.join(",", Collections.nCopies(tagNames.size(), "?")),
                CollUtil.join(columnNames, ","),
                String.join(",", Collections.nCopies(columnNames.size(), "?")));
        // The builder is only read after this point, so the parallel workers below can share it.
        sql.append(sqlTemplate);

        // 按batch拆分后并行批量写入
        List<List<List<TdColumn>>> split = CollUtil.split(tdRows.getValues(), batch);
            // 25 rows with batch 10 give chunks of 10, 10 and 5. Each chunk runs on the common
            // fork-join pool with its own connection and statement, so chunk order is not defined.
            // A failing chunk is logged and rethrown, so the caller gets the error while the others
            // may still run.
            split.parallelStream().forEach(subRows -> {
                // Try-with-resources closes the statement and then the connection for each chunk,
                // even when binding fails.
                try (
                        Connection conn = dataSource.getConnection();
                        TSWSPreparedStatement stmt = conn.prepareStatement(sql.toString()).unwrap(TSWSPreparedStatement.class);
                ) {
                    // 设置表名
                    stmt.setTableName(dbNameTbName);

                    // 设置tags 注意需要与建表的列类型对应,否则会报错
                    setTags(tdRows, tagNames, stmt);

                    // 设置列参数
                    setColumns(subRows, stmt);

                    // Sends every row added to this chunk's batch in one call.
                    stmt.executeBatch();
                } catch (Exception e) {
                    // The exception is logged and wrapped unchecked because the forEach lambda
                    // cannot throw checked exceptions; the parallel stream passes it on to the
                    // caller of insertRows.
                    log.error(e);
                    throw new RuntimeException(e);
                }
            });
    }

    /**
     * Binds each tag with a 0-based index and the tag flag 0; unlike setColumns, a null tag value
     * is not routed to setNull.
     */
    private static void setTags(TdRows tdRows, List<String> tagNames, TSWSPreparedStatement stmt) throws SQLException {
        for (int i = 0; i < tagNames.size(); i++) {
            TdColumn tdColumn = tdRows.getTags().get(i);
            int type = tdColumn.getType();
            Object value = tdColumn.getValue();
            setTypeAndValue(0, stmt, i, type, value);
        }
    }

    /**
     * Binds one row at a time and queues it with addBatch, so the statement holds the whole chunk
     * before executeBatch.
     */
    private void setColumns(List<List<TdColumn>> subRows, TSWSPreparedStatement stmt) throws SQLException {
        for (List<TdColumn> columns : subRows) {
            setColumns(stmt, columns);
            stmt.addBatch();
        }
    }

    /**
     * Binds one row's columns with 1-based parameter indexes, as JDBC setters use.
     */
    private static void setColumns(TSWSPreparedStatement stmt, List<TdColumn> columns) throws SQLException {
        for (int i = 1; i <= columns.size(); i++) {
            TdColumn tdColumn = columns.get(i - 1);
            int type = tdColumn.getType();
            Object value = tdColumn.getValue();
            // 特殊值null
            if (value == null) {
                // A null value is bound with the matching java.sql.Types constant; codes 11 to 14
                // have no case here, so a null with those codes throws, and -2 is accepted only
                // for null values.
                switch (type) {
                    case -2:
                    case 8:
                        stmt.setNull(i, Types.VARCHAR);
                        break;
                    case 1:
                        stmt.setNull(i, Types.BOOLEAN);
                        break;
                    case 2:
                        stmt.setNull(i, Types.TINYINT);
                        break;
                    case 3:
                        stmt.setNull(i, Types.SMALLINT);
                        break;
                    case 4:
                        stmt.setNull(i, Types.INTEGER);
                        break;
                    case 5:
                        stmt.setNull(i, Types.BIGINT);
                        break;
                    case 6:
                        stmt.setNull(i, Types.FLOAT);
                        break;
                    case 7:
                        stmt.setNull(i, Types.DOUBLE);
                        break;
                    case 9:
                        stmt.setNull(i, Types.TIMESTAMP);
                        break;
                    case 10:
                        stmt.setNull(i, Types.NCHAR);
                        break;
                    case 15:
                        stmt.setNull(i, Types.OTHER);
                        break;
                    default:
                        // Raised for a null value whose type code is not listed above; it reaches
                        // insertRows' handler and is rethrown.
                        throw new SQLException("不支持的类型：" + type);
                }
            } else {
                // Non-null values go through the shared binder with the column flag 1.
                setTypeAndValue(1, stmt, i, type, value);
            }
        }
    }

    // column为0时设置tag，否则设置普通列
    private static void setTypeAndValue(int column, TSWSPreparedStatement stmt, int i, int type, Object value) throws SQLException {
        // Code groups: 1 boolean; 2/11 byte; 3/12 short; 4/13 int; 5/9/14 long, 9 bound as a
        // timestamp for tags; 6 float; 7 double; 8 string; 10 nchar; 15 JSON as a tag but a plain
        // string as a column. Any other code throws SQLException.
        switch (type) {
            // Each case converts the value with Convert before binding, so for example the string
            // "12" with code 4 is bound as the int 12.
            case 1:
                if (column == 0) {
                    stmt.setTagBoolean(i, Convert.toBool(value));
                } else {
                    stmt.setBoolean(i, Convert.toBool(value));
                }
                break;
            case 2:
            case 11:
                if (column == 0) {
                    stmt.setTagByte(i, Convert.toByte(value));
                } else {
                    stmt.setByte(i, Convert.toByte(value));
                }
                break;
            case 3:
            case 12:
                if (column == 0) {
                    stmt.setTagShort(i, Convert.toShort(value));
                } else {
                    stmt.setShort(i, Convert.toShort(value));
                }
                break;
            case 4:
            case 13:
                if (column == 0) {
                    stmt.setTagInt(i, Convert.toInt(value));
                } else {
                    stmt.setInt(i, Convert.toInt(value));
                }
                break;
            case 5:
            case 9:
            case 14:
                // Only a tag with code 9 uses the timestamp binder; codes 5 and 14 as tags and all
                // three codes as columns are bound as long.
                if (column == 0 && type == 9) {
                    stmt.setTagTimestamp(i, Convert.toLong(value));
                } else if (column == 0) {
                    stmt.setTagLong(i, Convert.toLong(value));
                } else {
                    stmt.setLong(i, Convert.toLong(value));
                }
                break;
            case 6:
                if (column == 0) {
                    stmt.setTagFloat(i, Convert.toFloat(value));
                } else {
                    stmt.setFloat(i, Convert.toFloat(value));
                }
                break;
            case 7:
                if (column == 0) {
                    stmt.setTagDouble(i, Convert.toDouble(value));
                } else {
                    stmt.setDouble(i, Convert.toDouble(value));
                }
                break;
            case 8:
                if (column == 0) {
                    stmt.setTagString(i, Convert.toStr(value));
                } else {
                    stmt.setString(i, Convert.toStr(value));
                }
                break;
            case 10:
                if (column == 0) {
                    stmt.setTagNString(i, Convert.toStr(value));
                } else {
                    stmt.setNString(i, Convert.toStr(value));
                }
                break;
            case 15:
                if (column == 0) {
                    // Tag JSON is passed as its string form to the JSON tag binder.
                    stmt.setTagJson(i, Convert.toStr(value));
                } else {
                    stmt.setString(i, Convert.toStr(value));
                }
                break;
            default:
                // Shared fallback for both tags and columns, so an unknown code fails the whole
                // chunk.
                throw new SQLException("不支持的类型：" + type);
        }
    }
}
