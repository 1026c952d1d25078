/*
 * Consumes protocol lines from Kafka in Spark micro-batches and folds them into per-device
 * snapshots kept in Redis. The filter keeps records that parse, have a non-blank did, a "3014"
 * key, and "4040" equal to "0". Each partition then groups records by did and saves heartbeat
 * tuples. It then loads the stored realtime and work-status maps and merges the records into them
 * in ascending "3014" order. Finally it writes the merged maps, the latest qualifying work record
 * and a "time_lon_lat" location string back through RedisUtil.
 */
package com.zenvero.tech;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.sparkTool.SparkSession;
import com.zenvero.tech.util.Constants;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.springframework.data.redis.core.ZSetOperations;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class SparkApp {
    /**
     * Static, so each JVM builds its own parser when the class loads instead of shipping one
     * inside the serialized closures.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(SparkSession.props.getStr("config.url"), SparkSession.props.getStr("cache.core"));

    public static void main(String[] args) {
        // Defaults for a local run: "1" becomes the batch interval in seconds, and the last
        // element is the usage text that SparkSession prints when the argument count is wrong.
        new SparkSession().execute(args, () -> new String[]{"1", "<durations:seconds>"}, kafkaRDD -> {
            // The intersection cast makes the lambda Serializable so Spark can send it to
            // executors.
            kafkaRDD.filter((Function<ConsumerRecord<String, String>, Boolean> & Serializable) item -> {
                String line = item.value();
                Map<String, String> map = protocolSdk.parseProtocolString(line);
                if (MapUtil.isNotEmpty(map)) {
                    String did = map.get("did");
                    return StrUtil.isNotBlank(did)
                            && map.containsKey("3014")
                            && "0".equals(map.get("4040"));
                }
                return false;
            }).foreachPartition((VoidFunction<Iterator<ConsumerRecord<String, String>>> & Serializable) given0 -> {
                Iterator<ConsumerRecord<String, String>> part = given0;
                // One timestamp per partition, so every heartbeat tuple in this batch carries the
                // same time.
                long nowTime = new DateTime().getTime();
                Map<String, List<Map<String, String>>> realTimeDataMap = new HashMap<>();
                Set<ZSetOperations.TypedTuple<String>> hearBeatStatusSet = new HashSet<>();
                part.forEachRemaining(record -> {
                    Map<String, String> map = protocolSdk.parseProtocolString(record.value());
                    String did = map.get("did");
                    if (realTimeDataMap.containsKey(did)) {
                        realTimeDataMap.get(did).add(map);
                    } else {
                        // A heartbeat tuple is built only the first time a did is seen, so the set
                        // holds one entry per device in the partition.
                        hearBeatStatusSet.add(RedisUtil.getZSetOperations(did, nowTime));
                        ArrayList<Map<String, String>> realTimeList = new ArrayList<>();
                        realTimeList.add(map);
                        realTimeDataMap.put(did, realTimeList);
                    }
                });
                RedisUtil.saveHearBeat(hearBeatStatusSet);

                // Both reads use the device ids of this partition. The status entry is built from
                // scratch when Redis has nothing for a did.
                Map<String, Map<String, String>> redisRealTimeMap = RedisUtil.getRedisData("farm:realtime:", realTimeDataMap.keySet());
                Map<String, Map<String, String>> redisStatusMap = RedisUtil.getRedisData("farm:status:work:", realTimeDataMap.keySet());

                Map<String, Map<String, String>> realTimeStatusWorkMap = new HashMap<>(redisRealTimeMap.size());
                Map<String, String> locationData = new HashMap<>();
                for (Map.Entry<String, List<Map<String, String>>> entry : realTimeDataMap.entrySet()) {
                    String did = entry.getKey();
//                  按时间大小排序
                    List<Map<String, String>> dataList = CollUtil.sort(entry.getValue(), Comparator.comparing(m -> m.get("3014")));
                    Map<String, String> redisRealTime = redisRealTimeMap.getOrDefault(did, new HashMap<>());
                    Map<String, String> redisStatus = redisStatusMap.getOrDefault(did, new HashMap<>());
                    Map<String, String> lastWorkData = null;
                    String[] locationArr = new String[3];
                    // Every record updates the status map. Only records whose "params3" is
                    // "REALTIME" feed the location, the last work record and the realtime map.
                    for (Map<String, String> data : dataList) {
                        reduceStatus(redisStatus, data);
                        if ("REALTIME".equals(data.get("params3"))) {
                            // `defaultIfNull` keeps the previous work record when this one does
                            // not qualify. If records at t1 and t2 qualify and t3 does not, t2's
                            // map is kept. That map is the same object reduceRealTime then edits,
                            // so it may lose its GPS keys.
                            lastWorkData = ObjectUtil.defaultIfNull(getLocationData(locationArr, data), lastWorkData);
                            reduceRealTime(redisRealTime, data);
                        }
                    }
                    dataList.clear();
                    if (MapUtil.isNotEmpty(redisRealTime)) {
                        realTimeStatusWorkMap.put("farm:realtime:" + did, redisRealTime);
                    }
                    if (MapUtil.isNotEmpty(redisStatus)) {
                        realTimeStatusWorkMap.put("farm:status:work:" + did, redisStatus);
                    }
                    if (MapUtil.isNotEmpty(lastWorkData)) {
                        realTimeStatusWorkMap.put("farm:realtime:work:" + did, lastWorkData);
                    }
                    // A location is written only when some REALTIME record had a valid fix; the
                    // three parts are joined with "_".
                    if (StrUtil.isNotBlank(locationArr[0])) {
                        locationData.put(did, locationArr[0] + "_" + locationArr[1] + "_" + locationArr[2]);
                    }
                }
                redisStatusMap.clear();
                redisRealTimeMap.clear();
                realTimeDataMap.clear();
                RedisUtil.saveHearBeat(hearBeatStatusSet);
                RedisUtil.saveRedisMulti(realTimeStatusWorkMap);
                RedisUtil.saveLocation(locationData);
            });
        });
    }

    /**
     * Returns `data` itself when time, longitude and latitude are all non-blank and "4031" is not
     * "0", and null otherwise. It overwrites `locationArr` only when "2601" is "0" and both
     * coordinates are numbers above zero. Because records arrive in ascending time, the array ends
     * with the newest valid fix.
     */
    private static Map<String, String> getLocationData(String[] locationArr, Map<String, String> data) {
        Map<String, String> lastWorkData = null;
        String gpsTime = data.get("3014");
        String lon = data.get("2602");
        String lat = data.get("2603");
        if (StrUtil.isNotBlank(gpsTime) && StrUtil.isNotBlank(lon) && StrUtil.isNotBlank(lat)) {
            if (!"0".equals(data.get("4031"))) {
                lastWorkData = data;
            }
            if ("0".equals(data.get("2601"))) {
                if (NumberUtil.isNumber(lon) && NumberUtil.parseNumber(lon).doubleValue() > 0) {
                    if (NumberUtil.isNumber(lat) && NumberUtil.parseNumber(lat).doubleValue() > 0) {
                        locationArr[0] = gpsTime;
                        locationArr[1] = lon;
                        locationArr[2] = lat;
                    }
                }
            }
        }
        return lastWorkData;
    }


    /**
     * Keys in REMOVE_KEY are dropped from the stored map first, so they survive only if the record
     * carries them. Every other key is overwritten by the record's value.
     */
    private static void reduceRealTime(Map<String, String> redisRealTime, Map<String, String> data) {
        checkGpsPoint(data);
        for (String key : Constants.REMOVE_KEY) {
            redisRealTime.remove(key);
        }
        redisRealTime.putAll(data);
    }

    /**
     * Records that carry no WORK_STATUS_KEY with a value other than "NA" leave the status
     * untouched. Records that pass this check have invalid GPS keys removed from the caller's map
     * before merging. A blank stored time means the record is taken whole.
     */
    private static void reduceStatus(Map<String, String> redisStatus, Map<String, String> data) {
        boolean flag = true;
        for (String key : Constants.WORK_STATUS_KEY) {
            if (data.containsKey(key) && !"NA".equals(data.get(key))) {
                flag = false;
                break;
            }
        }
        if (flag) {
            return;
        }
        checkGpsPoint(data);
        String oldGpsTime = redisStatus.get("3014");
        if (StrUtil.isBlank(oldGpsTime)) {
            redisStatus.putAll(data);
        } else {
            String gpsTime = data.get("3014");
            // Times compare as strings, as in the sort. When the stored time is later, the record
            // becomes the base that the stored status is laid over, so the newer status wins.
            if (oldGpsTime.compareTo(gpsTime) > 0) {
                Map<String, String> temp = new HashMap<>(redisStatus);
                redisStatus.clear();
                redisStatus.putAll(data);
                data = temp;
            }
            // Whichever map is the base loses its REMOVE_KEY entries here, so those keys come only
            // from the map laid over it.
            for (String key : Constants.REMOVE_KEY) {
                redisStatus.remove(key);
            }
            redisStatus.putAll(data);
        }
    }

    /**
     * Edits `data` in place. If either coordinate is not numeric or is at or below zero, every
     * REMOVE_GPS_KEY entry is removed. A longitude of "0", for example, strips them even when the
     * latitude is valid.
     */
    private static void checkGpsPoint(Map<String, String> data) {
        String lon = data.get("2602");
        String lat = data.get("2603");
        if (!NumberUtil.isNumber(lon) || NumberUtil.parseNumber(lon).floatValue() <= 0) {
            for (String key : Constants.REMOVE_GPS_KEY) {
                data.remove(key);
            }
            return;
        }
        if (!NumberUtil.isNumber(lat) || NumberUtil.parseNumber(lat).floatValue() <= 0) {
            for (String key : Constants.REMOVE_GPS_KEY) {
                data.remove(key);
            }
            return;
        }
    }
}
