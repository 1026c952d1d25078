/*
 * Runs a Spark Streaming job that reads device messages from Kafka, tracks each device's alarms
 * across batches, and records each alarm's start and end as rows in HBase. Each batch turns raw
 * lines into (did, JSON record) pairs with filterLine and merges them per did. Then, per
 * partition, it loads each did's open-alarm state and device info from Redis and replays that
 * did's records in time order. For every record, alarms whose condition has cleared are closed
 * through transformEndAlarm, and alarms that are present are opened or confirmed through
 * transformStartAlarm, which also sends a Kafka notice once an alarm has lasted over 30 seconds.
 * The per-did state is a JSON map from alarm key to "startTime_flag_lon_lat"; it is written back
 * to Redis, rows are flushed through saveHbase, and only after that are the batch's Kafka offsets
 * written through kafkaOffsetTool.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.util.Constants;
import com.zenvero.tech.util.MailTool;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;

import scala.Tuple2;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * The clients below are static, so they are built when the class loads, from
 * application.properties. Lambdas shipped to executors do not carry static fields, so each
 * executor JVM builds its own instances the first time its code touches this class.
 */
public class StreamApp {
    // 配置文件
    public static Props props = new Props("application.properties");
    // 故障编码信息配置
    private static Props majorCodeMap = new Props("code.properties");
    // kafka offset 管理工具
    private static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(
            props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topics"),
            props.getStr("kafka.group.id")
    );
    /**
     * HBase client used only by saveHbase to write alarm rows.
     */
    public static HbaseTool hbaseTool = new HbaseTool(
            props.getStr("zookeeper"),
            props.getStr("zookeeper.znode.parent"),
            10, null);
    /**
     * Producer used by sendMsg for alarm-start notices; it is assigned in the static block, after
     * the HBase client is built.
     */
    public static KafkaProducerTool kafkaProducerTool;

    static {
        kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));
    }

    // 数据解析工具
    private static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));
    /**
     * Mail channel used only to report failed Kafka sends in sendMsg.
     */
    private static MailTool mailTool = MailTool.INSTANCE;

    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        // With no arguments the job runs locally for testing, with the 5000 ms interval from
        // argsForTest and a local[*] master.
        if (args.length == 0) {
            args = argsForTest();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            // 设置每秒每个分区拉取kafka的消息条数
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "100");
        } else if (args.length != 1) {
            // More than one argument is rejected. Exactly one argument is the batch interval in
            // milliseconds; it is parsed below, so a non-numeric value fails with
            // NumberFormatException.
            StaticLog.error("请输入正确参数：<durations>");
            System.exit(1);
        }
        // 拉取数据间隔
        Duration durations = Durations.milliseconds(Long.parseLong(args[0]));

        // kafka相关参数
        Map<String, String> kafkaParams = new HashMap<>();
        // These parameters go only to the direct stream. Start positions come from the offset map
        // read through kafkaOffsetTool, not from offsets Kafka itself holds for the group.
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        // 当前消费组offset
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();

        // 初始化JavaStreamingContext
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);
        // Direct stream starting at the stored group offsets and keeping only each message's
        // value. Each batch RDD is the stream's own Kafka RDD, which is why it can be cast to
        // HasOffsetRanges at the end of the batch.
        KafkaUtils.createDirectStream(jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                String.class,
                kafkaParams,
                offset,
                (Function<MessageAndMetadata<String, String>, String> & Serializable) MessageAndMetadata::message)
                .foreachRDD((VoidFunction<JavaRDD<String>> & Serializable) kafkaRDD -> {
                    /*
                    将kafka消息转换为数据K-V格式 key:did value:alarm信息
                     */
                    JavaPairRDD<String, String[]> filterRDD = kafkaRDD.mapPartitionsToPair((PairFlatMapFunction<Iterator<String>, String, String[]> & Serializable) strIterator -> {
                        // Each entry is (did, one-element array holding a record's JSON), so the
                        // reduceByKey below merges by concatenation. For example, (D,[a]) and
                        // (D,[b]) become (D,[a,b]), giving one array with all of a did's records
                        // in the batch.
                        List<Tuple2<String, String[]>> list = new LinkedList<>();
                        strIterator.forEachRemaining(line -> filterLine(list, line, protocolSdk));
                        return list.iterator();
                    });
                    /*
                    对故障消息按照did聚合
                     */
                    JavaPairRDD<String, String[]> reducedRDD = filterRDD.reduceByKey(
                            (Function2<String[], String[], String[]> & Serializable)
                                    (o1Arr, o2Arr) -> ArrayUtil.addAll(o1Arr, o2Arr));
                    /*
                    分区转为持久化数据
                     */
                    reducedRDD.foreachPartition((VoidFunction<Iterator<Tuple2<String, String[]>>> & Serializable) tuple2Iterator -> {
                        // 存入HBASE待保存的数据
                        Map<String, Map<String, String>> putMap = new HashMap<>();
                        // 按did分组的数据
                        Map<String, String[]> map = new HashMap<>();
                        // 缓存当日故障设备
                        Map<String, String> didSet = new HashMap<>();

                        // 收集分区内数据
                        tuple2Iterator.forEachRemaining((tp) -> {
                            // After reduceByKey each did appears once in the whole RDD, so put
                            // never replaces an earlier value here and its return is unused.
                            String[] arr = map.put(tp._1, tp._2);
                        });

                        // 获取故障状态缓存
                        Map<String, String> redisAlarmMap = RedisUtil.hgetAlarmStatus(map.keySet());
                        // 获取设备信息缓存
                        Map<String, String> redisDeviceInfo = RedisUtil.hmgetDeviceInfo(map.keySet());

                        // 故障字典编码
                        String[] arr101 = majorCodeMap.getStr("19000101").split("_");
                        // Each of these derived codes is read from code.properties as
                        // threshold_name. Index 0 is parsed as the numeric threshold and index 1
                        // is the name stored in the alarm row; for example, "5_Name" gives
                        // threshold 5.0 and name "Name".
                        String[] arr201 = majorCodeMap.getStr("19000201").split("_");
                        String[] arr301 = majorCodeMap.getStr("19000301").split("_");
                        String[] arr401 = majorCodeMap.getStr("19000401").split("_");
                        String[] arr501 = majorCodeMap.getStr("19000501").split("_");
                        String[] arr601 = majorCodeMap.getStr("19000601").split("_");
                        String[] arr701 = majorCodeMap.getStr("19000701").split("_");
                        String[] arr801 = majorCodeMap.getStr("19000801").split("_");

                        // State and device info default to an empty JSON object when Redis has
                        // nothing, so a new device starts with no open alarms and its rows get no
                        // group fields.
                        map.forEach((did, v) -> {
                            JSONObject deviceInfo = JSONObject.parseObject(redisDeviceInfo.getOrDefault(did, "{}"));
                            JSONObject preAlarm = JSONObject.parseObject(redisAlarmMap.getOrDefault(did, "{}"));
                            // The sort on "3014" compares strings. Since transformStartAlarm
                            // parses these times as yyyyMMddHHmmss, string order equals time
                            // order, and the start and end logic sees records in sequence.
                            List<JSONObject> dataList = CollUtil.newArrayList(v).stream().map(JSON::parseObject).collect(Collectors.toList());
                            // 对数据按采集时间排序
                            CollUtil.sort(dataList, Comparator.comparing(o -> o.getString("3014")));
                            // Records are replayed against the one shared preAlarm object, so
                            // state opened by one record is visible to the next record of the same
                            // did in this batch.
                            for (JSONObject jsonObject : dataList) {
                                String gpsTime = jsonObject.getString("3014");
                                String gpsLon = jsonObject.getString("2602");
                                String gpsLat = jsonObject.getString("2603");
                                // A missing alarm list becomes an empty string, which splits to a
                                // single blank entry that the blank check in the start loop skips.
                                String alarm = StrUtil.blankToDefault(jsonObject.getString("2810"), "");
                                List<String> codeList = Arrays.asList(alarm.split("\\|"));
                                // 设备类型
                                String typeCode = "360B";
                                // 电池包温度
                                String tempBatch = jsonObject.getString("3037");
                                // Values are split on both "_" and "|", then non-numbers and
                                // values not above 0 are dropped. Example: "30|31_0|29" yields 30,
                                // 31, 0, 29, which filter and sort to 29, 30, 31, so maxTemp is
                                // 31, minTemp is 29 and subTemp is 2.
                                Double maxTemp = null;
                                Double minTemp = null;
                                if (StrUtil.isNotBlank(tempBatch)) {
                                    Stream<Double> stream = null;
                                    try {
                                        stream = Arrays.stream(tempBatch.split("_")).
                                                flatMap(s -> Arrays.stream(s.split("\\|"))).
                                                filter(s -> NumberUtil.isNumber(s)
                                                        && NumberUtil.parseNumber(s).floatValue() > 0).
                                                map(Double::parseDouble);
                                        List<Double> collect = stream.sorted(Double::compareTo).collect(Collectors.toList());
                                        maxTemp = CollUtil.getLast(collect);
                                        minTemp = CollUtil.getFirst(collect);
                                    } catch (Exception e) {
                                        // The assignments come last in the try, so on a parse
                                        // failure both values stay null and the record is still
                                        // processed.
                                        StaticLog.error("电池包温度解析异常，原值：{}，异常信息：{}", tempBatch, e.getMessage());
                                    } finally {
                                        if (null != stream) {
                                            stream.close();
                                        }
                                    }
                                }
                                // 温差
                                double subTemp = NumberUtil.sub(maxTemp, minTemp);
                                // 最大电压
                                Double maxVolt = null;
                                // 最小电压
                                Double minVolt = null;
                                // Cell voltages use the same split, filter and sort as
                                // temperatures, and subVolt is their spread.
                                String voltBatch = jsonObject.getString("3038");
                                if (StrUtil.isNotBlank(voltBatch)) {
                                    Stream<Double> stream = null;
                                    try {
                                        stream = Arrays.stream(voltBatch.split("_")).
                                                flatMap(s -> Arrays.stream(s.split("\\|"))).
                                                filter(s -> NumberUtil.isNumber(s)
                                                        && NumberUtil.parseNumber(s).floatValue() > 0).
                                                map(Double::parseDouble);
                                        List<Double> collect = stream.sorted(Double::compareTo).collect(Collectors.toList());
                                        maxVolt = CollUtil.getLast(collect);
                                        minVolt = CollUtil.getFirst(collect);
                                    } catch (Exception e) {
                                        StaticLog.error("电池包电压解析异常，原值：{}，异常信息：{}", voltBatch, e.getMessage());
                                    } finally {
                                        if (null != stream) {
                                            stream.close();
                                        }
                                    }

                                }
                                // 电压差
                                double subVolt = NumberUtil.sub(maxVolt, minVolt);
                                // SOC, resistance and total current are kept only when numeric.
                                // Otherwise they stay null, and each check below decides how a
                                // missing value counts.
                                String socVolt = jsonObject.getString("2208");
                                Double socVoltValue = null;
                                if (NumberUtil.isNumber(socVolt)) {
                                    socVoltValue = NumberUtil.parseNumber(socVolt).doubleValue();
                                }
                                String resistance = jsonObject.getString("2211");
                                Double resistanceValue = null;
                                if (NumberUtil.isNumber(resistance)) {
                                    resistanceValue = NumberUtil.parseNumber(resistance).doubleValue();
                                }
                                String totalCurr = jsonObject.getString("2207");
                                Double totalCurrValue = null;
                                if (NumberUtil.isNumber(totalCurr)) {
                                    totalCurrValue = NumberUtil.parseNumber(totalCurr).doubleValue();
                                }
                                // Keys of alarms that end on this record. They are removed after
                                // the loop, because removing from preAlarm while iterating its key
                                // set would throw ConcurrentModificationException.
                                List<String> removeCode = new LinkedList<>();
                                // 处理缓存中的报警数据
                                for (String preCode : preAlarm.keySet()) {
                                    // The -1 limit keeps trailing empty fields, so a missing
                                    // position still yields four parts. For example, "t_1__" gives
                                    // ["t","1","",""], and split[2] and split[3] stay in range.
                                    String[] split = preAlarm.getString(preCode).split("_", -1);
                                    switch (preCode) {
                                        case "19000101":
                                            // Each derived case is the complement of its start
                                            // check further down: the alarm ends once the value is
                                            // back at or below the threshold. Only a confirmed
                                            // alarm (flag 1) writes an end row; an unconfirmed one
                                            // is just dropped from the state.
                                            if (subTemp <= Double.parseDouble(arr101[0])) {
                                                if ("1".equals(split[1])) {
                                                    // 组装结束数据
                                                    String alarmCode = "EC01200" + typeCode + "19000101";
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, alarmCode, arr101[1], split);
                                                }
                                                removeCode.add("19000101");
                                            }
                                            break;
                                        case "19000201":
                                            // A missing maximum is compared as 0, so it counts as
                                            // at or under the threshold whenever the threshold is
                                            // not negative.
                                            if ((null == maxTemp ? 0f : maxTemp) <= Double.parseDouble(arr201[0])) {
                                                if ("1".equals(split[1])) {
                                                    String alarmCode = "EC01200" + typeCode + "19000201";
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, alarmCode, arr201[1], split);
                                                }
                                                removeCode.add("19000201");
                                            }
                                            break;
                                        case "19000301":
                                            if ((null == maxVolt ? 0f : maxVolt) <= Double.parseDouble(arr301[0])) {
                                                if ("1".equals(split[1])) {
                                                    String alarmCode = "EC01200" + typeCode + "19000301";
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, alarmCode, arr301[1], split);
                                                }
                                                removeCode.add("19000301");
                                            }
                                            break;
                                        case "19000401":
                                            // This alarm works in the opposite direction. It ends
                                            // when there is no minimum or the minimum rises above
                                            // the threshold, and a minimum exactly equal to the
                                            // threshold neither ends nor starts it.
                                            if (null == minVolt || minVolt > Double.parseDouble(arr401[0])) {
                                                if ("1".equals(split[1])) {
                                                    String alarmCode = "EC01200" + typeCode + "19000401";
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, alarmCode, arr401[1], split);
                                                }
                                                removeCode.add("19000401");
                                            }
                                            break;
                                        case "19000501":
                                            if ((null == socVoltValue ? 0f : socVoltValue) <= Double.parseDouble(arr501[0])) {
                                                if ("1".equals(split[1])) {
                                                    String alarmCode = "EC01200" + typeCode + "19000501";
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, alarmCode, arr501[1], split);
                                                }
                                                removeCode.add("19000501");
                                            }
                                            break;
                                        case "19000601":
                                            // Insulation resistance ends when missing or at or
                                            // above the threshold, the exact complement of its
                                            // start check.
                                            if (null == resistanceValue || resistanceValue >= Double.parseDouble(arr601[0])) {
                                                if ("1".equals(split[1])) {
                                                    String alarmCode = "EC01200" + typeCode + "19000601";
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, alarmCode, arr601[1], split);
                                                }
                                                removeCode.add("19000601");
                                            }
                                            break;
                                        case "19000701":
                                            if (subVolt <= Double.parseDouble(arr701[0])) {
                                                if ("1".equals(split[1])) {
                                                    String alarmCode = "EC01200" + typeCode + "19000701";
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, alarmCode, arr701[1], split);
                                                }
                                                removeCode.add("19000701");
                                            }
                                            break;
                                        case "19000801":
                                            if ((null == totalCurrValue ? 0f : totalCurrValue) <= Double.parseDouble(arr801[0])) {
                                                if ("1".equals(split[1])) {
                                                    String alarmCode = "EC01200" + typeCode + "19000801";
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, alarmCode, arr801[1], split);
                                                }
                                                removeCode.add("19000801");
                                            }
                                            break;
                                        default:
                                            // Codes taken from the message end as soon as a record
                                            // of this did no longer lists them. Their state key is
                                            // the code itself, which is also used unchanged as the
                                            // row's alarm code.
                                            if (!codeList.contains(preCode)) {
                                                if ("1".equals(split[1])) {
                                                    transformEndAlarm(putMap, did, deviceInfo, gpsTime, gpsLon, gpsLat, preCode, majorCodeMap.getStr(preCode), split);
                                                    // Flushes putMap to HBase once it holds more than
                                                    // 1000 rows, which bounds memory in a partition with
                                                    // many devices.
                                                    if (putMap.size() > 1000) {
                                                        saveHbase(putMap);
                                                    }
                                                }
                                                removeCode.add(preCode);
                                            }
                                            break;
                                    }
                                }
                                if (removeCode.size() > 0) {
                                    removeCode.forEach(code -> preAlarm.remove(code));
                                }
                                // 若为关闭状态不处理后续逻辑
                                if ("2".equals(jsonObject.getString("2201")) && "3".equals(jsonObject.getString("2202"))) {
                                    // In this state only endings are recorded: the updated state
                                    // is stored, and the start checks below are skipped for this
                                    // record.
                                    if (putMap.size() > 1000) {
                                        saveHbase(putMap);
                                    }
                                    redisAlarmMap.put(did, preAlarm.toJSONString());
                                    continue;
                                }
                                // 处理大类故障属性
                                for (String code : codeList) {
                                    // Message codes use the code both as state key and as row
                                    // alarm code; the name is looked up in code.properties.
                                    if (StrUtil.isNotBlank(code)) {
                                        transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, code, code, majorCodeMap.getStr(code), gpsTime, gpsLon, gpsLat);
                                    }
                                }
                                // 处理应用层故障属性
                                // 电池包不均衡
                                if (subTemp > Double.parseDouble(arr101[0])) {
                                    // Derived alarms use the bare code as state key but a prefixed
                                    // row code, so the state matches the keys checked in the end
                                    // cases while rows carry the full code.
                                    String alarmCode = "EC01200" + typeCode + "19000101";
                                    transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, "19000101", alarmCode, arr101[1], gpsTime, gpsLon, gpsLat);
                                }
                                // 温度过高故障
                                if ((null == maxTemp ? 0f : maxTemp) > Double.parseDouble(arr201[0])) {
                                    String alarmCode = "EC01200" + typeCode + "19000201";
                                    transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, "19000201", alarmCode, arr201[1], gpsTime, gpsLon, gpsLat);
                                }
                                // 电压过高故障
                                if ((null == maxVolt ? 0f : maxVolt) > Double.parseDouble(arr301[0])) {
                                    String alarmCode = "EC01200" + typeCode + "19000301";
                                    transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, "19000301", alarmCode, arr301[1], gpsTime, gpsLon, gpsLat);
                                }
                                // 电池单体电压过低故障
                                if (null != minVolt && minVolt < Double.parseDouble(arr401[0])) {
                                    // Only a present minimum below the threshold opens this alarm,
                                    // so a record without voltages never starts it.
                                    String alarmCode = "EC01200" + typeCode + "19000401";
                                    transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, "19000401", alarmCode, arr401[1], gpsTime, gpsLon, gpsLat);
                                }
                                // SOC过高故障
                                if ((null == socVoltValue ? 0f : socVoltValue) > Double.parseDouble(arr501[0])) {
                                    String alarmCode = "EC01200" + typeCode + "19000501";
                                    transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, "19000501", alarmCode, arr501[1], gpsTime, gpsLon, gpsLat);
                                }
                                // 绝缘电阻故障
                                if (null != resistanceValue && resistanceValue < Double.parseDouble(arr601[0])) {
                                    // Only a present resistance below the threshold opens this
                                    // alarm.
                                    String alarmCode = "EC01200" + typeCode + "19000601";
                                    transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, "19000601", alarmCode, arr601[1], gpsTime, gpsLon, gpsLat);
                                }
                                // 组差过大故障
                                if (subVolt > Double.parseDouble(arr701[0])) {
                                    String alarmCode = "EC01200" + typeCode + "19000701";
                                    transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, "19000701", alarmCode, arr701[1], gpsTime, gpsLon, gpsLat);
                                }
                                // Total-current alarm; a missing value counts as 0, as in its end
                                // check.
                                if ((null == totalCurrValue ? 0f : totalCurrValue) > Double.parseDouble(arr801[0])) {
                                    String alarmCode = "EC01200" + typeCode + "19000801";
                                    transformStartAlarm(putMap, didSet, did, deviceInfo, preAlarm, "19000801", alarmCode, arr801[1], gpsTime, gpsLon, gpsLat);
                                }

                                // Mid-partition flush, with the same 1000-row limit as above.
                                if (putMap.size() > 1000) {
                                    saveHbase(putMap);
                                }
                                // The same preAlarm object is stored after every record, so the
                                // map ends up with the state left after the did's last record in
                                // this batch.
                                redisAlarmMap.put(did, preAlarm.toJSONString());
                            }
                        });
                        // 数据保存
                        RedisUtil.saveAlarmStatus(redisAlarmMap);
                        // Only the keys of didSet carry data; its values are empty strings.
                        RedisUtil.saveDidSet(didSet);
                        // Writes whatever rows remain after the in-loop flushes.
                        saveHbase(putMap);
                    });

                    // This loop runs on the driver after foreachPartition has returned for every
                    // partition. Offsets therefore move forward only after the batch's Redis and
                    // HBase writes, and a batch that throws earlier leaves its offsets unwritten.
                    for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                        // 提交offset
                        kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
                    }
                });
        // 开始计算
        jsc.start();
        // 等待执行
        jsc.awaitTermination();
        // 关闭
        jsc.close();
    }

    /**
     * @param infoMap       数据集合
     * @param didSet        故障did集合
     * @param did           设备did
     * @param deviceInfo    设备信息
     * @param preAlarm      上一次故障数据
     * @param alarmKey      上一次故障数据key（兼容）
     * @param alarmCode     故障码
     * @param alarmName     故障名称
     * @param gpsTime       故障开始时间
     * @param gpsLon        经度
     * @param gpsLat        纬度
     * @Description 处理首次故障信息
     */
    private static void transformStartAlarm(Map<String, Map<String, String>> infoMap,
                                            Map<String, String> didSet,
                                            String did,
                                            JSONObject deviceInfo,
                                            JSONObject preAlarm,
                                            String alarmKey,
                                            String alarmCode,
                                            String alarmName,
                                            String gpsTime,
                                            String gpsLon,
                                            String gpsLat) {
        // New alarm: store its start time, flag 0 (not yet confirmed) and start position; nothing
        // is written or sent yet.
        if (!preAlarm.containsKey(alarmKey)) {
            // 首次出现故障 缓存bd故障开始时间
            preAlarm.put(alarmKey, gpsTime + "_" + "0" + "_" + StrUtil.nullToEmpty(gpsLon) + "_" + StrUtil.nullToEmpty(gpsLat));
        } else {
            String[] split = preAlarm.getString(alarmKey).split("_", -1);
            // Flag 1 means already confirmed, so later sightings of a confirmed alarm do nothing.
            if ("0".equals(split[1])) {
                // 再次接收到bd故障 未识别故障开始
                String startTime = split[0];
                DateTime startDate = DateUtil.parse(startTime, "yyyyMMddHHmmss");
                // Seconds between the stored start and this record, both parsed as yyyyMMddHHmmss.
                // Example: a start at 08:00:00 and a record at 08:00:31 the same day give 31,
                // which passes; 08:00:30 gives 30 and waits for a later record.
                long between = DateUtil.between(startDate, DateUtil.parse(gpsTime, "yyyyMMddHHmmss"), DateUnit.SECOND);
                if (between > 30) {
                    // Missing group fields become the text "null" in the notice, which is sent as
                    // groupId$groupPath with the did as message key.
                    String groupId = StrUtil.blankToDefault(deviceInfo.getString("groupId"), "null");
                    String groupPath = StrUtil.blankToDefault(deviceInfo.getString("groupPath"), "null");
                    // 故障开始发送一次信息
                    sendMsg(props.getStr("kafka.producer.topic"), did, groupId + "$" + groupPath);
                    // The start is compared with midnight of the JVM's current date, not the
                    // record's date, so an alarm that started before today is not added.
                    if (startDate.after(DateUtil.beginOfDay(new Date()))) {
                        didSet.put(did, "");
                    }
                    // 停留时间大于30秒 认为是有效故障
                    split[1] = "1";
                    // The flag is set to 1 right after the asynchronous send, whatever its
                    // outcome, so the notice and the start row come once per alarm occurrence.
                    String join = ArrayUtil.join(split, "_");
                    preAlarm.put(alarmKey, join);
                    // 组装故障开始信息
                    Map<String, String> putMap = new HashMap<>(16);
                    transformDeviceInfo(did, deviceInfo, putMap);
                    putMap.put("code", alarmCode);
                    putMap.put("2810", alarmName);
                    // With the code and start time, this gives the row key
                    // startTime_did_alarmCode, the same key transformEndAlarm later builds from
                    // the stored state.
                    putMap.put("startTime", startTime);
                    if (StrUtil.isNotBlank(split[2])) {
                        putMap.put("startLon", split[2]);
                    }
                    if (StrUtil.isNotBlank(split[3])) {
                        putMap.put("startLat", split[3]);
                    }
                    // Start rows and end rows both carry type 0; end rows differ by having
                    // endTime.
                    putMap.put("type", "0");
                    // rowKey startTime_did_alarmCode
                    infoMap.put(startTime + "_" + did + "_" + alarmCode, putMap);
                }
            }
        }
    }

    /**
     * @param topic kafka topic
     * @param did   设备did，作为消息key
     * @param msg   消息内容
     * @desc 发送kafka信息
     */
    private static void sendMsg(String topic, String did, String msg) {
        // The send is asynchronous, so this method returns before the outcome is known. A failure
        // is reported by mail with the message and stack trace, and success is ignored.
        kafkaProducerTool.send(topic, did, msg, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {
                mailTool.sendMail("alarm-ne项目报警开始信息发送失败", msg + "\t 异常信息：" + ExceptionUtil.stacktraceToString(throwable), false);
            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {
            }
        });
    }

    /**
     * @param gpsTime   结束时间
     * @param gpsLon    结束经度
     * @param gpsLat    结束纬度
     * @param alarmCode 故障码
     * @param alarmName 故障名称
     * @desc 处理故障结束数据
     */
    private static void transformEndAlarm(Map<String, Map<String, String>> infoMap,
                                          String did,
                                          JSONObject deviceInfo,
                                          String gpsTime,
                                          String gpsLon,
                                          String gpsLat,
                                          String alarmCode,
                                          String alarmName,
                                          String[] split) {
        // split is the stored state startTime_flag_lon_lat; its start fields are copied so the end
        // row repeats the start data along with the end time and position.
        String startTime = split[0];
        Map<String, String> putMap = new HashMap<>(32);
        transformDeviceInfo(did, deviceInfo, putMap);
        putMap.put("code", alarmCode);
        putMap.put("2810", alarmName);
        putMap.put("startTime", startTime);
        if (StrUtil.isNotBlank(split[2])) {
            putMap.put("startLon", split[2]);
        }
        if (StrUtil.isNotBlank(split[3])) {
            putMap.put("startLat", split[3]);
        }
        putMap.put("type", "0");
        putMap.put("endTime", gpsTime);
        if (StrUtil.isNotBlank(gpsLon)) {
            putMap.put("endLon", gpsLon);
        }
        if (StrUtil.isNotBlank(gpsLat)) {
            putMap.put("endLat", gpsLat);
        }
        // The key matches the start row's key. Within one batch this replaces a pending start
        // entry in infoMap, and in HBase it writes onto the start's row.
        infoMap.put(startTime + "_" + did + "_" + alarmCode, putMap);
    }

    /**
     * Copies the did and the non-blank device fields into a row; blank or missing fields are left
     * out rather than stored empty.
     */
    private static void transformDeviceInfo(String did, JSONObject deviceInfo, Map<String, String> putMap) {
        putMap.put("did", did);
        String groupName = deviceInfo.getString("groupName");
        if (StrUtil.isNotBlank(groupName)) {
            putMap.put("groupName", groupName);
        }
        String groupId = deviceInfo.getString("groupId");
        if (StrUtil.isNotBlank(groupId)) {
            putMap.put("groupId", groupId);
        }
        String groupPath = deviceInfo.getString("groupPath");
        if (StrUtil.isNotBlank(groupPath)) {
            putMap.put("groupPath", groupPath);
        }
        String vin = deviceInfo.getString("vin");
        if (StrUtil.isNotBlank(vin)) {
            putMap.put("vin", vin);
        }
        String lpn = deviceInfo.getString("lpn");
        if (StrUtil.isNotBlank(lpn)) {
            putMap.put("lpn", lpn);
        }
    }

    /**
     * @param list        存放kafka数据
     * @param line        原始kafka log
     * @param protocolSdk 数据解析工具
     * @desc 过滤数据
     */
    private static void filterLine(List<Tuple2<String, String[]>> list, String line, ProtocolSdk protocolSdk) {
        // Runs on executors for each raw line and adds at most one entry to list. Lines that parse
        // to an empty map, lack a did, or are not REALTIME are dropped.
        Map<String, String> map = protocolSdk.parseProtocolString(line);
        if (MapUtil.isNotEmpty(map)) {
            String did = map.get("did");
            if (StrUtil.isNotBlank(did) && "REALTIME".equals(map.get("params3"))) {
                JSONObject jsonObject = new JSONObject();
                // 2601不为0时使用TIME（日志时间），否则使用3014
                if (!"0".equals(map.get("2601"))) {
                    jsonObject.put("3014", map.get("TIME"));
                } else {
                    jsonObject.put("3014", map.get("3014"));
                }
                // 绝缘电阻值为正数时写入
                if (map.containsKey("2211")) {
                    String resistance = map.get("2211");
                    // Zero, negative or non-numeric resistance values are not written here.
                    if (NumberUtil.isNumber(resistance) && NumberUtil.parseNumber(resistance).floatValue() > 0) {
                        jsonObject.put("2211", resistance);
                    }
                }
                // Gathers codes from every field in Constants.ALARM_PROTOCOL_KEY_LIST, keeping
                // only codes present in code.properties. Example: "A|B|C" with only A and C
                // configured appends "A|C|", and the trailing "|" is cut below to give "A|C"; a
                // code found under two keys is appended twice.
                StringBuilder majorCode = new StringBuilder();
                Constants.ALARM_PROTOCOL_KEY_LIST.forEach(key -> {
                    if (map.containsKey(key)) {
                        String[] split = map.get(key).split("\\|");
                        for (String code : split) {
                            if (majorCodeMap.containsKey(code))
                                majorCode.append(code).append("|");
                        }
                    }
                });
                if (majorCode.length() > 0)
                    jsonObject.put("2810", majorCode.substring(0, majorCode.length() - 1));
                // Copies the fields named in Constants.SAVE_KEY_LIST, skipping blank ones.
                Constants.SAVE_KEY_LIST.forEach(key -> {
                    String value = map.get(key);
                    if (StrUtil.isNotBlank(value)) {
                        jsonObject.put(key, value);
                    }
                });
                // Wrapped in a one-element array so reduceByKey can merge a did's records by
                // concatenation.
                list.add(new Tuple2<>(did, new String[]{jsonObject.toJSONString()}));
            }
        }
    }

    /**
     * @param infoMap 故障数据信息
     * @desc 保存故障数据
     */
    private static void saveHbase(Map<String, Map<String, String>> infoMap) {
        // An empty map skips the HBase call. After writing, the map is cleared; the mid-partition
        // flushes rely on this so rows are not written twice and the map shrinks again.
        if (MapUtil.isNotEmpty(infoMap)) {
            hbaseTool.put("major_alarm", "ne", infoMap);
            infoMap.clear();
        }
    }

    /**
     * Default arguments for local runs: a 5000 ms batch interval.
     */
    private static String[] argsForTest() {
        String durations = "5000";
        return new String[]{
                durations,
        };
    }
}
