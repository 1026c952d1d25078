/*
 * Batch Redis helpers for the streaming job, all sharing one cluster client. Reads build keys by
 * prefixing vehicle ids and fetch them in one multiGet. Writes send whole batches as plain values,
 * sorted-set scores, list pushes or hash fields. A geo lookup returns the block nearest a point.
 * The client is created when the class loads, from the redis.cluster.nodes property of
 * StreamApp.props, so that property must be loaded before first use. Most write helpers clear the
 * collection passed in once it is sent, so callers cannot reuse it.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.bean.StringLiveBean;
import com.zenvero.tech.spark.StreamApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResult;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metrics;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.core.ValueOperations;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {
    
    private static final StringRedisTemplateExt cluster = new RedisSDK()
            .cluster(StreamApp.props.getStr("redis.cluster.nodes"));
    
    /**
     * Example: pre farm:realtime: and ids {a, b} query farm:realtime:a and farm:realtime:b and
     * return {a=value, b=value}. A key absent in Redis maps to null, and an empty or null set
     * returns an empty map without a query.
     */
    public static Map<String, String> getRedisRealTime(String pre, Set<String> didSet) {
        Map<String, String> m = new HashMap<>();
        if (CollUtil.isNotEmpty(didSet)) {
            List<String> l = new ArrayList<>();
            for (String did : didSet) {
                l.add(pre + did);
            }
            // multiGet returns values in key order, so index i in vs matches key i in l.
            List<String> vs = cluster.opsForValue().multiGet(l);
            for (int i = 0; i < vs.size(); i++) {
                // Cutting pre.length() characters turns the full key back into the bare vehicle
                // id.
                m.put(l.get(i).substring(pre.length()), vs.get(i));
            }
            vs.clear();
            l.clear();
        }
        return m;
    }

    /**
     * Same steps as getRedisRealTime, so the same prefix and ids give the same map.
     */
    public static Map<String, String> getRedisStatus(String pre, Set<String> didSet) {
        Map<String, String> m = new HashMap<>();
        if (CollUtil.isNotEmpty(didSet)) {
            List<String> l = new ArrayList<>();
            for (String did : didSet) {
                l.add(pre + did);
            }
            List<String> vs = cluster.opsForValue().multiGet(l);
            for (int i = 0; i < vs.size(); i++) {
                m.put(l.get(i).substring(pre.length()), vs.get(i));
            }
            vs.clear();
            l.clear();
        }
        return m;
    }

    /**
     * 写入redis（带缓存时间）
     *
     * @param stringLiveBeanList 缓存字段
     */
    public static void mSetAndExpire(List<StringLiveBean> stringLiveBeanList) {
        ValueOperations<String, String> v = cluster.opsForValue();
        // Each entry is its own set with its own TTL and unit; the parallel stream sets no order,
        // and this list, unlike the other inputs, is not cleared.
        stringLiveBeanList.parallelStream().forEach(stringLiveBean -> {
            v.set(stringLiveBean.getKey(), stringLiveBean.getValue(), stringLiveBean.getTimeToLive(), stringLiveBean.getTimeUnit());
        });
    }

    public static void mSet(Map<String, String> keyAndValue) {
        if (keyAndValue.size() > 0) {
            // multiSet writes all pairs at once with no expiry; an empty map sends nothing.
            cluster.opsForValue().multiSet(keyAndValue);
            keyAndValue.clear();
        }
    }
    public static void mZAdd(String key, Map<String, Double> memberScoreMap) {
        if (memberScoreMap.size() > 0) {
            cluster.zadd(key, memberScoreMap);
        }
        // The map is cleared even when it was empty, unlike the other write helpers.
        memberScoreMap.clear();
    }

    public static String getNearbyBlock(String lon, String lat, int range) {
        RedisGeoCommands.GeoRadiusCommandArgs geoRadiusCommandArgs = RedisGeoCommands.GeoRadiusCommandArgs
                .newGeoRadiusArgs();
        geoRadiusCommandArgs.sortAscending();
        // Sorting ascending and keeping one result returns only the nearest member inside the
        // circle.
        geoRadiusCommandArgs.limit(1);
        geoRadiusCommandArgs.includeCoordinates();
        // Non-numeric lon or lat throws NumberFormatException here, outside the try below.
        Point point = new Point(Double.parseDouble(lon), Double.parseDouble(lat));
        // range is in meters: 500 becomes 0.5 km.
        Distance distance = new Distance(range * 0.001, Metrics.KILOMETERS);
        Circle circle = new Circle(point, distance);
        GeoResults<RedisGeoCommands.GeoLocation<String>> result = cluster.opsForGeo().radius(Constants.GEO_PRE, circle, geoRadiusCommandArgs);
        if (null != result) {
            List<GeoResult<RedisGeoCommands.GeoLocation<String>>> content = result.getContent();
            if (content.iterator().hasNext()) {
                GeoResult<RedisGeoCommands.GeoLocation<String>> geoResultGeoLocation = content.get(0);
                RedisGeoCommands.GeoLocation<String> geoLocation = geoResultGeoLocation.getContent();
                String block = geoLocation.getName();
                if (StrUtil.isNotBlank(block)) {
                    try {
                        // A member such as B12$x yields B12. A name without $ makes indexOf return
                        // -1, substring throws, and the catch returns null.
                        return block.substring(0, block.indexOf("$"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return null;
    }

    public static void rPushAll(String key, List<String> msgList) {
        if (msgList.size() > 0) {
            // Messages are appended to the list's tail in the order given.
            cluster.opsForList().rightPushAll(key, msgList);
            msgList.clear();
        }
    }

    @SuppressWarnings("checkstyle:SeparatorWrap")
    public static void hmSet(String key, Map<String, String> fieldValueMap) {
        if (fieldValueMap.size() > 0) {
            // All fields go in one call, overwriting existing fields of the same name.
            cluster.opsForHash().putAll(key, fieldValueMap);
            fieldValueMap.clear();
        }
    }

}
