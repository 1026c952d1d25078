/*
 * Holds the target of one insert (database, super table, child table, ordered tag values and
 * column names) and renders it into the opening of an SQL insert naming the child table, the super
 * table it uses, its tags and its column list. Callers define tags and columns and register a
 * TdDesc for every tag before calling getSql, because the text is built once and cached in sql.
 * Each tag value is formatted by the type in its TdDesc, and string values are quoted and checked
 * against the declared length.
 */
package com.zenvero.tech.domain;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class TdTable implements Serializable {

    private Log log = LogFactory.get();

    /**
     * 数据库名称
     */
    private String databaseName;
    /**
     * 超级表名称
     */
    private String superTableName;
    /**
     * 子表名称
     */
    private String tableName;
    /**
     * 标签映射
     */
    private Map<String, Object> tags = new LinkedHashMap<>();

    /**
     * 列名称
     */
    private Set<String> columnNames = new LinkedHashSet<>();
    /**
     * sql 语句
     */
    private StringBuilder sql = new StringBuilder();

    /**
     * 标签属性描述
     */
    private Map<String, TdDesc> stbFieldDesc = new HashMap<>();

    private boolean isAppend;


    /**
     * @param databaseName     数据库名称
     * @param superTableName   超级表名称
     * @param tableName        子表名称
     */
    public TdTable(String databaseName, String superTableName, String tableName) {
        // Names are written later between backticks as given, so none may itself contain a
        // backtick.
        this.databaseName = databaseName;
        this.superTableName = superTableName;
        this.tableName = tableName;
    }

    /**
     * 定义标签
     *
     * @param tagName  标签名称
     * @param tagValue 标签值
     */
    public void defineTag(String tagName, Object tagValue) {
        // The LinkedHashMap keeps insertion order, so the tag-name list and the value list in
        // getSql line up; a repeated name overwrites its value but keeps its first position.
        this.tags.put(tagName, tagValue);
    }

    /**
     * 定义列
     *
     * @param columnName 列名称
     */
    public void defineColumnName(String columnName) {
        // A repeated column name is dropped and first-seen order is kept in the column list.
        this.columnNames.add(columnName);
    }

    public StringBuilder getSql() {
        // Built only while the buffer is empty; afterwards the same StringBuilder is returned, so
        // later tag or column changes are not reflected and anything a caller appends stays in it.
        // With tag did='x' and columns TIME, hex it yields " `frequent`.`d_h_x` using
        // `frequent`.`d_h` (`did`) tags ('x') (`TIME`,`hex`) values ".
        if (this.sql.length() == 0) {
            this.sql.append(StrUtil.format(" `{}`.`{}` using `{}`.`{}` ({}) tags ", this.databaseName, this.tableName, this.databaseName, this.superTableName, CollUtil.join(this.tags.keySet().stream().map(s -> StrUtil.format("`{}`", s)).collect(Collectors.toList()), ",")));
            this.sql.append("(");
            // A lambda cannot reassign a local, so this holder records whether a comma is needed
            // before the next value.
            AtomicBoolean b = new AtomicBoolean(false);
            this.tags.forEach((tagName, tagValue) -> {
                if (b.get()) {
                    this.sql.append(",");
                }
                b.set(true);
                if (tagValue == null) {
                    this.sql.append("null");
                    return;
                }
                // Every non-null tag needs a TdDesc under the same name in stbFieldDesc; a missing
                // one throws NullPointerException here.
                switch (this.stbFieldDesc.get(tagName).getType()) {
                    case "TIMESTAMP":
                        // A string time goes in quoted as given, a Timestamp as epoch
                        // milliseconds, anything else through Convert.toLong.
                        if (tagValue instanceof String) {
                            this.sql.append(quote(tagValue));
                        } else if (tagValue instanceof Timestamp) {
                            this.sql.append(((Timestamp) tagValue).getTime());
                        } else {
                            this.sql.append(Convert.toLong(tagValue));
                        }
                        break;
                    case "INT":
                    case "INT UNSIGNED":
                        this.sql.append(Convert.toInt(tagValue));
                        break;
                    case "BIGINT":
                    case "BIGINT UNSIGNED":
                        this.sql.append(Convert.toLong(tagValue));
                        break;
                    case "FLOAT":
                        this.sql.append(Convert.toFloat(tagValue));
                        break;
                    case "DOUBLE":
                        this.sql.append(Convert.toDouble(tagValue));
                        break;
                    case "BINARY":
                    case "NCHAR":
                    case "VARCHAR":
                        this.checkStrRange(tagName, tagValue);
                        break;
                    case "SMALLINT":
                    case "SMALLINT UNSIGNED":
                        this.sql.append(Convert.toShort(tagValue));
                        break;
                    case "TINYINT":
                    case "TINYINT UNSIGNED":
                        this.sql.append(Convert.toByte(tagValue));
                        break;
                    case "BOOL":
                        this.sql.append(Convert.toBool(tagValue));
                        break;
                    case "JSON":
                    // JSON and any type not listed are written as the quoted string form of the
                    // value.
                    default:
                        this.sql.append(quote(tagValue));
                        break;
                }

            });
            this.sql.append(") ");
            this.sql.append("(");
            this.sql.append(CollUtil.join(this.columnNames.stream().map(s -> StrUtil.format("`{}`", s)). collect(Collectors.toList()), ","));
            this.sql.append(")");
            this.sql.append(" values ");
        }
        return this.sql;
    }

    /**
     * Compares the character count of the value's string form with the TdDesc length; a
     * 12-character value for a length-10 VARCHAR is written as null and reported to both the log
     * and standard output.
     */
    private void checkStrRange(String tagName, Object tagValue) {
        if (StrUtil.length(tagValue.toString()) > this.stbFieldDesc.get(tagName).getLength().intValue()) {
            this.sql.append("null");
            log.error("{} 值为 {} 超出类型 {} 的最大范围 {}", tagName, tagValue, this.stbFieldDesc.get(tagName).getType(), this.stbFieldDesc.get(tagName).getLength());
            System.out.println(StrUtil.format("{} 值为 {} 超出类型 {} 的最大范围 {}", tagName, tagValue, this.stbFieldDesc.get(tagName).getType(), this.stbFieldDesc.get(tagName).getLength()));
        } else {
            this.sql.append(quote(tagValue));
        }
    }

    /**
     * Backslashes are escaped before quotes, since the other order would double the backslash
     * added for each quote: it's becomes 'it\'s', a\b becomes 'a\\b'.
     */
    private static String quote(Object value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    public boolean isAppend() {
        return isAppend;
    }

    public void setAppend(boolean append) {
        isAppend = append;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSuperTableName() {
        return superTableName;
    }

    public Set<String> getColumnNames() {
        return columnNames;
    }

    public void setStbFieldDesc(Map<String, TdDesc> stbFieldDesc) {
        this.stbFieldDesc = stbFieldDesc;
    }

    /**
     * Keyed by getField(), which must equal the name given to defineTag for getSql to find the
     * type.
     */
    public void addStbFieldDesc(TdDesc tdDesc) {
        this.stbFieldDesc.put(tdDesc.getField(), tdDesc);
    }

    public Map<String, TdDesc> getStbFieldDesc() {
        return this.stbFieldDesc;
    }

}
