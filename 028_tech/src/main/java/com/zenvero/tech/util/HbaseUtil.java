/*
 * Wraps one shared HbaseTool client and offers static lookup, scan, write and delete helpers over
 * it. The client is built once, when the class loads, from the zookeeper and
 * zookeeper.znode.parent settings in the inherited props. Reads build a SQL-like string of the
 * form "select ... from table#family where startRowKey ... and stopRowKey ...", fill it through
 * StrUtil.format placeholders and pass it to hbaseTool.select. Writes and batch deletes hand
 * straight off to put and delete, then clear the collection the caller passed in, so the caller
 * can refill it.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.spark.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sunyu.toolkit.hbase.util.HbaseTool;

public class HbaseUtil extends App {
    /**
     * This runs in static initialisation, so the props must already be loaded when HbaseUtil is
     * first used. An exception here leaves the class unusable for the rest of the JVM's life.
     */
    private static final HbaseTool hbaseTool = new HbaseTool(props.getStr("zookeeper"),
            props.getStr("zookeeper.znode.parent"), 5, 30);

    public static boolean getExistFarmWork(String tableName, String rowKey) {
        // The start and stop row keys are both the given key, which points the scan at that single
        // row.
        String sql = StrUtil.format("select rowKey from {}#{} where startRowKey = '{}' and stopRowKey = '{}'",
                tableName, Constants.WORK, rowKey, rowKey);
        List<Map<String, String>> select = hbaseTool.select(sql);

        // Returns true only when the first returned row has at least one entry; an empty or null
        // result gives false.
        if (CollUtil.isNotEmpty(select)) {
            Map<String, String> map = select.get(0);
            return MapUtil.isNotEmpty(map);
        } else {
            return false;
        }
    }

    public static Map<String, String> getFarmWork(String tableName, String rowKey) {
        String sql = StrUtil.format("select * from {}#{} where startRowKey = '{}' and stopRowKey = '{}'",
                tableName, Constants.WORK, rowKey, rowKey);
        List<Map<String, String>> select = hbaseTool.select(sql);
        // Returns the first matching row's column map, or null when nothing matched, so callers
        // must check for null.
        return CollUtil.isNotEmpty(select) ? select.get(0) : null;
    }

    public static List<String> getAllCoordinate(String tableName, String familyName, String startRow, String endRow) {
        // Besides the row range, rows are filtered on column "2601" being 0; that code and value
        // are fixed in the format arguments.
        String sql = StrUtil.format("select {},{},{},{},{} from {}#{} where startRowKey = '{}' and stopRowKey = '{}' and {} = '{}'",
                Constants.GPS_LON, Constants.GPS_LAT, Constants.GPS_TIME, Constants.LONGITUDE, Constants.LATITUDE,
                tableName, familyName, startRow, endRow, "2601", 0);

        List<String> list = new ArrayList<>();

        // Rows arrive through the callback and are appended in the order they are delivered.
        hbaseTool.select(sql, null, row -> {
            // A missing lon or lat falls back to "0", which the > 0 test below rejects. Rows
            // without a positive numeric position, including negative values, are therefore
            // dropped.
            String lon = row.getOrDefault(Constants.GPS_LON, "0");
            String lat = row.getOrDefault(Constants.GPS_LAT, "0");
            String gpsTime = row.get(Constants.GPS_TIME);
            String longitude = row.get(Constants.LONGITUDE);
            String latitude = row.get(Constants.LATITUDE);
            if (StrUtil.isNotBlank(gpsTime) &&
                    NumberUtil.isNumber(lon) && NumberUtil.parseNumber(lon).doubleValue() > 0 &&
                    NumberUtil.isNumber(lat) && NumberUtil.parseNumber(lat).doubleValue() > 0) {
                // The output order is lat,lon,gpsTime,longitude,latitude. For example, 2602=116.3,
                // 2603=39.9 and 3014=t, with no 2957 or 2958, gives "39.9,116.3,t,0,0".
                list.add(StrUtil.format("{},{},{},{},{}", lat, lon, gpsTime,
                        StrUtil.blankToDefault(longitude, "0"), StrUtil.blankToDefault(latitude, "0")));
            }
        });

        return list;
    }

    public static String getDepth(String table, String start, String end, String family, String field, boolean reversed) {
        // 取区间内最后一个大于0的值，没有时为0.0
        String res = "0.0";
        // Sorting by rowKey in descending order with limit 1 picks the row with the highest key in
        // the range whose field is above zero.
        String sql = StrUtil.format("select {} from {}#{} where startRowKey = '{}'and stopRowKey = '{}' and {} > 0 order by rowKey desc limit 1",
                field, table, family, start, end, field);
        List<Map<String, String>> select = hbaseTool.select(sql);

        if (CollUtil.isNotEmpty(select)) {
            res = select.get(0).get(field);
        }
        return res;
    }

    public static void saveHbase(String tableName, String family, String rowKey, Map<String, String> map) {
        hbaseTool.put(tableName, family, rowKey, map);
        // The caller's map is cleared after the put, so it can be refilled for the next row, but
        // its contents are gone.
        map.clear();
    }

    public static void saveHbase(String tableName, String family, Map<String, Map<String, String>> map) {
        // An empty batch skips the call. The map is keyed by row key, and each value is that row's
        // qualifier-to-value map.
        if (map.size() > 0) {
            hbaseTool.put(tableName, family, map);
            map.clear();
        }
    }

    public static void delete(String tableName, String rowKey) {
        hbaseTool.delete(tableName, rowKey);
    }

    public static void delete(String tableName, List<String> rowKeys) {
        hbaseTool.delete(tableName, rowKeys);
        // The caller's list is emptied after the delete.
        rowKeys.clear();
    }
}
