/*
 * Runs SQL-like queries through one shared HbaseTool against farm_can#can, whose row keys the
 * templates build as a device id, an underscore and a yyyyMMddHHmmss time. It also writes a
 * device's last valid coordinate of a day into the location table. The tool is built when the
 * class loads, from SparkApp.props, so those properties must be loaded first. The count methods
 * log a failed query and return 0, so a failure looks the same as no rows. saveNrmvLocation
 * catches nothing.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.spark.SparkApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sunyu.toolkit.hbase.util.HbaseTool;

public class HbaseUtil {

    /**
     * The scan runs from 235959 down to 000000 with rows in descending key order, keeps rows where
     * 2601 is '0', and takes one. The result is the day's latest such row.
     */
    private static final String qlTemplate = "select 2602,2603 from farm_can#can where startRowKey = '{}_{}235959' and stopRowKey = '{}_{}000000' and 2601 = '0' order by rowKey desc limit 1";

    private static final String countTemplate = "select count(*) from farm_can#can where startRowKey = '{}_{}000000' and stopRowKey = '{}_{}235959'";

    /**
     * Counts the day's rows in which at least one of the seven listed columns is not 'NA'.
     */
    private static final String regularCountTemplate = "select count(*) from farm_can#can where startRowKey = '{}_{}000000' and stopRowKey = '{}_{}235959' and (`4101` != 'NA' or`4108` != 'NA' or`4163` != 'NA' or`4174` != 'NA' or`4175` != 'NA' or`4319` != 'NA' or`2205` != 'NA')";

    private static final String template = "{},{}";

    private static final HbaseTool hbaseTool = new HbaseTool(SparkApp.props.getStr("zookeeper"), SparkApp.props.getStr("zookeeper.znode.parent"), SparkApp.props.getInt("thead.pool.size"), 10);

    private static final String ROW_KEY_TEMPLATE = "{}_{}";

    public static long getAllCoordinateSize(String startRow, String endRow) {
        // startRow and endRow are used as given, while the other queries build day bounds from a
        // device and a day.
        String ql = StrUtil.format("select count(*) from farm_can#can where startRowKey = '{}' and stopRowKey = '{}' and 2601 = '0'", startRow, endRow);
        try {
            return hbaseTool.count(ql);
        } catch (Exception e) {
            StaticLog.error("ql:{},error:{}", ql, e.getMessage());
        }
        return 0;
    }


    //保存最后一个坐标
    public static void saveNrmvLocation(String did, String dayTime) {


        //获取当日最后一个坐标
        String sql = StrUtil.format(qlTemplate, did, dayTime,did, dayTime);
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            Map<String, String> infoMap = select.get(0);
            String lon = infoMap.get(Constants.K2602);
            String lat = infoMap.get(Constants.K2603);
            // If lon or lat is not a number, nothing is written for that day.
            if (NumberUtil.isNumber(lon) && NumberUtil.isNumber(lat)) {
                Map<String, String> dataMap = new HashMap<>(4);
                // The qualifier is D plus the MMdd part of yyyyMMdd, for example D0315, and it
                // holds "lon,lat". A row covers one device and one year, so each day of a year
                // gets its own column, and a later save for the same day overwrites it.
                dataMap.put('D' + dayTime.substring(4, 8), StrUtil.format(template, lon, lat));
                //save hbase
                hbaseTool.put(Constants.LOCATION_TABLE_NAME, Constants.LOCATION_TABLE_FAMILY, formatRowKey(did, dayTime.substring(0, 4)), dataMap);
            }
        }

    }

    private static String formatRowKey(String did, String year) {
        // The key is the reversed device id, an underscore and the year, for example abc123
        // becomes 321cba_ followed by the year.
        return StrUtil.format(ROW_KEY_TEMPLATE, StrUtil.reverse(did), year);
    }

    public static int getDidCount(String did, String dayTime){
        // This counts every row of the day, from 000000 up to 235959, with no filter on 2601.
        String ql = StrUtil.format(countTemplate, did, dayTime,did, dayTime);
        try {
            return (int) hbaseTool.count(ql);
        } catch (Exception e) {
            StaticLog.error("ql:{},error:{}", ql, e.getMessage());
        }
        return 0;
    }

    public static int getRegularCount(String did, String dayTime){
        String ql = StrUtil.format(regularCountTemplate, did, dayTime,did, dayTime);
        try {
            return (int) hbaseTool.count(ql);
        } catch (Exception e) {
            StaticLog.error("ql:{},error:{}", ql, e.getMessage());
        }
        return 0;
    }


}
