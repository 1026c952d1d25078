/*
 * A thin wrapper over one shared HbaseTool. It looks up a raw hex record by row key, writes row
 * maps, and deletes every row whose key starts with a prefix. Queries are built as SQL-like
 * strings that name the table as table#family and give a row range as startRowKey and stopRowKey.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.spark.SparkApp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import sunyu.toolkit.hbase.util.HbaseTool;

/**
 * hbase操作工具类
 */
public class HbaseUtil {

    /**
     * Built once when the class loads, from the zookeeper settings in SparkApp.props.
     */
    private static HbaseTool hbaseTool =
            new HbaseTool(SparkApp.props.getStr("zookeeper"), SparkApp.props.getStr("zookeeper.znode.parent"),10,null);

    /**
     * 获取十六进制原文
     * @param rowKey
     * @return
     */
    public static String getHex(String rowKey) {
        String hex = null;
        if (StrUtil.isNotBlank(rowKey)) {
            // Equal start and stop keys limit the query to that one row. The result is the hex
            // column of the first row returned, or null when the key is blank or nothing matches.
            String format = StrUtil.format("select hex from {}#{} where startRowKey = '{}' and stopRowKey = '{}'",
                    "gateway", "log", rowKey, rowKey);
            List<Map<String, String>> select = hbaseTool.select(format);
            if (CollUtil.isNotEmpty(select)) {
                hex = select.get(0).get("hex");
            }
        }
        return hex;
    }

    /**
     * 存储hbase
     * @param tableName
     * @param familyName
     * @param infoMap
     */
    public static void saveHbase(String tableName, String familyName,Map<String, Map<String, String>> infoMap) {
        if (MapUtil.isNotEmpty(infoMap)) {
            hbaseTool.put(tableName, familyName, infoMap);
            // The caller's map is cleared after the write, so it can be reused as a buffer. A null
            // or empty map writes nothing.
            infoMap.clear();
        }
    }

    /**
     * 存储hbase
     * @param tableName
     * @param familyName
     * @param rowKey
     * @param infoMap
     */
    public static void saveHbase(String tableName, String familyName,String rowKey,Map<String, String> infoMap) {
        if (MapUtil.isNotEmpty(infoMap)) {
            hbaseTool.put(tableName, familyName, rowKey,infoMap);
            infoMap.clear();
        }
    }

    /**
     * hbase删除前缀的rowKey
     * @param pre
     * @param tableName
     * @param familyName
     */
    public static void delPreHbase(String pre, String tableName, String familyName){
        if (StrUtil.isNotBlank(pre)) {
            // The stop key is the prefix plus "~", a high printable ASCII character. So "abc"
            // scans from "abc" to "abc~" and takes in keys such as "abc_01".
            String format = StrUtil.format("select rowKey from {}#{} where startRowKey = '{}' and stopRowKey = '{}'",
                    tableName, familyName, pre, pre + "~");
            List<Map<String, String>> select = hbaseTool.select(format);
            if (CollUtil.isNotEmpty(select)) {
                // Rows with a blank rowKey are dropped, and delete is skipped when no keys remain.
                List<String> collect = select.stream().map(m -> m.get("rowKey")).filter(CharSequenceUtil::isNotBlank).collect(Collectors.toList());
                if(CollUtil.isNotEmpty(collect)){
                    hbaseTool.delete(tableName, collect);
                }
            }
        }
    }
}
