/*
 * Runs a Spark Streaming job that reads device messages from Kafka, folds each batch into
 * per-device state held in Redis, and then commits the Kafka offsets. Each batch parses every
 * message with the protocol SDK and groups the raw lines by device id. Each partition then sorts a
 * device's messages by TIME and walks them in order. That walk updates the device's stored
 * realtime JSON and derives trips, alarm starts and ends, hourly run and charge sets, charge and
 * lock status, the last valid location and battery drop totals. The helper methods mutate that
 * JSON and the shared per-partition collections in place, and everything is written to Redis in
 * bulk at the end of the partition. New alarms close to the current time are also forwarded to the
 * Kafka topic US_NOTIFY.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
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
import org.springframework.data.redis.core.DefaultTypedTuple;
import org.springframework.data.redis.core.ZSetOperations;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * 流任务
 */
public class StreamApp {
    /**
     * Loaded when the class initialises; static initialisers run in textual order, so this must
     * stay above the tools below that read from it.
     */
    public static Props props = new Props("application.properties");
    private static final KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));
    /**
     * Built from zookeeper, broker list, topics and group id; used both to read the group's
     * starting offsets and to write committed offsets after each batch.
     */
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    // 解析通用协议
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));


    /**
     * Expects exactly two arguments: the batch interval in milliseconds and the partition count
     * for reduceByKey; with none it runs locally on test values.
     */
    public static void main(String[] args) throws InterruptedException {
        // #################################### environment #######################################
        SparkConf sparkConf = new SparkConf();
        // No arguments means local mode with argsForTest values (5000 ms, 18 partitions) and at
        // most 10 messages per second per Kafka partition.
        if (args.length == 0) {
            args = argsForTest();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        } else if (args.length != 2) {
            StaticLog.error("请输入正确参数：<durations> <numPartitions>");
            // Any argument count other than 0 or 2 ends the process before a streaming context is
            // created.
            System.exit(1);
        }

        // 每隔多少毫秒处理一次
        Duration durations = Durations.milliseconds(Long.parseLong(args[0]));
        // reduceByKey 使用的分区数
        int numPartitions = Integer.parseInt(args[1]);

        // Batch length comes from args[0], e.g. "5000" gives one micro-batch every 5 seconds.
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);
        jsc.sparkContext().setLogLevel("ERROR");

        // #################################### 建立消费kafka的流 #######################################
        Map<String, String> kafkaParams = new HashMap<>(4);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        // The stream starts from the group's stored offsets rather than from Kafka's reset policy;
        // the map is passed to fixToopicAndPartitionOffsets before the stream uses it.
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);

        // The message handler keeps only the message value, so keys and metadata are dropped and
        // each RDD element is one raw protocol line.
        JavaInputDStream<String> messages = KafkaUtils.createDirectStream(
                jsc, String.class, String.class, StringDecoder.class, StringDecoder.class, String.class, kafkaParams, consumerOffsets,
                (Function<MessageAndMetadata<String, String>, String> & Serializable) messageAndMetadata -> messageAndMetadata.message()
        );

        // #################################### 逻辑开发 #######################################
        messages.foreachRDD((VoidFunction<JavaRDD<String>> & Serializable) rawRdd -> {
            // This RDD comes straight from the direct stream, so it still implements
            // HasOffsetRanges, which the offset commit after processing relies on.
            JavaRDD<String> kafkaRDD = rawRdd;

            // Computed on the driver once per batch and captured by the closures, so every
            // partition uses the same day for its day-scoped keys.
            DateTime now = new DateTime();
            String today = now.toString("yyyyMMdd");
            // toDate 存电动车电量统计，设定为第二天凌晨2点过期
            DateTime toDate = DateUtil.offsetDay(now, 1).setField(DateField.HOUR_OF_DAY, 2).setField(DateField.MINUTE, 0).setField(DateField.SECOND, 0);
            // Each line is parsed once here only to get its key; the value is a one-element array
            // so reduceByKey can concatenate all lines of a device.
            kafkaRDD.mapToPair((PairFunction<String, String, String[]> & Serializable) rawLine -> {
                String line = rawLine;

                Map<String, String> map = protocolSdk.parseProtocolString(line);
                if (MapUtil.isNotEmpty(map)) {
                    String did = map.get("did");
                    if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(map.get("TIME"))) {
                        return new Tuple2<>(did, new String[]{line});
                    }
                }
                // Lines that fail to parse or lack did or TIME become null and are removed by the
                // following filter before the shuffle.
                return null;
            }).filter(Objects::nonNull).reduceByKey((Function2<String[], String[], String[]> & Serializable) (leftObj, rightObj) ->
                    ArrayUtil.addAll(leftObj, rightObj), numPartitions).foreachPartition((VoidFunction<Iterator<Tuple2<String, String[]>>> & Serializable) rawPart -> {
                // After reduceByKey each device id appears in exactly one element, so a device's
                // Redis read-modify-write happens in one partition per batch.
                Iterator<Tuple2<String, String[]>> part = rawPart;

                // Hash holding per-device alarm counters for the day, named "ne:car:alarm:" plus
                // yyyyMMdd.
                String carAlarmRedisKey = "ne:car:alarm:" + today;
                // This and the maps below accumulate results for all devices in the partition;
                // they are written to Redis only once, after every device has been processed.
                Map<String, String> hearBeatAndRealTimeMap = new HashMap<>();
                Set<ZSetOperations.TypedTuple<String>> hearBeatStatusSet = new HashSet<>();
                Map<String, List<Map<String, String>>> realTimeData = new HashMap<>();
                Map<String, List<String>> controlData = new HashMap<>();
                Map<String, Map<String, String>> termData = new HashMap<>();
                Map<String, String> locationData = new HashMap<>();
                // Lines are parsed again and sorted by TIME as strings; the yyyyMMddHHmmss format
                // used when parsing lastTime sorts chronologically, which the trip, alarm and
                // battery logic depends on.
                part.forEachRemaining((Consumer<Tuple2<String, String[]>>) (tp) -> {
                    String did = tp._1;
                    List<Map<String, String>> dataList = CollUtil.newArrayList(tp._2).stream().map(line ->
                            protocolSdk.parseProtocolString(line)
                    ).sorted(Comparator.comparing(m -> m.get("TIME"))).collect(Collectors.toList());


                    // ############################# 实时位置信息 ##################################
                    // 取按时间排序后最后一条数据的时间，TIME已经在录入数据的地方做过非空判断
                    String lastTime = CollUtil.getLast(dataList).get("TIME");

                    // Holds params1 of successful CONTROL messages (RESULT "0") received after the
                    // most recent REALTIME message, e.g. CONTROL a, REALTIME, CONTROL b leaves
                    // only [b].
                    List<String> lastControlList = new ArrayList<>();
                    List<Map<String, String>> realTimeList = new ArrayList<>();
                    // TERMIN and TERMOUT fields are merged in time order, so a later message
                    // overwrites an earlier value for the same key.
                    Map<String, String> termMap = new HashMap<>();
                    for (Map<String, String> data : dataList) {
                        String dataType = data.get("params3");
                        if ("CONTROL".equals(dataType) && "0".equals(data.get("RESULT"))) {
                            lastControlList.add(data.get("params1"));
                        } else if ("REALTIME".equals(dataType)) {
                            lastControlList.clear();
                            realTimeList.add(data);
                        } else if ("TERMIN".equals(dataType) || "TERMOUT".equals(dataType)) {
                            termMap.putAll(data);
                        }
                    }

                    // ############################# 字段汇总 ##################################
                    hearBeatAndRealTimeMap.put("ne:heartbeat:" + did, lastTime);
                    // The session sorted set scores each device by its last message time in epoch
                    // milliseconds.
                    hearBeatStatusSet.add(new DefaultTypedTuple<>(did, (double) DateUtil.parse(lastTime, "yyyyMMddHHmmss").getTime()));
                    // Every device gets an entry even when it sent no REALTIME messages, so the
                    // main loop below visits every device in the partition.
                    realTimeData.put(did, realTimeList);
                    // Devices without pending commands or terminal data are left out of these
                    // maps.
                    if (lastControlList.size() > 0) {
                        controlData.put(did, lastControlList);
                    }
                    if (termMap.size() > 0) {
                        termData.put(did, termMap);
                    }

                });

                // One Redis read fetches the stored realtime JSON for all devices in the
                // partition; the next fetches today's alarm counters.
                Map<String, String> redisRealTimeMap = RedisUtil.getRealTimeData(realTimeData.keySet());
                Map<String, String> redisCarAlarmMap = RedisUtil.getCarAlarm(carAlarmRedisKey, realTimeData.keySet());
                List<StringLiveBean> journeyAndAlarmList = new ArrayList<>();

                // Collects the new "count_time_lon_lat" alarm counter string per device for the
                // day's alarm hash.
                Map<String, String> carAlarmMap = new HashMap<>(redisCarAlarmMap.size());
                // Keyed by "ne:run:<hour>" or "ne:charge:<hour>", each holding device id to latest
                // gpsTime in that hour.
                Map<String, Map<String, String>> runAndChargeMap = new HashMap<>(4);

                // 报警状态
                Set<ZSetOperations.TypedTuple<String>> alarmStatusSet = new HashSet<>();

                // 充电状态
                Map<String, String> chargeSaveMap = new HashMap<>();
                // Devices whose lock is set get their time saved into hash ne:lock; the delete
                // lists name devices to drop from ne:charge and ne:lock.
                Map<String, String> lockSaveMap = new HashMap<>();
                List<String> chargeDelList = new ArrayList<>();
                List<String> lockDelList = new ArrayList<>();

                for (Map.Entry<String, List<Map<String, String>>> entry : realTimeData.entrySet()) {
                    String did = entry.getKey();
                    // Falls back to an empty JSON when Redis has no entry or the stored value
                    // cannot be parsed.
                    JSONObject redisRealTime = getRedisRealTimeJson(redisRealTimeMap, did);
                    String preCarAlarm = redisCarAlarmMap.get(did);
                    // Stays null until dealAlarm sees the first message with alarms for this
                    // device; a null value means the counter is not written back.
                    String[] preCarAlarmArr = null;
                    // 解析alarmLastStatus字段
                    Map<String, AlarmBean> preAlarmMap = getPreAlarmNap(redisRealTime.getString("alarmLastStatus"));

                    // 实时位置
                    Map<String, String> lastRealTimeMap = null;

                    // Null means the batch carried no such report, which makes saveStatus fall
                    // back to the device's existing hash entry.
                    String chargeStatus = null;
                    String lockStatus = null;

                    // Filled by dealAlarm with time, longitude and latitude of the last message
                    // that passes its valid-fix check.
                    String[] locationArr = new String[3];

                    // ############################# 电池电量 ##################################
                    Map<String, String> batteryElectricityMap = null;
                    // Sum of the battery drops closed within this batch; the still-open drop is
                    // carried in maxElectricity and minElectricity.
                    double addElectricity = 0.0;
                    String max = null;
                    String min = null;
                    Double maxElectricity = null;
                    Double minElectricity = null;
                    Integer lastBatteryMileage = null;
                    List<String> lPushBattery = new ArrayList<>();

                    // 裸电芯电池的处理（3003为40）
                    boolean yadiFlag = false;

                    // Whether battery tracking applies is decided from the first REALTIME message
                    // of the batch only.
                    if (CollUtil.isNotEmpty(entry.getValue())) {
                        Map<String, String> firstData = entry.getValue().get(0);
                        if (firstData.containsKey("3003") && firstData.get("3003").equals("40")) {
                            yadiFlag = true;
                            // Today's stored max and min are loaded so that a drop which started
                            // in an earlier batch keeps going.
                            batteryElectricityMap = RedisUtil.getBatteryElectricity(today, did);
                            max = batteryElectricityMap.get("max");
                            min = batteryElectricityMap.get("min");
                            maxElectricity = max == null ? null : Double.parseDouble(max);
                            minElectricity = min == null ? null : Double.parseDouble(min);

                            lastBatteryMileage = RedisUtil.getLastBatteryMileage(did);
                        }
                    }


                    // ############################# 行程(需要在从上到下的逻辑按时间处理) ##################################
                    // 只有检测到acc信号一和0，以及增量值时才会做处理。0.0的增量值会变成acc的bug，影响不大不解决
                    for (Map<String, String> data : entry.getValue()) {
                        // 单纯使用最后一条数据会存在丢失，所以每条都记录
                        lastRealTimeMap = data;

                        // A message without field 3014 stops the loop, so later messages of this
                        // batch are skipped; lastRealTimeMap already points at this message, which
                        // dealRealTime then merges.
                        String gpsTime = data.get("3014");
                        if (StrUtil.isBlank(gpsTime)) {
                            // 到了这里，后面就不用跑了
                            break;
                        }

                        // ################ 处理行程 ##################
                        String acc = FieldUtil.getAcc(data);
                        String totalMileage = FieldUtil.getTotalMileage(data);
                        // Updates routeBegin and the day's first total mileage inside
                        // redisRealTime and may append a finished trip record.
                        dealJourney(today, journeyAndAlarmList, did, redisRealTime, gpsTime, acc, totalMileage);

                        // ################ 处理报警 ##################
                        // 这里可能会有点火时同时报多个报警的情况，之前的报警要停掉，保存新的报警
                        preCarAlarmArr = dealAlarm(now, today, journeyAndAlarmList, did, preCarAlarm, preCarAlarmArr, preAlarmMap, data, gpsTime, locationArr);

                        // 当天数据才计算
                        if (gpsTime.startsWith(today)) {
                            // Characters 8–9 of yyyyMMddHHmmss are the hour; the leading zero is
                            // dropped, so "07" gives keys such as "ne:run:7".
                            String hour = gpsTime.substring(8, 10);
                            if (hour.startsWith("0")) {
                                hour = hour.substring(1);
                            }

                            // ################ 处理车辆运行状态 ##################
                            String speed = StrUtil.blankToDefault(data.get("3040"), data.get("2204"));
                            // Speed comes from field 3040, or from 2204 when 3040 is blank; only a
                            // positive number marks the device as running in that hour.
                            if (NumberUtil.isNumber(speed) && NumberUtil.parseNumber(speed).doubleValue() > 0) {
                                saveHourInfo(did, runAndChargeMap, gpsTime, "ne:run:" + hour);
                            }

                            // ################ 处理车辆充电状态 ##################
                            String charge = data.get("2202");
                            // 2202有上报时才更新充电状态：1为充电并按小时记录，其他为未充电
                            if (StrUtil.isNotBlank(charge)) {
                                if ("1".equals(charge)) {
                                    saveHourInfo(did, runAndChargeMap, gpsTime, "ne:charge:" + hour);
                                    chargeStatus = "1";
                                } else {
                                    chargeStatus = "0";
                                }
                            }

                            // Read from 3202, falling back to 3203; "1" means locked, any other
                            // non-blank value unlocked, and the last report in the batch wins.
                            String lock = StrUtil.blankToDefault(data.get("3202"), data.get("3203"));
                            if (StrUtil.isNotBlank(lock)) {
                                if ("1".equals(lock)) {
                                    lockStatus = "1";
                                } else {
                                    lockStatus = "0";
                                }
                            }

                            // ################ 处理电池电量 ##################
                            if (data.containsKey("2208") && yadiFlag) {
                                String electricity = data.get("2208");
                                if (NumberUtil.isNumber(electricity)) {
                                    double e = Double.parseDouble(electricity);
                                    if (maxElectricity != null && minElectricity != null) {
                                        // 当前电量小于等于最小电量，继续下降
                                        if (e <= minElectricity) {
                                            minElectricity = e;
                                        } else {
                                            // 电量回升，累加本段的下降量并重新开始
                                            addElectricity = NumberUtil.add(addElectricity, NumberUtil.sub(maxElectricity, minElectricity));
                                            maxElectricity = e;
                                            minElectricity = e;
                                        }
                                    } else {
                                        // 开始电量
                                        maxElectricity = e;
                                        minElectricity = e;
                                    }
                                }
                            }

                        }

                        // A NumberFormatException here skips only this message's mileage step; the
                        // rest of the loop already ran for it.
                        try {
                            if (yadiFlag && data.containsKey("2208")) {
                                String electricity = data.get("2208");
                                if (NumberUtil.isNumber(electricity) && data.containsKey("2205")) {
                                    String mileage = data.get("2205");
                                    // The cast applies before the division, so "1234.9" becomes
                                    // 1234 and then integer 123.
                                    int x = (int) Double.parseDouble(mileage) / 10;
                                    // ####################  额外计算电池电量 ##########################
                                    // 如果当前里程 > 上一次里程
                                    if (x > lastBatteryMileage) {
                                        if (x - lastBatteryMileage > 1) {
                                            Random random = new Random();
                                            // 没解析过来的电池数据，随机数填充
                                            for (int i = 0; i < x - lastBatteryMileage - 1; i++) {
                                                // nextInt(20) plus 60 yields values from 60 to 79
                                                // inclusive.
                                                lPushBattery.add(String.valueOf(random.nextInt(20) + 60));
                                            }
                                        }
                                        lPushBattery.add(electricity);
                                        lastBatteryMileage = x;
                                    }
                                }
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }

                    // ############################# 字段汇总 ##################################

                    // 封装部分
                    updateAlarmToRedis(redisRealTime, preAlarmMap, preCarAlarmArr, did, carAlarmMap, alarmStatusSet);
                    // 处理实时协议
                    dealRealTime(redisRealTime, lastRealTimeMap);

                    // 处理控制指令的主题，指令是一次性的，一次就要处理完，所以需要放到数据的最里面
                    dealControl(did, redisRealTime, controlData.get(did));
                    // Removed so the leftover-control loop after this one does not apply the same
                    // commands a second time.
                    controlData.remove(did);

                    // 处理终端相关的主题，终端信息和实时信息一样，基本是跟着实时表走，所以需要放到数据的最里面
                    dealTerminal(redisRealTime, termData.get(did));
                    // Removed for the same reason as the control entry, so the leftover-terminal
                    // loop skips this device.
                    termData.remove(did);

                    // 处理车辆状态
                    hearBeatAndRealTimeMap.put("ne:realtime:" + did, redisRealTime.toJSONString());
                    // The heartbeat value is the TIME of the device's latest message in this
                    // batch, set while grouping.
                    String lastTime = hearBeatAndRealTimeMap.get("ne:heartbeat:" + did);

                    // Each call puts the device into either the save map or the delete list, never
                    // both, so the later hmSet and hMDel calls don't collide.
                    saveStatus(did, chargeStatus, lastTime, "ne:charge", chargeSaveMap, chargeDelList);
                    saveStatus(did, lockStatus, lastTime, "ne:lock", lockSaveMap, lockDelList);
                    // A location is only stored when dealAlarm found a message that passed its
                    // valid-fix check.
                    if (StrUtil.isNotBlank(locationArr[0])) {
                        locationData.put(did, locationArr[0] + "_" + locationArr[1] + "_" + locationArr[2]);
                    }

                    // 保存电池电量
                    RedisUtil.saveBatteryElectricity(today, toDate, did, addElectricity, maxElectricity, minElectricity);

                    // Mileage readings are only written when at least one new mileage step was
                    // seen in this batch.
                    if (lPushBattery.size() > 0) {
                        RedisUtil.saveBatteryMileage(did, lastBatteryMileage, lPushBattery);
                    }
                }
                // Cleared once every device has been processed, which also drops the references to
                // the parsed message maps.
                realTimeData.clear();

                // 虽然没有实时数据但是有控制信息的
                if (controlData.size() > 0) {
                    for (Map.Entry<String, List<String>> entry : controlData.entrySet()) {
                        String did = entry.getKey();
                        JSONObject redisRealTime = getRedisRealTimeJson(redisRealTimeMap, did);
                        dealControl(did, redisRealTime, controlData.get(did));
                        hearBeatAndRealTimeMap.put("ne:realtime:" + did, redisRealTime.toJSONString());
                    }
                    controlData.clear();
                }

                // 虽然没有实时数据但是有终端控制信息的
                if (termData.size() > 0) {
                    for (Map.Entry<String, Map<String, String>> entry : termData.entrySet()) {
                        String did = entry.getKey();
                        JSONObject redisRealTime = getRedisRealTimeJson(redisRealTimeMap, did);
                        dealTerminal(redisRealTime, termData.get(did));
                        hearBeatAndRealTimeMap.put("ne:realtime:" + did, redisRealTime.toJSONString());
                    }
                    termData.clear();
                }

                // Trip and alarm records, each with a one-day TTL set by addLiveBean.
                RedisUtil.mSetAndExpire(journeyAndAlarmList);
                // Both heartbeat strings and the updated realtime JSON go out in this one
                // multi-set, since they share the map.
                RedisUtil.mSet(hearBeatAndRealTimeMap);

                // Sorted set ne:session scores each device by its last message time in
                // milliseconds.
                RedisUtil.mZAdd("ne:session", hearBeatStatusSet);
                RedisUtil.hmSet(carAlarmRedisKey, carAlarmMap);
                // Sorted set ne:alarm:time scores devices by the time of their latest alarm
                // message.
                RedisUtil.mZAdd("ne:alarm:time", alarmStatusSet);
                RedisUtil.mHMSet(runAndChargeMap);

                // Saves and deletes touch disjoint device sets, so running saves before deletes
                // changes no outcome.
                RedisUtil.hmSet("ne:charge", chargeSaveMap);
                RedisUtil.hmSet("ne:lock", lockSaveMap);
                RedisUtil.hMDel("ne:charge", chargeDelList);
                RedisUtil.hMDel("ne:lock", lockDelList);

                // Location values use the form time_lon_lat.
                RedisUtil.hmSet("ne:location", locationData);
            });

            // ################### 更新偏移量 #############################
            // Update Offset
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                // foreachPartition is an action, so this runs only after every partition has
                // finished; a failure before here means the batch is read again from the old
                // offsets.
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });

        // Blocks until the streaming context stops; close runs only after that.
        jsc.start();
        jsc.awaitTermination();
        jsc.close();

    }


    /**
     * A device absent from the map parses "{}" into an empty JSON; a null parse result is logged
     * and any parse exception is printed, and both also yield an empty JSON.
     */
    private static JSONObject getRedisRealTimeJson(Map<String, String> redisRealTimeMap, String did) {
        JSONObject redisRealTime;
        try {
            redisRealTime = JSONObject.parseObject(redisRealTimeMap.getOrDefault(did, "{}"));
            if (null == redisRealTime) {
                StaticLog.error("redis中无设备实时信息，设备号：{}", did);
                redisRealTime = new JSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            redisRealTime = new JSONObject();
        }
        return redisRealTime;
    }

    /**
     * Info "1" saves lastTime, any other non-blank value queues a delete, and blank info refreshes
     * the time only if the hash already holds the device, which costs one Redis call.
     */
    private static void saveStatus(String did, String info, String lastTime, String redisKey, Map<String, String> saveMap, List<String> delList) {
        if (StrUtil.isNotBlank(info)) {
            if ("1".equals(info)) {
                saveMap.put(did, lastTime);
            } else {
                delList.add(did);
            }
        } else {
            if (RedisUtil.hExists(redisKey, did)) {
                saveMap.put(did, lastTime);
            }
        }
    }

    // 按小时的key记录设备及其时间
    private static void saveHourInfo(String did, Map<String, Map<String, String>> map, String gpsTime, String key) {
        // The per-hour map is created on first use; sorted input means the latest gpsTime of a
        // device in that hour is kept.
        Map<String, String> hourMap = map.get(key);
        if (MapUtil.isEmpty(hourMap)) {
            hourMap = new HashMap<>();
            map.put(key, hourMap);
        }
        hourMap.put(did, gpsTime);
    }

    /**
     * 处理终端相关的主题，更新到实时信息中
     */
    private static void dealTerminal(JSONObject redisRealTime, Map<String, String> termMap) {
        // The terminal map is emptied after merging, so a second call with the same map changes
        // nothing.
        if (MapUtil.isNotEmpty(termMap)) {
            redisRealTime.putAll(termMap);
            termMap.clear();
        }
    }

    /**
     * 处理控制指令的主题，更新到实时信息中
     */
    private static void dealControl(String did, JSONObject redisRealTime, List<String> lastControlList) {
        // Each command string fetched by RedisUtil.getCommand is a comma list of CODE:VALUE pairs,
        // e.g. "B001:1,B003:0" sets 3202 to "1" and 3203 to "0"; unknown codes are ignored.
        if (CollUtil.isNotEmpty(lastControlList)) {
            List<String> commandList = RedisUtil.getCommand(lastControlList, did);
            if (CollUtil.isNotEmpty(commandList)) {
                for (String commandAll : commandList) {
                    if (StrUtil.isNotBlank(commandAll)) {
                        for (String codeAndValue : commandAll.split(",")) {
                            String[] info = codeAndValue.split(":");
                            switch (info[0]) {
                                case "B001":
                                    redisRealTime.put("3202", info[1]);
                                    break;
                                case "B002":
                                    redisRealTime.put("3020", info[1]);
                                    break;
                                case "B003":
                                    redisRealTime.put("3203", info[1]);
                                    break;
                            }
                        }
                    }
                }
            }
            // Emptied after use, so the commands are applied once even if the list is passed in
            // again.
            lastControlList.clear();
        }
    }

    /**
     * Only KEEP_DATA keys of the stored JSON survive; then KEY_LIST fields that are "0" or absent
     * in the new message are dropped, so a reported "0" never overwrites what remained stored.
     */
    private static void dealRealTime(JSONObject redisRealTime, Map<String, String> lastRealTimeMap) {
        if (MapUtil.isNotEmpty(lastRealTimeMap)) {
            redisRealTime.entrySet().removeIf(next -> !Constants.KEEP_DATA.contains(next.getKey()));

            for (String key : Constants.KEY_LIST) {
                if ("0".equals(lastRealTimeMap.getOrDefault(key, "0"))) {
                    lastRealTimeMap.remove(key);
                }
            }

            redisRealTime.putAll(lastRealTimeMap);
            // Clearing empties the message map, which is also held by the device's list in
            // realTimeData.
            lastRealTimeMap.clear();
        }
    }

    /**
     * 存报警信息：报警开始时间_报警开始经度_报警开始纬度_报警结束时间_报警结束经度_报警结束纬度
     * 需要检测之前的报警状态，报警存在或消失，均需要告知一次
     */
    private static String[] dealAlarm(Date now, String today, List journeyAndAlarmList, String did, String preCarAlarm, String[] preCarAlarmArr, Map<String, AlarmBean> preAlarmMap, Map<String, String> data, String gpsTime, String[] locationArr) {
        // Without gpsTime, longitude (2602) and latitude (2603) the message is ignored and the
        // counter array comes back unchanged.
        String lon = data.get("2602");
        String lat = data.get("2603");
        if (StrUtil.isNotBlank(gpsTime) && StrUtil.isNotBlank(lon) && StrUtil.isNotBlank(lat)) {
            List<String> alarmList = FieldUtil.getAlarmList(data);

            if (alarmList.size() > 0) {
                if (MapUtil.isEmpty(preAlarmMap)) {
                    if (null == preCarAlarmArr) {
                        // The stored counter has the form count_time_lon_lat; when no alarm was
                        // active, each message with alarms adds one, e.g. "3_t_x_y" becomes
                        // "4_gpsTime_lon_lat".
                        preCarAlarmArr = StrUtil.isBlank(preCarAlarm) ? new String[]{"0", null, null, null} : preCarAlarm.split("_");
                    }
                    preCarAlarmArr[0] = String.valueOf(Integer.parseInt(preCarAlarmArr[0]) + 1);
                } else {
                    if (null == preCarAlarmArr) {
                        // When alarms were already active the count is not incremented; with no
                        // stored value it starts at "1".
                        preCarAlarmArr = StrUtil.isBlank(preCarAlarm) ? new String[]{"1", null, null, null} : preCarAlarm.split("_");
                    }
                }

                // Time and position follow the latest message that carries alarms, so the saved
                // counter points at the last alarm seen.
                preCarAlarmArr[1] = gpsTime;
                preCarAlarmArr[2] = lon;
                preCarAlarmArr[3] = lat;

            }

            // ## 结束：现有没有 之前有的需要结束:报警结束时间_报警结束经度_报警结束纬度
            preAlarmMap.forEach((code, alarmBean) -> {
                // An alarm no longer reported ends here; its start and end are recorded only when
                // the end time falls on today. Removing inside forEach is allowed because the map
                // is a ConcurrentHashMap.
                if (!alarmList.contains(code)) {
                    // 车辆报警的记录需要做结束时间的判断
                    if (gpsTime.startsWith(today)) {
                        StringBuilder sb = new StringBuilder();
                        // 报警开始记录
                        sb.append(alarmBean.getAlarmTime()).append("_").append(alarmBean.getLon()).append("_").append(alarmBean.getLat());
                        // 报警结束记录
                        sb.append("_").append(gpsTime).append("_").append(lon).append("_").append(lat);
                        // 处理过的报警记录
                        addLiveBean(journeyAndAlarmList, "ne:alarm:" + did + ":" + code + ":" + gpsTime, sb.toString());
                    }

                    // remove的时候，一次性的操作无所谓
                    preAlarmMap.remove(code);
                }
            });

            // ## 开始：现有的有，之前没有的需要报警
            alarmList.forEach(code -> {
                // A new alarm triggers a notification only if its gpsTime is at most 5 minutes
                // from the batch time, but it is always recorded as active.
                if (!preAlarmMap.containsKey(code)) {
                    // 当前时间判断，时间太久的，不做提醒
                    if (DateUtil.between(DateUtil.parse(gpsTime, "yyyyMMddHHmmss"), now, DateUnit.MINUTE) <= 5) {
                        // Placeholders are filled by plain string replacement with device id,
                        // time, alarm code, longitude and latitude.
                        String replace = "SUBMIT$1${did}$NOTIFY$TIME:{time},TYPE:1,2810:{2810},2602:{2602},2603:{2603},3014:{3014}";
                        replace = replace.replace("{did}", did).replace("{time}", gpsTime).replace("{2810}", code).replace("{2602}", lon).replace("{2603}", lat).replace("{3014}", gpsTime);

                        // 实时转发一版数据
                        sendMsg(did, replace);
                    }
                    preAlarmMap.put(code, FieldUtil.getAlarmBeanFromInfo(code, gpsTime, lon, lat));
                }
            });

            // 0x00：有效定位
            if ("0".equals(data.get("2601")) && NumberUtil.isNumber(lon) && NumberUtil.parseNumber(lon).doubleValue() > 0 && NumberUtil.isNumber(lat) && NumberUtil.parseNumber(lat).doubleValue() > 0) {
                // Accepted only when field 2601 is "0" and both coordinates are positive numbers.
                locationArr[0] = gpsTime;
                locationArr[1] = lon;
                locationArr[2] = lat;
            }
        }
        return preCarAlarmArr;
    }

    /**
     * Messages go to topic US_NOTIFY keyed by device id; the callbacks are empty, so send results
     * are not acted on.
     */
    public static void sendMsg(String did, String msg) {
        kafkaProducerTool.send("US_NOTIFY", did, msg, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {
            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {
            }
        });
    }

    // 生成一条保存一天的键值记录
    private static void addLiveBean(List<StringLiveBean> journeyAndAlarmList, String key, String value) {
        // Every record made here expires one day after it is written.
        StringLiveBean bean = new StringLiveBean();
        bean.setKey(key);
        bean.setValue(value);
        bean.setTimeToLive(1L);
        bean.setTimeUnit(TimeUnit.DAYS);
        journeyAndAlarmList.add(bean);
    }

    /**
     * 处理完后的报警需要放入到redis中
     */
    private static void updateAlarmToRedis(JSONObject redisRealTime, Map<String, AlarmBean> preAlarmMap, String[] preCarAlarmArr, String did, Map<String, String> carAlarmMap, Set<ZSetOperations.TypedTuple<String>> alarmStatusSet) {
        // Active alarms are stored as "code_time_lon_lat" joined by "|"; substring(1) removes the
        // leading separator, giving e.g. "A_t_x_y|B_t_x_y", which getPreAlarmNap reads back.
        if (MapUtil.isEmpty(preAlarmMap)) {
            redisRealTime.remove("alarmLastStatus");
        } else {
            // 把集合中的告警信息更新到实时位置中
            StringBuilder sb = new StringBuilder();
            preAlarmMap.forEach((code, alarmBean) -> {
                // 将所有的故障拼成大字符串，并更新到实时信息中
                sb.append("|").append(code).append("_").append(alarmBean.getAlarmTime()).append("_").append(alarmBean.getLon()).append("_").append(alarmBean.getLat());
            });
            redisRealTime.put("alarmLastStatus", sb.substring(1));
            preAlarmMap.clear();
        }

        // Written only when this batch saw alarms; element 1 is gpsTime in yyyyMMddHHmmss and
        // becomes the millisecond score.
        if (null != preCarAlarmArr) {
            carAlarmMap.put(did, ArrayUtil.join(preCarAlarmArr, "_"));
            alarmStatusSet.add(new DefaultTypedTuple<>(did, (double) DateUtil.parse(preCarAlarmArr[1], "yyyyMMddHHmmss").getTime()));
        }
    }

    /**
     * @return java.util.Map<java.lang.String, com.zenvero.tech.bean.AlarmBean>
     * @description 根据实时位置数据中的故障字段获取到用于MAP集合的实时故障bean
     **/
    private static Map<String, AlarmBean> getPreAlarmNap(String alarmLastStatusValue) {
        // A ConcurrentHashMap lets dealAlarm remove entries while iterating with forEach; each "|"
        // segment must split into at least four "_" parts.
        Map<String, AlarmBean> preAlarmMap = new ConcurrentHashMap<>();
        // ################### 开始处理位置信息里面的实时报警 #############################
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
     * @return void
     * @description 处理行程
     **/
    private static void dealJourney(String today, List<StringLiveBean> journeyAndAlarmList, String did, JSONObject redisRealTime, String gpsTime, String acc, String totalMileage) {
        // 空值的情况无法处理
        if (null != totalMileage) {
            // acc为非空检测
            if (StrUtil.isNotBlank(acc)) {
                // acc上报1次，且无行程信息，则设置行程信息
                // 0.0的增量值会变成acc的bug，影响不大不解决
                String routeBegin = redisRealTime.getString("routeBegin");
                // A trip begins when acc is "1" and no routeBegin is stored, and ends at the first
                // message whose acc is not "1"; e.g. routeBegin "t1_100" closed at t2 with 130
                // stores "t1_100_t2_130".
                if (StrUtil.isBlank(routeBegin)) {
                    // 只校验acc=1的开始条件
                    if ("1".equals(acc)) {
                        redisRealTime.put("routeBegin", gpsTime + "_" + totalMileage);
                    }
                } else {
                    // 里程信息有了，则检测acc是否为0
                    if (!"1".equals(acc)) {
                        // 当天的行程才存
                        if (gpsTime.startsWith(today)) {
                            addLiveBean(journeyAndAlarmList, "ne:route:" + did + ":" + gpsTime, routeBegin + "_" + gpsTime + "_" + totalMileage);
                        }
                        // routeBegin is removed even when the trip ended on another day and was
                        // not recorded, so the next acc "1" starts a fresh trip.
                        redisRealTime.remove("routeBegin");
                    }
                }
            }

            // 更新当天第一次总里程，并更新对应的更新时间
            if (!StrUtil.blankToDefault(redisRealTime.getString("todayFirstTotalMileageTime"), "").startsWith(today)) {
                // Set at most once per day: the first message dated today, while the stored time
                // is from another day, fixes the day's starting mileage.
                if (gpsTime.startsWith(today)) {
                    redisRealTime.put("todayFirstTotalMileage", totalMileage);
                    redisRealTime.put("todayFirstTotalMileageTime", gpsTime);
                }
            }
        }
    }

    /**
     * Supplies local-mode defaults matching the two expected arguments: interval in milliseconds,
     * then partition count.
     */
    private static String[] argsForTest() {
        // 每隔5000毫秒处理一次
        String durations = "5000";
        // reduceByKey 使用的分区数
        String numPartitions = "18";
        return new String[]{durations, numPartitions};
    }
}
