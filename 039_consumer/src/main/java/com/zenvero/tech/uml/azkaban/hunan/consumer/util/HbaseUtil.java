/*
 * Buffers rows for three HBase tables (work, image and job trail) in memory and writes a buffer
 * with HbaseTool.put once it holds 2000 row keys, clearing it afterwards. Whatever is left is
 * written by saveAll when Spring destroys the bean. Callers add rows through appendData with a
 * SaveDataEnum, or through the deprecated appendImageData and appendWorkData, which fill the same
 * buffers. Separately, getAllCoordinate fetches a device's parsed trace rows through TraceUtil and
 * turns the valid ones into comma-joined coordinate strings.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

import sunyu.toolkit.hbase.util.HbaseTool;

@Component
public class HbaseUtil {
    /**
     * hbase 工具
     */
    HbaseTool hbaseTool;

    /**
     * hbase 存储个数
     */
    private final int BATCH_SIZE = 2000;

    /**
     * gps 经度
     */
    private final String GPS_LON = "2602";
    /**
     * gps 纬度
     */
    private final String GPS_LAT = "2603";
    /**
     * gps 时间
     */
    private static final String GPS_TIME = "GPSDateTime";
    /**
     * gps 纬度
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    /**
     * 图片需要保存的集合
     */
    private final Map<String, Map<String, String>> imageDataMap;
    /**
     * 工作信息保存集合
     */
    private final Map<String, Map<String, String>> workDataMap;
    /**
     * 轨迹尺寸信息保存集合
     */
    private final Map<String, Map<String, String>> trailDataMap;

    /**
     * Used only by getAllCoordinate, to fetch parsed trace rows.
     */
    private final TraceUtil traceUtil;

    /**
     * Selects the buffer appendData fills and its flush target: WORK goes to TABLE_WORK/"work",
     * IMAGE to TABLE_IMAGE/"f", and TRAIL to TABLE_TRAIL/"f".
     */
    public enum SaveDataEnum {
        WORK, IMAGE, TRAIL
    }

    public HbaseUtil(HbaseTool hbaseTool, TraceUtil traceUtil) {
        this.hbaseTool = hbaseTool;
        this.traceUtil = traceUtil;
        imageDataMap = new HashMap<>();
        workDataMap = new HashMap<>();
        trailDataMap = new HashMap<>();
    }


    /**
     * 保存到hbase
     *
     * @param tableName     表名
     * @param tableFamily   列簇名称
     * @param dataMap       上传数据map
     */
    private void saveHbase(String tableName,
                           String tableFamily,
                           Map<String, Map<String, String>> dataMap) {
        //保存
        if (CollUtil.isNotEmpty(dataMap)) {
            // The outer map key is the row key, and each inner map holds column-to-value pairs
            // written under the one given family. An empty or null buffer is skipped without
            // calling HbaseTool.
            hbaseTool.put(tableName,
                    tableFamily,
                    dataMap);
            // Emptying the buffer after the put stops the same rows from being written again by
            // the next flush or by saveAll.
            dataMap.clear();
        }
    }

    /**
     * 将数据添加到集合中
     *
     * @param saveDataEnum    存储数据类型
     * @param rowKey          rowkey
     * @param putMap          存储的数据
     */
    public void appendData(SaveDataEnum saveDataEnum, String rowKey, Map<String, String> putMap) {
        switch (saveDataEnum) {
            case WORK:
                // The first map given for a row key is stored as the caller's own object. Later
                // maps for that key are merged into it with putAll, so a repeated column keeps the
                // latest value and the caller's original map is changed.
                if (workDataMap.containsKey(rowKey)) {
                    workDataMap.get(rowKey).putAll(putMap);
                } else {
                    workDataMap.put(rowKey, putMap);
                }

                // Size counts distinct row keys, so merging into an existing key never triggers a
                // flush. A flush is attempted whenever 2000 or more distinct keys are buffered.
                if (workDataMap.size() >= BATCH_SIZE) {
                    saveHbase(HbaseConstant.TABLE_WORK,
                            HbaseConstant.TABLE_WORK_FAMILY,
                            workDataMap);
                    workDataMap.clear();
                }
                break;
            case IMAGE:
                // IMAGE and TRAIL replace any buffered map for the same key instead of merging.
                // Each call adds at most one key and every flush empties the buffer, so the size
                // reaches exactly 2000 and the == test cannot be skipped past.
                imageDataMap.put(rowKey, putMap);
                if (imageDataMap.size() == BATCH_SIZE) {
                    saveHbase(HbaseConstant.TABLE_IMAGE,
                            HbaseConstant.TABLE_IMAGE_FAMILY,
                            imageDataMap);
                    imageDataMap.clear();
                }
                break;
            case TRAIL:
                trailDataMap.put(rowKey, putMap);
                if (trailDataMap.size() == BATCH_SIZE) {
                    saveHbase(HbaseConstant.TABLE_TRAIL,
                            HbaseConstant.TABLE_TRAIL_FAMILY,
                            trailDataMap);
                    trailDataMap.clear();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将图像数据添加到集合中
     *
     * @param rowKey  rowkey
     * @param putMap  存储的数据
     */
    @Deprecated
    public void appendImageData(String rowKey,
                                Map<String, String> putMap) {
        // Fills the same imageDataMap as appendData with IMAGE, using the same
        // replace-and-flush-at-2000 rule.
        imageDataMap.put(rowKey, putMap);

        if (imageDataMap.size() == BATCH_SIZE) {
            saveHbase(HbaseConstant.TABLE_IMAGE,
                    HbaseConstant.TABLE_IMAGE_FAMILY,
                    imageDataMap);
            imageDataMap.clear();
        }
    }

    /**
     * 将工作数据添加到集合中
     *
     * @param rowKey  rowkey
     * @param putMap  存储的数据
     */
    @Deprecated
    public void appendWorkData(String rowKey,
                               Map<String, String> putMap) {
        // Shares workDataMap and the merge rule with the WORK case of appendData, but flushes only
        // when the size equals 2000.
        if (workDataMap.containsKey(rowKey)) {
            // 简单使用HashMap的合并操作，
            workDataMap.get(rowKey).putAll(putMap);
        } else {
            workDataMap.put(rowKey, putMap);
        }

        if (workDataMap.size() == BATCH_SIZE) {
            saveHbase(HbaseConstant.TABLE_WORK,
                    HbaseConstant.TABLE_WORK_FAMILY,
                    workDataMap);
            workDataMap.clear();
        }
    }

    /**
     * 获取所有轨迹点坐标
     *
     * @param did           did
     * @param jobStartTime  作业开始时间，格式为 yyyyMMddHHmmss , 需要转化
     * @param jobEndTime    作业结束时间
     * @return              所有轨迹点坐标
     */
    public List<String> getAllCoordinate(String did,
                                         String jobStartTime,
                                         String jobEndTime) {
        //所有数据
        List<String> list = new ArrayList<>();

        // Both bounds arrive as yyyyMMddHHmmss and are reformatted to "yyyy-MM-dd HH:mm:ss" before
        // being passed to getTrace.
        jobStartTime = DateTime.of(jobStartTime, "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss");
        jobEndTime = DateTime.of(jobEndTime, "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss");
        // getTrace returns an empty or partial list when its query fails, and this method then
        // returns an equally short result.
        List<Map<String, String>> select = traceUtil.getTrace(did, jobStartTime, jobEndTime);


        // 位置上报协议
        for (Map<String, String> row : select) {
            // A row lacking key 2602 or 2603 gets "0", which fails the greater-than-zero test
            // below, so the row is dropped.
            String lon = row.getOrDefault(GPS_LON, "0");
            String lat = row.getOrDefault(GPS_LAT, "0");
            String gpsTime = row.get("3014");
            String longitude = row.get("longitude");
            String latitude = row.get("latitude");

            // A row is kept only with a non-blank value under "3014" and with lon and lat both
            // numeric and above zero; zero or negative coordinates are discarded.
            if (StrUtil.isNotBlank(gpsTime)
                    && NumberUtil.isNumber(lon)
                    && NumberUtil.parseNumber(lon).doubleValue() > 0
                    && NumberUtil.isNumber(lat)
                    && NumberUtil.parseNumber(lat).doubleValue() > 0
            ) {
                // The order is lat, lon, time, then the longitude and latitude fields, with blanks
                // written as "0". For example, lat "30.5", lon "112.9", time "T" and no longitude
                // or latitude keys give "30.5,112.9,T,0,0".
                list.add(StrUtil.format("{},{},{},{},{}",
                        lat,
                        lon,
                        gpsTime,
                        StrUtil.blankToDefault(longitude, "0"),
                        StrUtil.blankToDefault(latitude, "0")));
            }
        }

        return list;
    }


    /**
     * 保存现有的内容
     */
    @PreDestroy
    public void saveAll() {
        // Runs when the bean is destroyed and writes each buffer that still holds rows, so batches
        // smaller than 2000 are not lost at shutdown.
        StaticLog.debug("保存 HbaseUtil 中未保存的数据");
        if (imageDataMap.size() > 0) {
            saveHbase(HbaseConstant.TABLE_IMAGE,
                    HbaseConstant.TABLE_IMAGE_FAMILY,
                    imageDataMap);
        }
        if (workDataMap.size() > 0) {
            saveHbase(HbaseConstant.TABLE_WORK,
                    HbaseConstant.TABLE_WORK_FAMILY,
                    workDataMap);
        }
        if (trailDataMap.size() > 0) {
            saveHbase(HbaseConstant.TABLE_TRAIL,
                    HbaseConstant.TABLE_TRAIL_FAMILY,
                    trailDataMap);
        }
    }
}
