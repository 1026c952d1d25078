/*
 * Static helpers over one Redis cluster client, whose nodes come from StreamingApp's properties.
 * Most batch writers skip empty input and clear the caller's collection after writing, so the
 * caller can refill and reuse it. getDidWorkCount pairs each member of a set with the hash stored
 * under "jimuyi:" plus that member, which StreamingApp reads per partition.
 */
package com.zenvero.tech.util;

import com.zenvero.tech.spark.StreamingApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {

  private static final StringRedisTemplateExt cluster = new RedisSDK()
      .cluster(StreamingApp.props.getStr("redis.cluster.nodes"));


  public static void mSet(Map<String, String> keyAndValue) {
    if (keyAndValue.size() > 0) {
      cluster.opsForValue().multiSet(keyAndValue);
      // Cleared only after a non-empty write, so an empty map is left as is.
      keyAndValue.clear();
    }
  }

  public static Set<String> getDidList(String pre, String did) {
    return cluster.opsForSet().members(pre);
  }

  public static Map<String, Map<Object, Object>> getDidWorkCount(String pre) {
    Set<String> didSet = cluster.opsForSet().members(pre);
    // This check only runs when the JVM has assertions enabled.
    assert didSet != null;
    Map<String, Map<Object, Object>> map = new HashMap<>(didSet.size());
    // A device with no hash maps to an empty map.
    didSet.forEach(did -> map.put(did, cluster.opsForHash().entries(
        "jimuyi:" + did)));
    return map;
  }

  public static void reSetWorkCount(String key, String field, Integer count) {
    // Adds to the field's current value, creating it from zero when missing; the count is never
    // replaced.
    cluster.opsForHash().increment(key,field,count.intValue());
  }

  public static void mZAdd(String key, Map<String, Double> memberScoreMap) {
    if (memberScoreMap.size() > 0) {
      cluster.zadd(key, memberScoreMap);
    }
    // Cleared here even when nothing was written.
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
}
