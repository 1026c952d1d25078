/*
 * Static helpers wrap one Redis cluster client for hash, set and GEO reads and writes, each call
 * going straight to the cluster. The client is built once at class load from the
 * "redis.cluster.nodes" property in StreamingApp.props, so that property must be available first.
 * Several helpers silently skip the call on empty arguments.
 */
package com.zenvero.tech.util;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.spark.StreamingApp;

import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.RedisGeoCommands;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {

    private static final StringRedisTemplateExt cluster =
            new RedisSDK().cluster(StreamingApp.props.getStr("redis.cluster.nodes"));

    public static void hSetNx(String key, String field, String value) {
        if (StrUtil.isNotEmpty(key) && StrUtil.isNotEmpty(field) && StrUtil.isNotEmpty(value)) {
            // Leaves an existing field untouched, unlike hSet, which overwrites it.
            cluster.opsForHash().putIfAbsent(key, field, value);
        }
    }

    public static void removeField(String key, String field) {
        if (StrUtil.isNotEmpty(key) && StrUtil.isNotEmpty(field)) {
            cluster.opsForHash().delete(key, field);
        }
    }

    public static Map<Object, Object> getEntryByKey(String key) {
        if (StrUtil.isNotEmpty(key)) {
            return cluster.opsForHash().entries(key);
        }
        // An empty key yields null rather than an empty map, so callers must check for null.
        return null;
    }

    /**
     * Adds the points (member and position) to the GEO set under key.
     */
    public static void saveGeo(String key, List<RedisGeoCommands.GeoLocation<String>> points) {
        // Unlike the hash helpers, nothing here guards against an empty key or list.
        cluster.opsForGeo().add(key, points);
    }

    public static Map<Object, Object> getAll() {
        return cluster.opsForHash().entries("cnnriv:status:work");
    }

    public static void addToSet(String key, String recalcDid) {
        // Only the member is checked; an empty key is passed through.
        if(StrUtil.isNotEmpty(recalcDid)){
            cluster.opsForSet().add(key, recalcDid);
        }

    }

    public static void hSet(String key, String field, String value) {
        if (StrUtil.isNotEmpty(key) && StrUtil.isNotEmpty(field) && StrUtil.isNotEmpty(value)) {
            cluster.opsForHash().put(key, field, value);
        }
    }
}
