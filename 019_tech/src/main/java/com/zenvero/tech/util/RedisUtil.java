/*
 * Marks, in Redis, the day before each batch's processing time, through a sentinel-backed
 * template. SparkApp calls it once per batch after storing offsets. A key "nrmv:hdfs:" plus that
 * day's yyyyMMdd date gets the value "0" and a 7-day expiry. This happens only if the key is
 * absent.
 */
package com.zenvero.tech.util;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.BooleanUtil;

import com.zenvero.tech.SparkApp;

import java.util.concurrent.TimeUnit;

import org.apache.spark.streaming.Time;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * @Describe: redis
 */
public class RedisUtil {
    /**
     * Built at class load from SparkApp.props with master name "mymaster", so loading this class
     * also loads SparkApp's static fields.
     */
    private static final StringRedisTemplateExt sentinel = new RedisSDK().sentinel("mymaster", SparkApp.props.getStr("redis.sentinel.nodes"), SparkApp.props.getInt("redis.database.index"));

    public static final String HDFS_PRE = "nrmv:hdfs:";

    public static void saveHdfsKey(Time processTime) {
        DateTime processDate = new DateTime(processTime.milliseconds());
        // Subtracts one day from the batch time and formats it as yyyyMMdd.
        String yesterday  = DateUtil.offsetDay(processDate, -1).toString(DatePattern.PURE_DATE_FORMAT);

        Boolean hasKey = sentinel.hasKey(HDFS_PRE + yesterday);
        // A null from hasKey counts as absent. Later batches of the same day find the key and
        // leave its value and expiry unchanged.
        if(!BooleanUtil.isTrue(hasKey)) {
            sentinel.opsForValue().set(HDFS_PRE + yesterday, "0", 7L, TimeUnit.DAYS);
        }
    }
}
