/*
 * Reads and writes per-device data in one Redis instance, set up from SparkSession.props when the
 * class loads. Real-time records are JSON objects of string fields under prefixed keys;
 * getRedisData fetches them 500 keys at a time through mget. The save methods write to a sorted
 * set, plain keys or one hash, then clear the caller's collection so it can be refilled.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.zenvero.tech.sparkTool.SparkSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.redis.core.DefaultTypedTuple;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ZSetOperations;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * RedisUtil
 */
public class RedisUtil {

	/**
	 * Shared by every method, so the properties must be loaded before this class is first used.
	 */
	private static StringRedisTemplateExt sentinel = new RedisSDK().standalone(SparkSession.props.getStr("redis.standalone.host"),
	SparkSession.props.getInt("redis.standalone.port"),SparkSession.props.getInt("redis.database.index"));

	private static final ObjectMapper objectMapper = new ObjectMapper();

	private static final MapType mapType = MapType.construct(Map.class, SimpleType.construct(String.class),
	SimpleType.construct(String.class));

	public static final String REALTIME_PRE = "farm:realtime:";

	public static final String WORK_PRE = "farm:realtime:work:";

	public static final String STATUS_PRE = "farm:status:work:";

	//存储设备上线情况
	private static final String SESSION_KEY = "farm:session";

	private static final String LOCATION_KEY = "nrmv:location";

	private static final int FETCH_BATCH = 500;

	/**
	 * Result keys are the ids without the prefix, and an id with no stored value maps to an empty
	 * map; for example, 1200 ids make calls of 500, 500 and 200 keys.
	 */
	public static Map<String, Map<String, String>> getRedisData(String pre, Collection<String> didList) {
		Map<String, Map<String, String>> result = new HashMap<>(didList.size());
		if (CollUtil.isNotEmpty(didList)) {
			List<String> keyList = new ArrayList<>();
			for (String did : didList) {
				keyList.add(pre+did);
				if (keyList.size() == FETCH_BATCH) {
					mget(result, keyList,pre);
					keyList.clear();
				}
			}
			if (keyList.size() > 0) {
				mget(result, keyList,pre);
				keyList.clear();
			}
		}
		return result;
	}

	/**
	 * multiGet answers in key order, so index i pairs each value with its key; a blank or absent
	 * value parses as {}, and a value that fails to parse is logged and left out of result.
	 */
	private static void mget(Map<String, Map<String, String>> result, List<String> keyList,String pre) {
		final List<String> values = sentinel.opsForValue().multiGet(keyList);
		for (int i = 0; i < keyList.size(); i++) {
			try {
				final Map<String, String> map = objectMapper.readValue(StrUtil.blankToDefault(values.get(i), "{}"), mapType);
				result.put(keyList.get(i).substring(pre.length()), map);
			} catch (IOException e) {
				StaticLog.error(e);
			}
		}
	}

	/**
	 * 保存设备心跳
	 *
	 * @param hearBeatSet 设备心跳集合，保存后清空
	 */
	public static void saveHearBeat(Set<ZSetOperations.TypedTuple<String>> hearBeatSet) {
		if (CollUtil.isNotEmpty(hearBeatSet)) {
			// Re-adding a member replaces its score, so each device keeps a single entry with its
			// latest score.
			sentinel.opsForZSet().add(SESSION_KEY, hearBeatSet);
			hearBeatSet.clear();
		}
	}

	/**
	 * 批量更新redis
	 *
	 */
	public static void saveRedisMulti(Map<String, Map<String, String>> realTimeMap) {
		if (MapUtil.isNotEmpty(realTimeMap)) {
			final HashMap<String, String> map = new HashMap<>(realTimeMap.size());
			// Keys are written unchanged, so callers pass full Redis keys with their prefix; a
			// record that fails to serialize is skipped.
			realTimeMap.forEach((k,m)->{
				try {
					final String value = objectMapper.writeValueAsString(m);
					map.put(k, value);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
			});
			sentinel.opsForValue().multiSet(map);
			map.clear();
			realTimeMap.clear();
		}
	}

	public static void saveLocation(Map<String, String> locationData) {
		if (MapUtil.isNotEmpty(locationData)) {
			final HashOperations<String, String, String> opsForHash = sentinel.opsForHash();
			// All locations share one hash, with each map entry becoming a field.
			opsForHash.putAll(LOCATION_KEY, locationData);
			locationData.clear();
		}
	}

	/**
	 * The score is unboxed, so it must not be null.
	 */
	public static ZSetOperations.TypedTuple<String> getZSetOperations(String value, Long score) {
		return new DefaultTypedTuple<>(value, score.doubleValue());
	}

}
