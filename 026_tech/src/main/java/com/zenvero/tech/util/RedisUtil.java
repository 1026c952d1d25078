/*
 * Static helpers over one Redis cluster client whose node list comes from StreamingApp's
 * properties. getDidWorkCount joins a set of device ids with each device's hash under the JIMUYI
 * prefix. The write helpers send a whole batch in one call and then empty the caller's collection,
 * so it can be refilled.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;

import com.zenvero.tech.Constant;
import com.zenvero.tech.spark.StreamingApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {

    private static final StringRedisTemplateExt cluster = new RedisSDK().cluster(StreamingApp.props.getStr("redis.cluster.nodes"));

    public static Set<String> getDidList(String pre, String did) {
        return cluster.opsForSet().members(pre);
    }

    /**
     * Returns null rather than an empty map when the set is empty or absent; otherwise it reads
     * each device's hash with a separate call.
     */
    public static Map<String, Map<Object, Object>> getDidWorkCount(String pre) {
        final Set<String> didList = cluster.opsForSet().members(pre);
        if (CollUtil.isNotEmpty(didList)) {
            final Map<String, Map<Object, Object>> workCountMap = new HashMap<>(didList.size());
            didList.forEach(did -> workCountMap.put(did, cluster.opsForHash().entries(Constant.JIMUYI + did)));
            return workCountMap;
        } else {
            return null;
        }
    }

    public static void increWorkCount(String key, String field, Integer count) {
        cluster.opsForHash().increment(key, field, count);
    }

    public static void mZAdd(String key, Map<String, Double> memberScoreMap) {
        if (memberScoreMap.size() > 0) {
            cluster.zadd(key, memberScoreMap);
        }
        // Clears the map even when it was already empty; the other helpers clear only after a
        // write.
        memberScoreMap.clear();
    }

    public static void rPushAll(String key, List<String> msgList) {
        if (msgList.size() > 0) {
            cluster.opsForList().rightPushAll(key, msgList);
            msgList.clear();
        }
    }

    public static void hmSet(String key, Map<String, String> fieldValueMap) {
        if (fieldValueMap.size() > 0) {
            cluster.opsForHash().putAll(key, fieldValueMap);
            fieldValueMap.clear();
        }
    }

    public static void mSet(Map<String, String> keyAndValue) {
        if (keyAndValue.size() > 0) {
            cluster.opsForValue().multiSet(keyAndValue);
            keyAndValue.clear();
        }
    }
}
