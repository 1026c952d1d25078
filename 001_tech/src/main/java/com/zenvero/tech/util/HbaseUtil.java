/*
 * Reads a did's GPS points and latest tillage depth from the nrmv_can HBase table through SQL-like
 * queries, and writes job rows and trail chunks to nrmv_work and nrmv_work_trail. Row keys start
 * with the reversed did, then '_' and a time string, so one did's rows share a key range ordered
 * by time. checkTable creates both output tables when they are missing, so it belongs before the
 * first put.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.sparkTool.SparkSession;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sunyu.toolkit.hbase.util.HbaseTool;

import static com.zenvero.tech.util.Constants.*;

public class HbaseUtil {
    private final static HbaseTool hbaseTool = new HbaseTool(SparkSession.props.getStr("zookeeper"), SparkSession.props.getStr("zookeeper.znode.parent"), 4, 30);


    public static List<String> getAllCoordinate(String did, String jobStartTime, String jobEndTime) {
        List<String> resultList = new LinkedList<>();
        // A quote or backslash would end or escape the quoted row-key literals built below, so
        // such input returns an empty list.
        if (!isQueryValue(did) || !isQueryValue(jobStartTime) || !isQueryValue(jobEndTime)) {
            return resultList;
        }
        String reverse = StrUtil.reverse(did);
        // Scans from reversed did_start to reversed did_end and keeps only rows whose 2601 is '0'.
        // For example, did "AB12" becomes the key prefix "21BA_".
        String sql = StrUtil.format("select 2602,2603,3014,2958,2957 from nrmv_can#f where startRowKey = '{}_{}' and stopRowKey = '{}_{}' and `2601` = '0'", reverse, jobStartTime, reverse, jobEndTime);

        hbaseTool.select(sql, null, row -> {
            String lon = row.getOrDefault(K2602, N0);
            String lat = row.getOrDefault(K2603, N0);
            String gpsTime = row.get(K3014);
            String longitude = row.get(K2958);
            String latitude = row.get(K2957);
            // A point is kept only if it has a non-blank GPS time and numeric lon and lat both
            // above zero; a missing lon or lat defaults to "0" and is dropped.
            if (StrUtil.isNotBlank(gpsTime) && NumberUtil.isNumber(lon) && NumberUtil.parseNumber(lon).doubleValue() > 0 && (NumberUtil.isNumber(lat)) && NumberUtil.parseNumber(lat).doubleValue() > 0) {
                // Output is "lat,lon,gpsTime,2958,2957" with blanks in the last two replaced by 0.
                // OutlineCalculationUtil splits on commas and reads lat at index 0 and lon at
                // index 1.
                resultList.add(StrUtil.format("{},{},{},{},{}", lat, lon, gpsTime, StrUtil.blankToDefault(longitude, "0"), StrUtil.blankToDefault(latitude, "0")));
            }
        });
        return resultList;
    }

    //    计算耕深
    public static String getDepth(String did, String jobEndTime) {
        if (!isQueryValue(did) || !isQueryValue(jobEndTime)) {
            return N0;
        }
        // The window reaches two months back from jobEndTime, which must match the yyyyMMddHHmmss
        // pattern or parse throws.
        String startTime = DateUtil.offsetMonth(DateUtil.parse(jobEndTime,DatePattern.PURE_DATETIME_PATTERN), -2).toString(DatePattern.PURE_DATETIME_FORMAT);
        String reverse = StrUtil.reverse(did);
        // The range runs from the end-time key down to the earlier key in descending order, so
        // limit 1 returns the latest row in the window whose 4188 is above 0.
        String sql = StrUtil.format("select 4188 from nrmv_can#f where startRowKey = '{}_{}'and stopRowKey = '{}_{}' and `4188` > 0 order by rowKey desc limit 1", reverse, jobEndTime, reverse, startTime);
        List<Map<String, String>> select = hbaseTool.select(sql);

        if (CollUtil.isNotEmpty(select)) {
            return select.get(0).getOrDefault(K4188, N0);
        }

        return N0;
    }


    public static void saveFarmWork(Map<String, String> msgMap) {
        String did = msgMap.get(DID);
        String jobEndTime = msgMap.get(K4037);
        hbaseTool.put(NRMV_WORK_TABLE, NRMV_WORK_FAMILY, StrUtil.reverse(did) + "_" + jobEndTime, msgMap);
        // Clears the caller's map after the put, so the caller must not rely on its contents
        // afterwards.
        msgMap.clear();
    }

    public static void saveTrail(String id, Map<String, String> trailMap) {
        if (StrUtil.isNotBlank(id) && MapUtil.isNotEmpty(trailMap)) {
            hbaseTool.put(NRMV_WORK_TRAIL, NRMV_WORK_TRAIL_FAMILY, id, trailMap);
            trailMap.clear();
        }
    }

    private static boolean isQueryValue(String value) {
        return !StrUtil.containsAny(value, "'", "\\");
    }

    public static void checkTable() {
        if (!hbaseTool.existsTable(NRMV_WORK_TRAIL)) {
            hbaseTool.createTable(NRMV_WORK_TRAIL, NRMV_WORK_TRAIL_FAMILY);
        }
        if (!hbaseTool.existsTable(NRMV_WORK_TABLE)) {
            hbaseTool.createTable(NRMV_WORK_TABLE, NRMV_WORK_FAMILY);
        }
    }
}
