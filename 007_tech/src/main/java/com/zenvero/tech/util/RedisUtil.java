/*
 * Static helpers over a Redis cluster template created once when the class loads, from the node
 * list in StreamingApp's properties. They cover hash field writes, deletes and reads, plus a set
 * add. Most write methods skip the call when a required argument is null or empty instead of
 * failing. getAll and hSetNx/removeField on the PLATFORM hash make up the session store that the
 * streaming job reads and changes.
 */
package com.zenvero.tech.util;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.Constant;
import com.zenvero.tech.spark.StreamingApp;

import java.util.Map;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {

    /**
     * Built in each JVM that loads this class, so the Spark executors each get their own cluster
     * client.
     */
    private static final StringRedisTemplateExt cluster = new RedisSDK().cluster(StreamingApp.props.getStr("redis.cluster.nodes"));

    /**
     * 字段不存在时写入hash
     */
    public static void hSetNx(String key, String field, String value) {
        // An empty value is skipped too, so no field is ever set to an empty string.
        if (StrUtil.isNotEmpty(key) && StrUtil.isNotEmpty(field) && StrUtil.isNotEmpty(value)) {
            // Writes only when the field is absent and leaves an existing value as it is.
            cluster.opsForHash().putIfAbsent(key, field, value);
        }
    }

    /**
     * 移除key的某个field
     * @param key redis key
     * @param field redis key field
     */
    public static void removeField(String key, String field) {
        if (StrUtil.isNotEmpty(key) && StrUtil.isNotEmpty(field)) {
            cluster.opsForHash().delete(key, field);
        }
    }

    /**
     * 根据key获取entries
     *
     * @param key key
     * @return Map<Object, Object>
     */
    public static Map<Object, Object> getEntryByKey(String key) {
        if (StrUtil.isNotEmpty(key)) {
            return cluster.opsForHash().entries(key);
        }
        // Callers get null, not an empty map, for a null or empty key.
        return null;
    }

    /**
     * 获取作业状态hash的全部entries
     *
     * @return Map<Object, Object>
     */
    public static Map<Object, Object> getAll() {
        // Returns every did-to-start-time entry of the session hash in one call.
        return cluster.opsForHash().entries(Constant.PLATFORM);
    }
    /**
     * 添加一个set
     *
     * @param key       set的key
     * @param recalcDid 要加入的did
     */
    public static void addToSet(String key, String recalcDid) {
        // Only the member is checked; the key is passed through as given.
        if (StrUtil.isNotEmpty(recalcDid)) {
            cluster.opsForSet().add(key, recalcDid);
        }
    }


    /**
     * 写入hash字段
     *
     * @param key   hash的key
     * @param field 字段
     * @param value 值
     */
    public static void hSet(String key, String field, String value) {
        if (StrUtil.isNotEmpty(key) && StrUtil.isNotEmpty(field) && StrUtil.isNotEmpty(value)) {
            // Unlike hSetNx, this overwrites any existing value of the field.
            cluster.opsForHash().put(key, field, value);
        }
    }


}
