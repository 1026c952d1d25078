/*
 * Connects to Redis through a sentinel whose nodes and database index come from SparkApp.props,
 * and moves yesterday's HDFS marker key from 1 to 2.
 */
package com.zenvero.tech.util;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.zenvero.tech.SparkApp;

import java.util.concurrent.TimeUnit;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {
    private static final StringRedisTemplateExt sentinel
            = new RedisSDK().sentinel("mymaster", SparkApp.props.getStr("redis.sentinel.nodes"), SparkApp.props.getInt("redis.database.index"));

    public static final String HDFS_PRE = "nrmv:hdfs:";

    public static void saveHdfsKey(String processDate) {
        String yesterday = DateUtil.offsetDay(new DateTime(), -1).toString(DatePattern.PURE_DATE_FORMAT);
        // Acts only when processDate equals yesterday's date in PURE_DATE_FORMAT (yyyyMMdd), and
        // ignores any other date.
        if (yesterday.equals(processDate)) {
            String value = sentinel.opsForValue().get(HDFS_PRE + yesterday);
            if ("1".equals(value)) {
                // The write sets a fresh 7-day expiry.
                sentinel.opsForValue().set(HDFS_PRE + yesterday, "2", 7L, TimeUnit.DAYS);
            }
        }
    }

}
