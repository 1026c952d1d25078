/*
 * Writes strings into a Redis cluster through one static client built when the class loads, using
 * the redis.cluster.nodes property from StreamingApp.props. Each method quietly skips the write
 * when an argument it checks is null or empty.
 */
package com.zenvero.tech.util;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.spark.StreamingApp;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Redis工具类
 */
public class RedisUtil {
    /**
     * Built once during class initialization, so StreamingApp.props must be loaded before any
     * method here is first called. An exception here surfaces as a class initialization error.
     */
    private static final StringRedisTemplateExt cluster =
            new RedisSDK()
                    .cluster(
                            StreamingApp.props
                                    .getStr("redis.cluster.nodes"));

    /**
     * 通过setnx功能将数据放入redis
     */
    public static void hSetNx(String key, String field, String value) {
        if (StrUtil.isNotEmpty(key) && StrUtil.isNotEmpty(field) && StrUtil.isNotEmpty(value)) {
            // putIfAbsent keeps an existing value, so the first write for a field wins and later
            // calls leave it unchanged.
            cluster.opsForHash().putIfAbsent(key, field, value);
        }
    }

    /**
     * 指令did存入set
     *
     * @param key       键值
     * @param recalcDid did指令
     */
    public static void addToSet(String key, String recalcDid) {
        // Only the member is checked; key is passed as given. Adding the same did twice leaves the
        // set unchanged.
        if (StrUtil.isNotEmpty(recalcDid)) {
            cluster.opsForSet().add(key, recalcDid);
        }
    }

    public static void hSet(String key, String field, String value) {
        if (StrUtil.isNotEmpty(key) && StrUtil.isNotEmpty(field) && StrUtil.isNotEmpty(value)) {
            // Unlike hSetNx, put overwrites any existing value, so the last write wins.
            cluster.opsForHash().put(key, field, value);
        }
    }
}
