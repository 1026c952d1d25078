package com.zenvero.tech.util;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.app.SparkApp;

import java.util.List;
import java.util.Map;

import sunyu.toolkit.hbase.util.HbaseTool;

/**
 * The farm CAN rows in HBase (farm_can#can, row did_yyyyMMddHHmmss, work flag 4031) around a range
 * of days, and the rows the job writes.
 */
public class HbaseUtil {

    private static final HbaseTool hbaseTool = new HbaseTool(SparkApp.props.getStr("zookeeper"),
            SparkApp.props.getStr("zookeeper.znode.parent"), 10, null);

    private static final int LIMIT = 100000;

    /**
     * The row where the job running at rowKey started: going back from rowKey, the earliest row of
     * the stretch with a work flag other than 0; null when there is no such row.
     */
    public static String getFrontStartRowKey(String did, String rowKey) {
        List<Map<String, String>> rows = hbaseTool.select(StrUtil.format("select 4031 from farm_can#can where startRowKey = '{}' and stopRowKey = '{}_' order by rowKey desc limit {}",
                rowKey, did, LIMIT));
        String start = null;
        for (Map<String, String> row : rows) {
            if (row.containsKey("4031")) {
                if ("0".equals(row.get("4031"))) {
                    break;
                }
                start = row.get("rowKey");
            }
        }
        return start;
    }

    /**
     * The row where the job running at rowKey ended: going on from rowKey, the last row with a work
     * flag other than 0 before one with 0; null when no row with 0 comes.
     */
    public static String getBackEndRowKey(String did, String rowKey) {
        List<Map<String, String>> rows = hbaseTool.select(StrUtil.format("select 4031 from farm_can#can where startRowKey = '{}' and stopRowKey = '{}_~' limit {}",
                rowKey, did, LIMIT));
        String end = null;
        for (Map<String, String> row : rows) {
            if (row.containsKey("4031")) {
                if ("0".equals(row.get("4031"))) {
                    return end;
                }
                end = row.get("rowKey");
            }
        }
        return null;
    }

    public static void saveData(String table, String family, String rowKey, Map<String, String> columns) {
        hbaseTool.put(table, family, rowKey, columns);
    }
}
