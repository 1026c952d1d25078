/*
 * Wraps one shared Redis cluster client with batch reads and writes for the stream job: real-time
 * values, alarm state hashes, command values, per-vehicle battery lists and daily electricity
 * hashes. Keys are built from the Constants prefixes plus a did or day. The batch write helpers
 * take caller-owned buffers, write them, then clear them so the caller can refill the same
 * collection; an empty buffer sends nothing. Battery mileage is kept as a list whose tail is the
 * value last replaced by saveBatteryMileage, which getLastBatteryMileage reads back.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.bean.StringLiveBean;
import com.zenvero.tech.spark.StreamApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.ZSetOperations;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * @Description: redis工具类
 */
public class RedisUtil {
    /**
     * Created once when the class loads, from the redis.cluster.nodes property in StreamApp.props,
     * so those properties must be loaded before any RedisUtil method is first called.
     */
    private static final StringRedisTemplateExt cluster = new RedisSDK().cluster(StreamApp.props.getStr("redis.cluster.nodes"));

    /**
     * real_time数据筛选
     * @param didSet
     * @return
     */
    public static Map<String, String> getRealTimeData(Set<String> didSet) {
        //拼装key
        Map<String, String> resultMap = new HashMap<>(didSet.size());
        try {
            // Each did becomes ne:realtime:<did>, and an empty set skips the Redis call and
            // returns an empty map.
            List<String> collect = didSet.stream().map(line -> Constants.REALTIME_PRE + line).collect(Collectors.toList());
            if (CollUtil.isNotEmpty(collect)) {
                Map<String, String> map = cluster.mgetByKeys(collect);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    // Cutting the 12-character prefix turns ne:realtime:D1 back into D1, so the
                    // result is keyed by did.
                    key = key.substring(Constants.REALTIME_PRE.length());
                    resultMap.put(key, entry.getValue());
                }
            }
        }catch (Exception e){
            StaticLog.error(e);
        }
        return resultMap;
    }

    /**
     * 获取车的上次告警状态
     * @param key
     * @param didSet
     * @return
     */
    public static Map<String, String> getCarAlarm(String key, Set<String> didSet) {
        Boolean hasKey = cluster.hasKey(key);
        // A null or false reply from hasKey yields an empty map without calling hmget.
        if (hasKey != null && hasKey) {
            return cluster.hmget(key, didSet);
        }
        return new HashMap<>(4);
    }

    /**
     * 判断hash结构key是否存在
     * @param key
     * @param field
     * @return
     */
    public static boolean hExists(String key, String field) {
        return cluster.opsForHash().hasKey(key, field);
    }

    /**
     * 批量保存zSet
     * @param key
     */
    public static void mZAdd(String key, Set<ZSetOperations.TypedTuple<String>> memberScoreSet){
        if (memberScoreSet.size() > 0) {
            cluster.opsForZSet().add(key, memberScoreSet);
            // Clearing happens only after the write returns, so a failing write leaves the entries
            // in the caller's set.
            memberScoreSet.clear();
        }
    }

    /**
     * 获取下发指令
     * @param lastControlList
     * @return
     */
    public static List<String> getCommand(List<String> lastControlList, String did){
        List<String> keys = lastControlList.stream().map(msg -> Constants.COMMAND_PRE + did + ":" + msg).collect(Collectors.toList());
        // Spring's multiGet returns values in key order with null for missing keys, so index i
        // matches entry i of lastControlList.
        return cluster.opsForValue().multiGet(keys);
    }


    /**
     * 批量插入mSet
     * @param keyAndValue
     */
    public static void mSet(Map<String, String> keyAndValue){
        if (MapUtil.isNotEmpty(keyAndValue)) {
            cluster.opsForValue().multiSet(keyAndValue);
            keyAndValue.clear();
        }
    }

    /**
     * 批量更新带时间的mSet
     * @param stringLiveBeanList
     */
    public static void mSetAndExpire(List<StringLiveBean> stringLiveBeanList){
        if (CollUtil.isNotEmpty(stringLiveBeanList)) {
            for (StringLiveBean stringLiveBean : stringLiveBeanList) {
                // Each entry is a separate set with its own time to live, so the batch is not
                // atomic. A failure part way leaves earlier entries stored and the list uncleared.
                cluster.opsForValue().set(stringLiveBean.getKey(), stringLiveBean.getValue(), stringLiveBean.getTimeToLive(), stringLiveBean.getTimeUnit());
            }
            stringLiveBeanList.clear();
        }
    }

    /**
     * 批量插入hmSet
     * @param key
     * @param fieldValueMap
     */
    public static void hmSet(String key, Map<String,String> fieldValueMap){
        if (fieldValueMap.size() > 0) {
            cluster.opsForHash().putAll(key, fieldValueMap);
            fieldValueMap.clear();
        }
    }

    /**
     * 批量删除hMDel
     * @param delList
     */
    public static void hMDel(String key, List<String> delList){
        if (delList.size() > 0) {
            // The fields are passed as varargs, removing all of them from the hash in one call.
            cluster.opsForHash().delete(key, delList.toArray());
            delList.clear();
        }
    }

    /**
     * 批量插入hmSet
     * @param map
     */
    public static void mHMSet(Map<String, Map<String, String>> map){
        if (map.size() > 0) {
            // One putAll is issued per outer key, which names the hash, with the inner map as its
            // fields.
            map.forEach((key, info) ->
                    cluster.opsForHash().putAll(key, info));
            map.clear();
        }
    }

    /**
     * 获取redis里的日耗信息
     * @param today
     * @param did
     */
    public static Map<String, String> getBatteryElectricity(String today, String did){
        String key = Constants.ELECTRICITY_PRE + today + ":" + did;
        Map<String, String> resultMap = new HashMap<>();
        // A missing key gives an empty map. Otherwise the whole hash is returned, including the
        // all, max and min fields written by saveBatteryElectricity.
        if (BooleanUtil.isTrue(cluster.hasKey(key))) {
            HashOperations<String, String, String> opsForHash = cluster.opsForHash();
            resultMap = opsForHash.entries(key);
        }
        return resultMap;
    }

    /**
     * 获取缓存的最后一次电池冗余里程
     * @param did
     * @return
     */
    public static Integer getLastBatteryMileage(String did) {
        String key = Constants.BATTERY_PRE + did;
        // The range -1 to -1 reads only the tail element. An empty or missing list gives 0, and a
        // non-numeric tail throws NumberFormatException.
        List<String> range = cluster.opsForList().range(key, -1, -1);
        if (CollUtil.isEmpty(range)) {
            return 0;
        }
        return Integer.parseInt(range.get(0));
    }

    /**
     * 保存日耗电
     * @param today
     * @param toDate
     * @param did
     * @param addElectricity
     * @param maxElectricity
     * @param minElectricity
     */
    public static void saveBatteryElectricity(String today, DateTime toDate,
                                              String did, double addElectricity, Double maxElectricity, Double minElectricity) {
        // If either bound is null, nothing is written, not even the increment.
        if (maxElectricity == null || minElectricity == null ) {
            return;
        }
        String key = Constants.ELECTRICITY_PRE + today + ":" + did;
        HashOperations<String, String, String> opsForHash = cluster.opsForHash();
        if (addElectricity > 0) {
            // HINCRBYFLOAT adds to the running total, so adding 1.5 and then 2.0 leaves all at
            // 3.5. Max and min simply take the latest values.
            opsForHash.increment(key, Constants.ALL, addElectricity);
        }
        opsForHash.put(key, Constants.MAX, String.valueOf(maxElectricity));
        opsForHash.put(key, Constants.MIN, String.valueOf(minElectricity));
        // Every save resets the hash's expiry to toDate.
        cluster.expireAt(key, toDate);
    }

    /**
     * 保存电池一致性里程
     * @param did
     */
    public static void saveBatteryMileage(String did, Integer lastBatteryMileage,
                                    List<String> lPushBattery) {
        // 电池冗余
        String key = Constants.BATTERY_PRE + did;
        // MULTI/EXEC pops the tail and pushes lastBatteryMileage as one unit, replacing the last
        // element. On an empty list the pop does nothing and the push adds the value.
        cluster.execute(new SessionCallback<Object>() {
            @Override
            public Object execute(RedisOperations redisOperations) throws DataAccessException {
                redisOperations.multi();
                redisOperations.opsForList().rightPop(key);
                redisOperations.opsForList().rightPush(key, String.valueOf(lastBatteryMileage));
                return redisOperations.exec();
            }
        });
        // This runs outside the transaction and adds lPushBattery at the head, each item pushed in
        // turn so the last one ends first. The tail written by the transaction is left untouched
        // for getLastBatteryMileage.
        cluster.opsForList().leftPushAll(key, lPushBattery);
    }
}
