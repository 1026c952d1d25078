/*
 * Flips a per-day flag in Redis from "0" to "1" once that day's data is processed, but only when
 * the processed date is yesterday.
 */
package com.zenvero.tech.util;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.zenvero.tech.sparkTool.SparkSession;

import java.util.concurrent.TimeUnit;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {

    /**
     * Sentinel-backed client, created once when the class loads, using the node list and database
     * index from SparkSession.props.
     */
    private static final StringRedisTemplateExt sentinel = new RedisSDK().sentinel("mymaster", SparkSession.props.getStr("redis.sentinel.nodes"), SparkSession.props.getInt("redis.database.index"));

    public static final String HDFS_PRE = "nrmv:hdfs:";

    public static void saveHdfsKey(String processDate) {
        String yesterday = DateUtil.offsetDay(new DateTime(), -1).toString(DatePattern.PURE_DATE_FORMAT);
        if (yesterday.equals(processDate)) {
            String s = sentinel.opsForValue().get(HDFS_PRE + yesterday);
            // A missing key returns null and stays unset, as does any value other than "0".
            if ("0".equals(s)) {
                // 存储7天
                sentinel.opsForValue().set(HDFS_PRE + yesterday, "1", 7L, TimeUnit.DAYS);
            }
        }
    }
}
