/*
 * Consumes text lines from Kafka with a Spark direct stream that starts at the consumer group's
 * stored offsets, parses each line with ProtocolSdk, and groups REALTIME and HISTORY records by
 * did within each batch. For each partition it writes a heartbeat score per did to a Redis sorted
 * set and merges status records into a per-did JSON snapshot. Realtime records are run through
 * alarm, work-block and location handling, which sends Kafka notifications and queues batched
 * Redis writes. State between batches lives only in Redis: each did's previous snapshot is read,
 * changed in memory, and written back whole. After every partition of a batch finishes, the driver
 * stores the batch's end offsets, so a restart resumes from there.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.AlarmBean;
import com.zenvero.tech.bean.StringLiveBean;
import com.zenvero.tech.util.Constants;
import com.zenvero.tech.util.FieldUtil;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamApp {

    /**
     * Java initializes static fields in textual order, so props must be declared before the three
     * tools below that read their settings from it.
     */
    public static Props props = new Props("application.properties");

    /**
     * Used on the driver twice: once to read the starting offsets, and after each batch to write
     * the offsets it reached.
     */
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    private static final KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));

    /**
     * Being static, this is not serialized into the Spark lambdas that call it; each executor JVM
     * builds its own instance when it loads the class.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));

    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        // With no arguments the job runs in-process on all local cores, with test arguments and a
        // read rate capped at 10 messages per second per Kafka partition; on a cluster exactly two
        // arguments are required.
        if (args.length == 0) {
            // 本地启动参数，方便测试
            args = argsForTest();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        } else if (args.length != 2) {
            // 集群启动参数检测
            StaticLog.error("请输入正确参数：<durations> <range>");
            System.exit(1);
        }
        // Get the time interval from the arguments
        Duration duration = Durations.milliseconds(Long.parseLong(args[0]));
        // Radius handed to RedisUtil.getNearbyBlock in dealWork; for example the test value "1"
        // passes range 1.
        int range = Integer.parseInt(args[1]);

        Map<String, String> kafkaParams = new HashMap<>(4);
        // 指定brokers
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        // 获取消费kafka的offset
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();

        // 创建 JavaStreamingContext
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, duration);

        // 通过指定 offset 消费 kafka，返回的DStream
        JavaInputDStream<String> messages = KafkaUtils.createDirectStream(jsc, String.class, String.class, StringDecoder.class, StringDecoder.class, String.class, kafkaParams, offset, (Function<MessageAndMetadata<String, String>, String> & Serializable) MessageAndMetadata::message);

        // The body of foreachRDD runs on the driver once per batch, while the functions passed to
        // mapToPair, filter, reduceByKey and foreachPartition run on executors.
        messages.foreachRDD((VoidFunction<JavaRDD<String>> & Serializable) rdd -> {
            // A line is kept only if it parses to a non-empty map with a 3014 entry, 4040 equal to
            // "0", a non-blank did and params3 of REALTIME or HISTORY. A REALTIME line yields
            // (did, ([line], [line])), a HISTORY line yields (did, ([line], [])), and every other
            // line yields a null key.
            JavaPairRDD<String, Tuple2<String[], String[]>> keyValueRDD = rdd.mapToPair((PairFunction<String, String, Tuple2<String[], String[]>> & Serializable) rawLine -> {
                Map<String, String> map = protocolSdk.parseProtocolStringIncludeEnKey(rawLine);
                if (!MapUtil.isEmpty(map) && map.containsKey("3014") && "0".equals(map.get("4040"))) {
                    String did = map.get("did");
                    if (StrUtil.isNotBlank(did)) {
                        String[] statusMsg = new String[]{};
                        if ("REALTIME".equals(map.get("params3")) || "HISTORY".equals(map.get("params3"))) {
                            statusMsg = new String[]{rawLine};
                        }
                        String[] realTimeMsg = new String[]{};
                        if ("REALTIME".equals(map.get("params3"))) {
                            realTimeMsg = new String[]{rawLine};
                        }
                        if (statusMsg.length != 0 || realTimeMsg.length != 0) {
                            return new Tuple2<>(did, new Tuple2<>(statusMsg, realTimeMsg));
                        }
                    }
                }
                // Rejected lines become (null, (null, null)); the filter drops them because of the
                // blank key, so reduceByKey never joins the null arrays. reduceByKey then
                // concatenates the arrays per did: for example two REALTIME lines and one HISTORY
                // line for one did give a status array of 3 lines and a realtime array of 2 lines.
                // Order inside the arrays is not fixed, which is why both handlers sort by 3014
                // afterwards.
                return new Tuple2<>(null, new Tuple2<>(null, null));
            }).filter((Function<Tuple2<String, Tuple2<String[], String[]>>, Boolean> & Serializable) tuple -> StrUtil.isNotBlank(tuple._1)).reduceByKey((Function2<Tuple2<String[], String[]>, Tuple2<String[], String[]>, Tuple2<String[], String[]>> & Serializable) (tp1, tp2) -> new Tuple2<>(
                    ArrayUtil.addAll(tp1._1, tp2._1),
                    ArrayUtil.addAll(tp1._2, tp2._2)
            ));
            // After reduceByKey each did appears in exactly one partition, so the per-did Redis
            // read-modify-write steps below never run for the same did in two partitions of the
            // same batch.
            keyValueRDD.foreachPartition(
                    (VoidFunction<Iterator<Tuple2<String, Tuple2<String[], String[]>>>> & Serializable) partition -> {
                        // 每个分区取一次当前时间
                        Date now = new Date();

                        Map<String, String[]> realTimeDateMap = new HashMap<>();
                        Map<String, String[]> statusDateMap = new HashMap<>();

                        Map<String, Double> hearBeatStatusMap = new HashMap<>();
                        // Kept as a double because the scores passed to mZAdd are Double; every
                        // did in this partition gets the same score, the epoch milliseconds taken
                        // at partition start.
                        double nowTime = now.getTime();

                        // Each did seen here gets a heartbeat, HISTORY-only ones included, but
                        // only non-empty arrays are passed on to the two handlers.
                        partition.forEachRemaining(tp -> {
                            String did = tp._1;
                            hearBeatStatusMap.put(did, nowTime);
                            String[] realTimeData = tp._2._2;
                            if (realTimeData.length > 0) {
                                realTimeDateMap.put(did, realTimeData);
                            }
                            String[] statusData = tp._2._1;
                            if (statusData.length > 0) {
                                statusDateMap.put(did, statusData);
                            }
                        });

                        // 处理心跳程序
                        RedisUtil.mZAdd("farm:session", hearBeatStatusMap);
                        // 处理轨迹和告警程序
                        dealRealTimeData(range, now, realTimeDateMap);

                        // 处理状态程序
                        dealStatusData(statusDateMap);
                    });
            // 写入offset，注意：每个rdd需要遍历写入所有的分区
            OffsetRange[] offsetRanges = ((HasOffsetRanges) rdd.rdd()).offsetRanges();
            // This loop runs only after foreachPartition, a blocking action, has returned. A batch
            // that throws during processing therefore never reaches this loop, and the stored
            // offsets stay where they were.
            for (OffsetRange offsetRange : offsetRanges) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        // start launches the batches; awaitTermination then blocks main so the driver stays alive
        // until the context stops.
        jsc.start();
        jsc.awaitTermination();
    }

    /**
     * Fetches the stored snapshots for every did in one Redis call, then parses that did's lines
     * again and sorts them as strings by 3014. Each record is folded into the snapshot, oldest
     * first, and all snapshots are written back in one mSet under farm:work:status: plus did.
     * Because the fixed-width yyyyMMddHHmmss strings sort in time order, the newest record is
     * folded last.
     */
    private static void dealStatusData(Map<String, String[]> statusDateMap) {
        if (statusDateMap.size() > 0) {
            Map<String, String> redisStatusMap = RedisUtil.getRedisStatus("farm:work:status:", statusDateMap.keySet());
            Map<String, String> redisSaveStatusMap = new HashMap<>(redisStatusMap.size());
            for (Map.Entry<String, String[]> entry : statusDateMap.entrySet()) {
                String did = entry.getKey();
                List<Map<String, String>> dataList = CollUtil.newArrayList(entry.getValue())
                        .stream().map(line -> {
                            Map<String, String> map = protocolSdk.parseProtocolStringIncludeEnKey(line);
                            // DATE_TYPE copies params3, so the snapshot records whether its fields
                            // came from a REALTIME or a HISTORY line.
                            map.put("DATE_TYPE", map.get("params3"));
                            return map;
                        }).sorted(Comparator.comparing(m -> m.get("3014"))).collect(Collectors.toList());
                JSONObject redisStatus = getRedisJson(redisStatusMap, did);
                for (Map<String, String> data : dataList) {
                    // 处理状态数据剔除
                    reduceStatusData(redisStatus, data);
                }
                dataList.clear();

                redisSaveStatusMap.put("farm:work:status:" + did, redisStatus.toJSONString());
            }
            statusDateMap.clear();
            RedisUtil.mSet(redisSaveStatusMap);
        }
    }

    /**
     * Merges one record into the status snapshot in place. A record is ignored when none of the
     * Constants.WORK_STATUS_KEY fields is present with a value other than "NA", for example when
     * every such field is absent or "NA".
     */
    private static void reduceStatusData(JSONObject redisStatus, Map<String, String> data) {
        // 状态字段都没有有效值则不处理
        boolean flag = true;
        for (String key : Constants.WORK_STATUS_KEY) {
            if (data.containsKey(key)) {
                if (!"NA".equals(data.get(key))) {
                    flag = false;
                    break;
                }
            }
        }
        if (flag) {
            return;
        }
        // 如果没传经纬度过来，则删除经纬度
        String lon = data.get("2602");
        String lat = data.get("2603");
        // A missing, non-numeric, zero or negative lon or lat removes the Constants.REMOVE_GPS_KEY
        // fields from the record, so the putAll calls below leave those stored values untouched.
        if (!NumberUtil.isNumber(lon) || NumberUtil.parseNumber(lon).floatValue() <= 0 || !NumberUtil.isNumber(lat) || NumberUtil.parseNumber(lat).floatValue() <= 0) {
            for (String key : Constants.REMOVE_GPS_KEY) {
                data.remove(key);
            }
        }
        // 比较时间，以时间较新的数据为准；时间一致时以新数据为准
        String redisGpsTime = redisStatus.getString("3014");
        if (StrUtil.isBlank(redisGpsTime)) {
            redisStatus.putAll(data);
        } else {
            String gpsTime = data.get("3014");
            if (redisGpsTime.compareTo(gpsTime) <= 0) {
                redisStatus.putAll(data);
            } else {
                // Handles an older record: it may only add keys the snapshot lacks. For example, a
                // snapshot {A=1, B=2} and an older record {B=5, C=7} give {A=1, B=2, C=7}. The
                // copy is taken before clear() because getInnerMap exposes the map that clear()
                // empties.
                Map<String, Object> innerMap = new HashMap<>(redisStatus.getInnerMap());
                redisStatus.clear();
                redisStatus.putAll(data);
                redisStatus.putAll(innerMap);
            }
        }
    }

    /**
     * Loads all snapshots for these dids in one call and walks each did's records in 3014 order.
     * Records with a time and coordinates feed alarm detection, the choice of the latest working
     * record and the latest valid fix. Every record, valid or not, is folded into the snapshot by
     * reduceRealTime. Afterwards, work and alarm state are settled per did, and all results are
     * flushed in four batched Redis writes.
     */
    private static void dealRealTimeData(int range, Date now, Map<String, String[]> realTimeDateMap) {
        // 开始处理real数据
        if (realTimeDateMap.size() > 0) {
            // Day prefix used by dealAlarm: a closed alarm is stored only when its closing gpsTime
            // starts with this string.
            String today = DateUtil.format(now, "yyyyMMdd");
            Map<String, String> redisRealTimeMap = RedisUtil.getRedisRealTime("farm:realtime:", realTimeDateMap.keySet());
            ArrayList<StringLiveBean> alarmResultList = new ArrayList<>();
            Map<String, Double> alarmStatusMap = new HashMap<>();
            // Holds both farm:realtime: snapshots and farm:realtime:work: records, so one mSet
            // writes both.
            Map<String, String> realTimeAndWorkMap = new HashMap<>(redisRealTimeMap.size());

            Map<String, String> locationData = new HashMap<>();

            for (Map.Entry<String, String[]> entry : realTimeDateMap.entrySet()) {
                String did = entry.getKey();
                List<Map<String, String>> dataList = CollUtil.newArrayList(entry.getValue())
                        .stream().map(line -> {
                            Map<String, String> map = protocolSdk.parseProtocolStringIncludeEnKey(line);
                            map.put("DATE_TYPE", map.get("params3"));
                            return map;
                        }).sorted(Comparator.comparing(m -> m.get("3014"))).collect(Collectors.toList());
                JSONObject redisRealTime = getRedisJson(redisRealTimeMap, did);
                // Alarms still open at the end of the previous batch, rebuilt from
                // alarmLastStatus; dealAlarm changes it and updateAlarmToRedis writes it back.
                Map<String, AlarmBean> preAlarmNap = getPreAlarmNap(redisRealTime.getString("alarmLastStatus"));

                // A one-element array lets dealAlarm hand back the gpsTime of the latest record
                // that carried alarms.
                String[] lastAlarmTime = new String[1];
                Map<String, String> lastWorkData = null;
                String[] locationArr = new String[3];

                for (Map<String, String> data : dataList) {
                    String gpsTime = data.get("3014");
                    String lon = data.get("2602");
                    String lat = data.get("2603");
                    // Records without time or coordinates skip alarms, work and location, but are
                    // still merged by reduceRealTime below.
                    if (StrUtil.isNotBlank(gpsTime) && StrUtil.isNotBlank(lon) && StrUtil.isNotBlank(lat)) {
                        // 处理告警程序
                        dealAlarm(now, today, alarmResultList, did, lastAlarmTime, preAlarmNap, data, gpsTime, lon, lat);

                        // 处理作业程序
                        if (!"0".equals(data.get("4031"))) {
                            // Reassigned on every working record, so after the loop it is the
                            // latest one in time order, or null when there was none. It is the
                            // same map that reduceRealTime fills, so fields copied in from the
                            // snapshot, such as 4025 and 4026, reach dealWork and the stored work
                            // record.
                            lastWorkData = data;
                        }
                        // 处理位置更新
                        if ("0".equals(data.get("2601")) && NumberUtil.isNumber(lon) && NumberUtil.parseNumber(lon).doubleValue() > 0 && NumberUtil.isNumber(lat) && NumberUtil.parseNumber(lat).doubleValue() > 0) {
                            // Only a record with 2601 equal to "0" and positive coordinates counts
                            // as a fix; a later one replaces an earlier one.
                            locationArr[0] = gpsTime;
                            locationArr[1] = lon;
                            locationArr[2] = lat;
                        }
                    }
                    // 精简
                    reduceRealTime(redisRealTime, data);
                }
                dataList.clear();

                // 更新作业程序
                dealWork(range, now, realTimeAndWorkMap, did, redisRealTime, lastWorkData);
                // 更新告警程序
                updateAlarmToRedis(redisRealTime, preAlarmNap, did, lastAlarmTime, alarmStatusMap);
                // 添加realTime进入redis待更新结果集
                realTimeAndWorkMap.put("farm:realtime:" + did, redisRealTime.toJSONString());
                if (StrUtil.isNotBlank(locationArr[0])) {
                    // Stored in the nrmv:location hash under did as time_lon_lat, only when a
                    // valid fix was found in this batch.
                    locationData.put(did, locationArr[0] + "_" + locationArr[1] + "_" + locationArr[2]);
                }
            }
            realTimeDateMap.clear();
            RedisUtil.mSetAndExpire(alarmResultList);
            RedisUtil.mZAdd("farm:alarm:time", alarmStatusMap);
            RedisUtil.mSet(realTimeAndWorkMap);
            RedisUtil.hmSet("nrmv:location", locationData);
        }
    }

    /**
     * Publishes msg to topic with did as the message key. The send is asynchronous and this method
     * returns without waiting for its outcome.
     */
    private static void sendMsg(String topic, String did, String msg) {
        kafkaProducerTool.send(topic, did, msg, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * With a working record, stores it under farm:realtime:work: and may raise a block alarm. This
     * needs a numeric depth 4193 above 0, jobType "2" and jobEquipment "3" or "4". Without a
     * working record in this batch, the block alarm fields are dropped, so the next working period
     * starts with an empty block list.
     */
    private static void dealWork(int range, Date now, Map<String, String> realTimeAndWorkMap, String did, JSONObject redisRealTime, Map<String, String> lastWorkData) {
        if (null != lastWorkData) {
            realTimeAndWorkMap.put("farm:realtime:work:" + did, JSONObject.toJSONString(lastWorkData));
            // 深松深度
            String depth = lastWorkData.get("4193");
            // a、需要判断作业类型，耕种->深松机2
            // b、作业请机->深松机3、深松机4
            // c、深松深度>0
            String jobType = lastWorkData.get("4025");
            String jobEquipment = lastWorkData.get("4026");
            if (NumberUtil.isNumber(depth) && NumberUtil.parseNumber(depth).floatValue() > 0 && "2".equals(jobType) && ("3".equals(jobEquipment) || "4".equals(jobEquipment))) {
                String preBlockAlarmInfo = StrUtil.blankToDefault(redisRealTime.getString("lastBlockAlarmInfo"), "");
                String preBlockAlarmTime = StrUtil.blankToDefault(redisRealTime.getString("lastBlockAlarmTime"), "");
                String gpsTime = lastWorkData.get("3014");
                String lon = lastWorkData.get("2602");
                String lat = lastWorkData.get("2603");
                // 如果位置前后不相隔10s，则最多10s才触发一个
                if (StrUtil.isBlank(preBlockAlarmTime) || (DateUtil.parse(gpsTime, "yyyyMMddHHmmss").getTime() - DateUtil.parse(preBlockAlarmTime, "yyyyMMddHHmmss").getTime() >= 10000)) {
                    // 获取附近的地块，同时比对不是处理历史地块
                    String nearbyBlock = RedisUtil.getNearbyBlock(lon, lat, range);
                    // The nearby block must not already be in the list; the test is a substring
                    // search on the "|"-joined string.
                    if (StrUtil.isNotBlank(nearbyBlock) && !preBlockAlarmInfo.contains(nearbyBlock)) {
                        if (StrUtil.isBlank(preBlockAlarmInfo)) {
                            preBlockAlarmInfo = nearbyBlock;
                        } else {
                            preBlockAlarmInfo = preBlockAlarmInfo + "|" + nearbyBlock;
                        }
                        // The TIME field uses processing time, while F005, the stored
                        // lastBlockAlarmTime and the later throttle check all use the record's
                        // gpsTime.
                        String time = DateUtil.format(now, "yyyyMMddHHmmss");
                        sendMsg("DS_REQUEST_NJ", did, StrUtil.format("SUBMIT$1${}$CONTROL$TIME:{},F005:{}", did, time, gpsTime));
                        sendMsg("US_NOTIFY_NJ", did, StrUtil.format("SUBMIT$1${}$NOTIFY$TIME:{},TYPE:4,CONTENT:{},2602:{},2603:{}", did, time, nearbyBlock, lon, lat));
                        redisRealTime.put("lastBlockAlarmInfo", preBlockAlarmInfo);
                        redisRealTime.put("lastBlockAlarmTime", gpsTime);
                    }
                }
            }
        } else {
            redisRealTime.remove("lastBlockAlarmInfo");
            redisRealTime.remove("lastBlockAlarmTime");
        }
    }

    /**
     * Makes the record complete enough to become the new snapshot, since the snapshot is cleared
     * and refilled from it at the end. Missing or non-positive coordinates are replaced by the
     * stored 2602 and 2603, under both the numeric keys and GPSLon and GPSLat.
     */
    private static void reduceRealTime(JSONObject redisRealTime, Map<String, String> data) {
        // 如果没传经纬度过来，则复用上一次数据
        String lon = data.get("2602");
        String lat = data.get("2603");
        if (!NumberUtil.isNumber(lon) || NumberUtil.parseNumber(lon).floatValue() <= 0 || !NumberUtil.isNumber(lat) || NumberUtil.parseNumber(lat).floatValue() <= 0) {
            data.put("2602", redisRealTime.getString("2602"));
            data.put("GPSLon", redisRealTime.getString("2602"));
            data.put("2603", redisRealTime.getString("2603"));
            data.put("GPSLat", redisRealTime.getString("2603"));
        }
        // 填补保存值
        String preBlockAlarmInfo = StrUtil.blankToDefault(redisRealTime.getString("lastBlockAlarmInfo"), "");
        String preBlockAlarmTime = StrUtil.blankToDefault(redisRealTime.getString("lastBlockAlarmTime"), "");
        // Without these copies the clear() below would lose the block and alarm state kept in the
        // snapshot between records and batches.
        data.put("lastBlockAlarmInfo", preBlockAlarmInfo);
        data.put("lastBlockAlarmTime", preBlockAlarmTime);
        data.put("alarmLastStatus", StrUtil.blankToDefault(redisRealTime.getString("alarmLastStatus"), ""));
        // 如果没有这些状态则复用上一次的状态
        String[] copyField = {"2205", "4023", "4118", "4163", "4025", "jobType", "4026", "jobEquipment", "4592", "4619"};
        // Fills in each listed field the record lacks, only when the stored value is a number
        // above 0. It also sets the English key that protocolSdk.getEn returns for it, when one
        // exists.
        for (String key : copyField) {
            if (!data.containsKey(key) && redisRealTime.containsKey(key)) {
                String value = redisRealTime.getString(key);
                if (NumberUtil.isNumber(value) && NumberUtil.parseNumber(value).doubleValue() > 0) {
                    data.put(key, value);
                    if (StrUtil.isNotBlank(protocolSdk.getEn(key))) {
                        data.put(protocolSdk.getEn(key), value);
                    }
                }
            }
        }
        // 如果字段不存在或为0，则复用上一次大于0的值
        String[] copyFieldBig = {"4025", "jobType", "4026", "jobEquipment"};
        // Also replaces a "0" for these four keys: a record with 4025="0" and a stored 4025="2"
        // ends up with "2".
        for (String key : copyFieldBig) {
            if ((!data.containsKey(key) || "0".equals(data.get(key))) && redisRealTime.containsKey(key)) {
                String value = redisRealTime.getString(key);
                if (NumberUtil.isNumber(value) && NumberUtil.parseNumber(value).doubleValue() > 0) {
                    data.put(key, value);
                    if (StrUtil.isNotBlank(protocolSdk.getEn(key))) {
                        data.put(protocolSdk.getEn(key), value);
                    }
                }
            }
        }
        redisRealTime.clear();
        redisRealTime.putAll(data);
    }

    /**
     * Writes open alarms as code_time_lon_lat entries joined by "|", the format getPreAlarmNap
     * splits. substring(1) drops the leading "|"; with no open alarms the field is removed. The
     * map is then cleared.
     */
    private static void updateAlarmToRedis(JSONObject redisRealTime, Map<String, AlarmBean> preAlarmMap, String did, String[] lastAlarmTime, Map<String, Double> alarmStatusMap) {
        if (MapUtil.isEmpty(preAlarmMap)) {
            redisRealTime.remove("alarmLastStatus");
        } else {
            StringBuilder sb = new StringBuilder();
            preAlarmMap.forEach((code, alarmBean) -> sb.append("|").append(code).append("_").append(alarmBean.getAlarmTime()).append("_").append(alarmBean.getLon()).append("_").append(alarmBean.getLat()));
            redisRealTime.put("alarmLastStatus", sb.substring(1));
            preAlarmMap.clear();
        }
        if (StrUtil.isNotBlank(lastAlarmTime[0])) {
            // The did's score in farm:alarm:time becomes the epoch milliseconds of the latest
            // gpsTime that carried any alarm.
            alarmStatusMap.put(did, (double) DateUtil.parse(lastAlarmTime[0], "yyyyMMddHHmmss").getTime());
        }
    }

    /**
     * Compares the record's alarm codes with the open alarms. A code that is open but no longer
     * reported is closed; a reported code that is not open is opened. lastAlarmTime is set to
     * gpsTime whenever the record carries any alarm.
     */
    private static void dealAlarm(Date now, String today, List<StringLiveBean> alarmResultList, String did, String[] lastAlarmTime, Map<String, AlarmBean> preAlarmMap, Map<String, String> data, String gpsTime, String lon, String lat) {
        List<String> alarmList = FieldUtil.getAlarmList(data);
        if (alarmList.size() > 0) {
            lastAlarmTime[0] = gpsTime;
        }

        // 先查找之前告警是否存在差异，得到结果
        preAlarmMap.forEach((code, alarmBean) -> {
            if (!alarmList.contains(code)) {
                if (gpsTime.startsWith(today)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(alarmBean.getAlarmTime()).append("_").append(alarmBean.getLon()).append("_").append(alarmBean.getLat());
                    sb.append("_").append(gpsTime).append("_").append(lon).append("_").append(lat);
                    // The value joins the start time and position with the closing time and
                    // position, e.g. start_lon_lat_end_lon_lat, keyed by did, code and closing
                    // gpsTime. It is recorded only for today, but the code leaves the open map
                    // either way.
                    addLiveBean(alarmResultList, "farm:alarm:" + did + ":" + code + ":" + gpsTime, sb.toString());
                }
                preAlarmMap.remove(code);
            }
        });

        alarmList.forEach(code -> {
            if (!preAlarmMap.containsKey(code)) {
                // 如果时间还在5分钟内
                if (DateUtil.between(DateUtil.parse(gpsTime, "yyyyMMddHHmmss"), now, DateUnit.MINUTE) <= 5) {
                    sendMsg("US_NOTIFY_NJ", did, StrUtil.format("SUBMIT$1${}$NOTIFY$TIME:{},TYPE:1,2810:{},2602:{},2603:{},3014:{}", did, gpsTime, code, lon, lat, gpsTime));
                }
                preAlarmMap.put(code, FieldUtil.getAlarmBeanFromInfo(code, gpsTime, lon, lat));
            }
        });

    }

    private static void addLiveBean(List<StringLiveBean> journeyAndAlarmList, String key, String value) {
        StringLiveBean bean = new StringLiveBean();
        bean.setKey(key);
        bean.setValue(value);
        // Each closed-alarm record expires one day after it is written.
        bean.setTimeToLive(1L);
        bean.setTimeUnit(TimeUnit.DAYS);
        journeyAndAlarmList.add(bean);
    }

    /**
     * A did with no stored value parses from "{}" to an empty object. A null parse result or an
     * exception also gives an empty object, so unreadable stored JSON starts a fresh snapshot.
     */
    private static JSONObject getRedisJson(Map<String, String> redisMap, String did) {
        JSONObject redisRealTime;
        try {
            redisRealTime = JSONObject.parseObject(redisMap.getOrDefault(did, "{}"));
            if (null == redisRealTime) {
                redisRealTime = new JSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            redisRealTime = new JSONObject();
        }
        return redisRealTime;
    }

    /**
     * Rebuilds the open alarms keyed by code from "code_time_lon_lat" entries joined by "|". An
     * entry with fewer than four "_" parts throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, AlarmBean> getPreAlarmNap(String alarmLastStatusValue) {
        Map<String, AlarmBean> preAlarmMap = new ConcurrentHashMap<>();
        if (StrUtil.isNotBlank(alarmLastStatusValue)) {
            for (String alarmInfo : alarmLastStatusValue.split("\\|")) {
                String[] info = alarmInfo.split("_");
                AlarmBean alarmBean = FieldUtil.getAlarmBeanFromInfo(info[0], info[1], info[2], info[3]);
                preAlarmMap.put(info[0], alarmBean);
            }
        }
        return preAlarmMap;
    }

    /**
     * Supplies a 5000 ms batch interval and range 1 when main gets no arguments.
     */
    private static String[] argsForTest() {
        String durations = "5000";
        String range = "1";

        // main reads args[0] as the batch interval and args[1] as the range.
        return new String[]{durations, range};
    }
}
