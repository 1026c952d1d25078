/*
 * Runs a Spark Streaming job that reads Kafka records from offsets stored by KafkaOffsetTool and
 * parses each one with ProtocolSdk. It routes each record into per-partition maps for gateway
 * logs, work data, CAN data, commands, error rows and calculation logs, then writes those maps to
 * HBase tables. Work records are also sent as JSON to Kafka through sendMsg. A map is flushed
 * early once it holds more than BATCH rows, and every map is flushed when its partition ends. The
 * batch's until-offsets are written back only after foreachPartition returns, and the next run
 * starts from these offsets.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.calculate.MyCalculate;
import com.zenvero.tech.mapper.FarmWorkMapper;

import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kafka.common.TopicAndPartition;
import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.HasOffsetRanges;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.apache.spark.streaming.kafka010.OffsetRange;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {

    /**
     * Flush threshold for the per-partition maps; the checks use a strict greater-than, so a map
     * is written once it reaches 5001 rows.
     */
    private static final int BATCH = 5000;
    /**
     * Static fields are created when the class loads, so each JVM that runs the closures builds
     * its own Spring context, HBase, Kafka and protocol clients from application.properties.
     */
    public static Props props = new Props("application.properties");
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    public static FarmWorkMapper farmWorkMapper = applicationContext.getBean(FarmWorkMapper.class);
    /**
     * Reads and writes the consumer group's offsets; main loads them at startup and the foreachRDD
     * body writes them after each batch.
     */
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(
            props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topics"),
            props.getStr("kafka.group.id"));
    public static HbaseTool hbaseTool = new HbaseTool(
            props.getStr("zookeeper"),
            props.getStr("zookeeper.znode.parent"), 10, 30);
    public static KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));
    /**
     * Turns each raw Kafka message into a field map; the record is used only if that map holds
     * both did and TIME.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));


    /**
     * 程序入口
     *
     * @param args cmd
     */
    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf();
        // With no arguments the job runs locally on one core with test arguments. Otherwise it
        // needs exactly two: the batch interval in milliseconds and a gateway flag, where 1
        // enables writes to farm_gateway.
        if (args == null || args.length == 0) {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[1]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");
        } else if (args.length != 2) {
            StaticLog.error("请输入正确参数：<durations>");
            System.exit(1);
        }
        Duration milliseconds = Durations.milliseconds(Long.parseLong(args[0]));
        Integer gatewayFlag = Integer.parseInt(args[1]);
        Map<String, Object> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // Offsets are supplied explicitly below and are not auto-committed, so this reset applies
        // only where Kafka has no valid position for an assigned partition.
        kafkaParams.put("auto.offset.reset", "latest");
        kafkaParams.put("enable.auto.commit", false);

        //初始化偏移量
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);
        // ConsumerStrategies.Assign takes TopicPartition keys, so each stored TopicAndPartition
        // offset is copied under an equal TopicPartition key.
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(offset.size());
        //<TopicAndPartition,Long> key为TopicAndPartition(String topic, int partition)
        //<TopicPartition,Long> key为TopicPartition(String topic, int partition)
        //转换一下
        offset.forEach((k, v) -> {
            final Long l = fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v);
        });

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, milliseconds);
        // The whitelist is read once on the driver and captured by the closures; contains()
        // matches whole lines exactly, so a line with stray spaces will not match a did.
        List<String> whiteDidList = getList();
        //创建出kafka的数据输入流
        KafkaUtils.<String, String>createDirectStream(jsc,
                LocationStrategies.PreferConsistent(),
                ConsumerStrategies.Assign(fromOffsets.keySet(), kafkaParams, fromOffsets))
                .foreachRDD((VoidFunction<JavaRDD<ConsumerRecord<String, String>>> & Serializable) kafkaRDD -> {
                    // All maps below are created fresh for each partition of each batch, so
                    // merging and de-duplication by key happen only among records of the same
                    // partition and batch.
                    kafkaRDD.foreachPartition((VoidFunction<Iterator<ConsumerRecord<String, String>>> & Serializable) part -> {
                        Map<String, Map<String, String>> gatewayMap = new HashMap<>();
                        Map<String, Map<String, String>> canMap = new HashMap<>();
                        Map<String, Map<String, String>> canFilterMap = new HashMap<>();
                        Map<String, Map<String, String>> workMap = new HashMap<>();
                        Map<String, Map<String, String>> calculatedMap = new HashMap<>();
                        Map<String, Map<String, String>> commandMap = new HashMap<>();
                        Map<String, Map<String, String>> errDataMap = new HashMap<>();
                        List<FarmWork> farmWorks = new ArrayList<>();
                        // Each record is checked in this order: calculation log, did format,
                        // gateway log, field 4040 data, command flag 4041, then error data. One
                        // record can add rows to several maps.
                        part.forEachRemaining((Consumer<ConsumerRecord<String, String>>) record -> {
                            String topic = record.topic();
                            String message = record.value();
                            Map<String, String> msgMap = protocolSdk.parseProtocolString(message);
                            if (MapUtil.isNotEmpty(msgMap) && msgMap.containsKey("did") && msgMap.containsKey("TIME")) {
                                String did = msgMap.get("did");
                                String gatewayTime = msgMap.get("TIME");
                                String param0 = msgMap.get("params0");
                                String param1 = msgMap.get("params1");
                                String param3 = msgMap.get("params3");

                                // 计算日志
                                if ("CALCULATED".equals(param3)) {
                                    // Type 1 row for a received CALCULATED message; its key is the
                                    // reversed did, params1 and the current millisecond. For
                                    // example, did AB12 gives a key starting with 21BA_.
                                    HashMap<String, String> data = new HashMap<>(4);
                                    data.put("type", "1");
                                    data.put("msg", message);
                                    data.put("did", did);
                                    DateTime dateTime = new DateTime();
                                    data.put("processingTime", dateTime.toString(DatePattern.NORM_DATETIME_MS_FORMAT));
                                    calculatedMap.put(StrUtil.reverse(did) + "_" + param1 + "_" + dateTime.getTime(), data);
                                }
                                // 数据类型
                                msgMap.put("DATE_TYPE", param3);

                                // did 正则判断
                                if (StrUtil.isNotBlank(did) && ReUtil.isMatch("^[a-zA-Z0-9]*\\s?[a-zA-Z0-9]*$", did)) {
                                    // 网关日志数据
                                    if (!"DS_ERRDATA_NJ".equals(topic) && !"GATEWAY".equals(param0) && StrUtil.isNotBlank(gatewayTime)) {
                                        Map<String, String> putMap;
                                        if ("PACKET".equals(param3)) {
                                            putMap = new HashMap<>(2);
                                            // Takes the Base64 text between the last ",2:" and the
                                            // last ",3:". If either marker is missing, the record
                                            // is logged and no hex is stored.
                                            int start = message.lastIndexOf(",2:");
                                            int end = message.lastIndexOf(",3:");
                                            // The check also rejects a ",3:" that comes before the
                                            // ",2:" text, which would otherwise give a negative
                                            // substring length.
                                            if (start < 0 || end < start + 3) {
                                                StaticLog.error("数据解析异常：" + message);
                                            } else {
                                                String base64 = message.substring(start + 3, end);
                                                putMap.put("hex", HexUtil.encodeHexStr(Base64.decode(base64)));
                                            }
                                        } else {
                                            // Non-PACKET records keep all parsed fields plus the
                                            // raw message under transform.
                                            putMap = new HashMap<>(msgMap);
                                            putMap.put("transform", message);
                                        }
                                        // PACKET and non-PACKET records with the same did, TIME
                                        // and params1 share this key, so their hex and parsed
                                        // fields end up merged in one row.
                                        String key = SecureUtil.md5(did) + "_" + gatewayTime + "_" + param1;
                                        if (gatewayMap.containsKey(key)) {
                                            gatewayMap.get(key).putAll(putMap);
                                        } else if (!putMap.isEmpty()) {
                                            gatewayMap.put(key, putMap);
                                        }
                                        // When gatewayFlag is not 1 there are no mid-partition
                                        // flushes, and the map is cleared unwritten at partition
                                        // end.
                                        if (gatewayFlag == 1 && gatewayMap.size() > BATCH) {
                                            saveHbase("farm_gateway", "log", gatewayMap);
                                        }
                                    }

                                    // 网关作业数据
                                    if (msgMap.containsKey("4040")) {
                                        String type = msgMap.get("4040");
                                        switch (type) {
                                            // 作业数据
                                            case "1":
                                            case "2":
                                                // 判断作业开始时间或作业结束时间、作业区标识是否为空或无效
                                                if (checkJobStartEndTime(msgMap) || checkJobAreaFlag(msgMap)) {
                                                    break;
                                                }
                                                // Each accepted work record gets a new random UUID
                                                // in msgMap before MyCalculate reads the map.
                                                msgMap.put("UUID", UUID.randomUUID().toString());
                                                FarmWork farmWork = MyCalculate.mapToFarmWork(msgMap);
                                                MyCalculate.muToWork(workMap,msgMap,did);
                                                farmWorks.add(farmWork);
                                                String json = JSONObject.toJSONString(farmWork);
                                                // For a CALCULATED record, sendMsg writes a type 2
                                                // calculation row once Kafka acknowledges the send.
                                                sendMsg("FARM_WORK_OUTLINE", did, json, "CALCULATED".equals(param3), calculatedMap, param1);
                                                if (workMap.size() > BATCH) {
                                                    saveHbase("farm_work", "work", workMap);
                                                }
                                                if (calculatedMap.size() > BATCH) {
                                                    saveHbase("calculation_log", "f", calculatedMap);
                                                }
                                                break;
                                            // CAN数据
                                            case "0":
                                                // 判断时间戳是否为空
                                                String gpsTime = msgMap.get("3014");
                                                if (StrUtil.isNotBlank(gpsTime)) {
                                                    // A missing 4031 counts as "0", which gives the
                                                    // coarser 12-character key below.
                                                    String jobFlag = msgMap.getOrDefault("4031", "0");
                                                    // 判断did是否在白名单列表中
                                                    if (whiteDidList.contains(did)) {
                                                        // 以设备号_完整时间戳为key
                                                        canFilterMap.put(did + "_" + gpsTime, msgMap);
                                                    }
                                                    // 不在白名单中
                                                    else {
                                                        // 判断是否作业
                                                        if (StrUtil.equals("0", jobFlag)) {
                                                            // 以设备号_时间戳前12位为key
                                                            canFilterMap.put(did + "_" + gpsTime.substring(0, 12), msgMap);
                                                        } else {
                                                            // 以设备号_时间戳前13位为key
                                                            canFilterMap.put(did + "_" + gpsTime.substring(0, 13), msgMap);
                                                        }
                                                    }
                                                    if (canFilterMap.size() > BATCH) {
                                                        // canFilterMap is never written directly; extract
                                                        // first re-keys its rows by did and full 3014 value
                                                        // into canMap.
                                                        extract(canFilterMap, canMap, "3014");
                                                        saveHbase("farm_can", "can", canMap);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if ("1".equals(msgMap.get("4041"))) {
                                        // One command row per did and TIME; a later record with
                                        // the same key replaces the earlier one.
                                        String rowKey = "up_" + did + "_" + gatewayTime + "_" + "1";
                                        commandMap.put(rowKey, msgMap);
                                        if (commandMap.size() > BATCH) {
                                            saveHbase("farm_command", "command", commandMap);
                                        }
                                        // The raw message is forwarded with flag false, so no type
                                        // 2 calculation row is written for it.
                                        sendMsg("US_GENERAL_NJ_VEHICLEINFO", did, message, false, calculatedMap, null);
                                    }
                                    // Error rows come only from DS_ERRDATA_NJ, need TIME and ip,
                                    // and are keyed by did, TIME and params1.
                                    if ("DS_ERRDATA_NJ".equals(topic) && StrUtil.isNotBlank(gatewayTime) && StrUtil.isNotBlank(msgMap.get("ip"))) {
                                        Map<String, String> putMap = new HashMap<>(8);
                                        putMap.put("did", did);
                                        putMap.put("TIME", gatewayTime);
                                        putMap.put("ip", msgMap.get("ip"));
                                        putMap.put("errType", msgMap.get("errType"));
                                        putMap.put("hex", msgMap.get("errhex"));
                                        errDataMap.put(did + "_" + gatewayTime + "_" + param1, putMap);
                                        if (errDataMap.size() > BATCH) {
                                            saveHbase("errhex", "nrmv", errDataMap);
                                        }
                                    }
                                } else {
                                    StaticLog.error("设备号正则校验异常：" + message);
                                }
                            } else {
                                StaticLog.error("数据解析异常：" + message);
                            }
                        });
                        // Flushes whatever is left of each map after the partition's last record.
                        // extract must run before farm_can is written so the coarse-keyed rows
                        // reach canMap.
                        extract(canFilterMap, canMap, "3014");
                        saveHbase("farm_can", "can", canMap);
                        saveHbase("farm_work", "work", workMap);
                        saveHbase("farm_command", "command", commandMap);
                        if (gatewayFlag == 1) {
                            saveHbase("farm_gateway", "log", gatewayMap);
                        }
                        // gatewayMap is cleared whether or not it was written, so gateway rows
                        // never carry over between partitions.
                        gatewayMap.clear();
                        saveHbase("errhex", "nrmv", errDataMap);
                        saveHbase("calculation_log", "f", calculatedMap);
                    });
                    //提交偏移量
                    for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                        kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
                    }
                });

        jsc.start();

        try {
            // Blocks the driver thread until the streaming context stops; an interrupt only prints
            // the stack trace and main returns.
            jsc.awaitTermination();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads whiteList.txt from the classpath as UTF-8 lines, one did per line.
     */
    public static List<String> getList() {
        URL resource = StreamingApp.class.getClassLoader().getResource("whiteList.txt");
        return FileUtil.readLines(resource, StandardCharsets.UTF_8);
    }


    /**
     * Copies each row into afterMap under did_ plus the value of the given field, then empties
     * beforeMap. Rows that share a did and that value overwrite each other, and a missing field
     * gives a key ending in _null.
     */
    private static void extract(Map<String, Map<String, String>> beforeMap, Map<String, Map<String, String>> afterMap, String key) {
        beforeMap.forEach((k, v) -> {
            String time = v.get(key);
            String did2 = v.get("did");
            afterMap.put(did2 + "_" + time, v);
        });
        beforeMap.clear();
    }

    /**
     * Returns true only when field 4044 equals "4"; such work records are skipped.
     */
    private static boolean checkJobAreaFlag(Map<String, String> msgMap) {
        if (msgMap.containsKey("4044") && "4".equals(msgMap.get("4044"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the job start time (4036) or end time (4037) is blank or fails
     * checkWorkTime, meaning the record should be skipped.
     */
    private static boolean checkJobStartEndTime(Map<String, String> msgMap) {
        String jobStartTime = msgMap.get("4036");
        String jobEndTime = msgMap.get("4037");
        return StrUtil.isBlank(jobStartTime)
                || StrUtil.isBlank(jobEndTime)
                || !checkWorkTime(jobStartTime)
                || !checkWorkTime(jobEndTime);
    }

    /**
     * Requires exactly 14 digits with a non-zero first digit, since ReUtil.isMatch matches the
     * whole string. For example, 12345678901234 passes, while 01234567890123 and any 13-digit
     * value fail.
     */
    private static boolean checkWorkTime(String time) {
        return ReUtil.isMatch("[1-9]{1}[0-9]{13}", time);
    }

    /**
     * flag controls the type "2" calculation log row written on a successful send. On failure the
     * error is logged.
     */
    private static void sendMsg(String topic, String did, String msg, boolean flag, Map<String, Map<String, String>> calculatedMap, String params1) {
        // The send is asynchronous; the callback runs on the producer's thread.
        kafkaProducerTool.send(topic, did, msg, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {
                StaticLog.error(throwable, "消息发送失败：{} {}", topic, did);
            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {
                if (flag) {
                    HashMap<String, String> data = new HashMap<>(4);
                    data.put("type", "2");
                    data.put("msg", msg);
                    data.put("did", did);
                    DateTime dateTime = new DateTime();
                    data.put("processingTime", dateTime.toString(DatePattern.NORM_DATETIME_MS_FORMAT));
                    // The ack may come after the partition flushed calculatedMap, so the row is
                    // written here.
                    hbaseTool.put("calculation_log", "f", StrUtil.reverse(did) + "_" + params1 + "_" + dateTime.getTime(), data);
                }
            }
        });
    }

    /**
     * 检测作业起始经纬度是否有效，无效时从CAN数据中补全
     *
     * @param map 数据
     */
    private static void checkGps(Map<String, String> map, String topic, String message) {
        // Refills 4039 and 4038 when either is blank, not numeric, or not above zero. For example,
        // 4039 equal to "0" triggers a lookup.
        String jobStartLon = map.get("4039");
        String jobStartLat = map.get("4038");
        if (StrUtil.isBlank(jobStartLon)
                || StrUtil.isBlank(jobStartLat)
                || !NumberUtil.isNumber(jobStartLat)
                || !NumberUtil.isNumber(jobStartLon)
                || NumberUtil.parseNumber(jobStartLon).doubleValue() <= 0
                || NumberUtil.parseNumber(jobStartLat).doubleValue() <= 0) {
            String did = map.get("did");
            String jobStartTime = map.get("4036");
            String jobEndTime = map.get("4037");
            if (StrUtil.isNotBlank(jobStartTime)
                    && StrUtil.isNotBlank(jobEndTime)
                    && jobStartTime.compareTo(jobEndTime) < 0) {
                String[] gpsLonAndLat = getGpsLonAndLat(did, jobStartTime, jobEndTime);
                if (StrUtil.isNotBlank(gpsLonAndLat[0])
                        && StrUtil.isNotBlank(gpsLonAndLat[1])) {
                    // Both the numeric keys and the jobStartLon and jobStartLat keys are set, and
                    // only when both values came back non-blank.
                    map.put("4039", gpsLonAndLat[0]);
                    map.put("jobStartLon", gpsLonAndLat[0]);
                    map.put("4038", gpsLonAndLat[1]);
                    map.put("jobStartLat", gpsLonAndLat[1]);
                }
            }
        }
    }

    /**
     * 保存HBase
     */
    private static void saveHbase(String tableName, String familyName, Map<String, Map<String, String>> infoMap) {
        // An empty or null map is skipped. After a put the map is cleared so the same map can keep
        // filling up for the rest of the partition.
        if (MapUtil.isNotEmpty(infoMap)) {
            hbaseTool.put(tableName, familyName, infoMap);
            infoMap.clear();
        }
    }

    /**
     * 获取某个设备在作业时间段内的经纬度
     */
    private static String[] getGpsLonAndLat(String did, String jobStarTime, String jobEndTime) {
        String[] lonAndLat = new String[2];
        // Scans farm_can rows from did_start to did_end where field 2601 is 0 and takes the first
        // one. The row keys match those built by extract.
        List<Map<String, String>> select = hbaseTool.select("select 2602,2603 from farm_can#can " +
                "where startRowKey = '" + did + "_" + jobStarTime + "' " +
                "and stopRowKey = '" + did + "_" + jobEndTime + "' " +
                "and 2601 = 0 limit 1");
        if (CollUtil.isNotEmpty(select)) {
            Map<String, String> map = select.get(0);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                switch (entry.getKey()) {
                    case "2602":
                        lonAndLat[0] = entry.getValue();
                        break;
                    case "2603":
                        lonAndLat[1] = entry.getValue();
                        break;
                    default:
                        break;
                }
            }
        }
        // Entries stay null when no row or column is found; checkGps treats null as blank and
        // leaves the map unchanged.
        return lonAndLat;
    }

    /**
     * 本地测试参数
     *
     * @return durations&numPartitions
     */
    private static String[] testArgs() {
        // main reads the second value as gatewayFlag, so with these arguments local runs write
        // farm_gateway rows; the first is a 10000 ms batch interval.
        String durations = "10000";
        String numPartitions = "1";
        return new String[]{durations, numPartitions};
    }
}
