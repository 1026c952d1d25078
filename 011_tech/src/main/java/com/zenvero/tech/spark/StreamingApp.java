/*
 * Runs a Spark Streaming job that reads raw protocol messages from Kafka, starting from offsets
 * kept by an offset tool, and handles one batch per interval. In each batch, messages whose text
 * names the realtime or history type and "zcby" are parsed into key/value maps. Only maps whose
 * field 3003 is "231" go on: the raw message is forwarded to another topic, the latest work record
 * per device, block and job is inserted into the database, and the earliest and latest time/area
 * pairs for today's flagged work are written to Redis hashes. Flagged work from earlier days is
 * added to a Redis set. After each batch's partitions finish, the batch's end offsets are written
 * back, so a restart resumes after the last completed batch.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zenvero.tech.bean.ZCBYFarmWorkInfo;
import com.zenvero.tech.mapper.ZCBYWorkMapper;
import com.zenvero.tech.util.RedisUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {

    public static Props props = new Props("application.properties");
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    /**
     * Loaded from the Spring context, which is built from every spring-*.xml on the classpath when
     * the class loads.
     */
    public static ZCBYWorkMapper farmWorkMapper = applicationContext.getBean(ZCBYWorkMapper.class);
    /**
     * The same tool supplies the starting offsets in main and records each batch's end offsets, so
     * its group id ties restarts to saved progress.
     */
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
    public static KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));
    /**
     * Turns a raw message string into a map of field keys to values. The partition code below
     * reads that map by numeric key.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));

    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        // With arguments, exactly one (the batch interval) is accepted and the master and app name
        // are not set here. With none, the job runs locally on all cores with test values.
        if (args != null && args.length != 0) {
            if (args.length != 1) {
                StaticLog.error("请输入正确参数：<durations>");
                System.exit(1);
            }
        } else {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");
        }
        // This value is in seconds, so testArgs' "10" gives a batch every 10 s.
        Duration durations = Durations.seconds(Long.parseLong(args[0]));

        Map<String, String> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // Starting positions come from the offset tool rather than from the consumer group's own
        // reset policy, so the stream picks up where writeOffset last left it.
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);
        // Each Kafka record becomes a (topic, message) pair; the record key is not carried into
        // the stream.
        JavaInputDStream<Tuple2<String, String>> dStream = KafkaUtils.createDirectStream(jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                (Class<Tuple2<String, String>>) (Class<?>) Tuple2.class,
                kafkaParams,
                offset,
                (Function<MessageAndMetadata<String, String>, Tuple2<String, String>>) item -> {
                    MessageAndMetadata metadata = item;
                    return new Tuple2(metadata.topic(), metadata.message());
                });
        // Runs on the driver once per batch; the filter and partition work below run on executors,
        // and the offset loop runs afterwards on the driver.
        dStream.foreachRDD((VoidFunction<JavaRDD<Tuple2<String, String>>>) rdd -> {
            JavaRDD<Tuple2<String, String>> kafkaRDD = rdd;
            kafkaRDD.filter((Function<Tuple2<String, String>, Boolean>) item -> {
                Tuple2 pair = (Tuple2) item;
                String message = pair._2.toString();
                // A plain substring test on the raw text, done before any parsing, so only
                // messages containing "zcby" and one of the two type words reach the parser.
                return (StrUtil.contains(message, "REALTIME") || StrUtil.contains(message, "HISTORY")) && StrUtil.contains(message, "zcby");
            }).foreachPartition((VoidFunction<Iterator<Tuple2<String, String>>>) partition -> {
                Iterator<Tuple2<String, String>> part = partition;
                // The four collections are built per partition per batch, so de-duplication
                // happens only inside one partition. The same key in another partition or batch
                // produces another insert or Redis write.
                HashMap<String, ZCBYFarmWorkInfo> farmworkMap = Maps.newHashMap();
                HashMap<String, String> firstMap = new HashMap<>();
                HashMap<String, String> lastMap = new HashMap<>();
                HashSet<String> recalcSet = new HashSet<>();
                part.forEachRemaining((tup) -> {
                    String did;
                    String blockName, jobName, jobArea, jobType, jobEquipment, jobWidth, jobFlag;
                    String message = tup._2.toString();
                    Map<String, String> msgMap = protocolSdk.parseProtocolString(message);
                    // Messages that fail to parse, or lack did or TIME, are dropped without being
                    // forwarded or stored.
                    if (MapUtil.isNotEmpty(msgMap)
                            && msgMap.containsKey("did")
                            && msgMap.containsKey("TIME")) {
                        String userCode = msgMap.get("3003");
                        String gpsTime;
                        String gps;
                        if (StrUtil.isNotEmpty(userCode)
                                && StrUtil.equals(userCode, "231")) {
                            // Field 3014 is used as the record time when present, otherwise TIME.
                            gpsTime = msgMap.getOrDefault("3014", msgMap.get("TIME"));
                            did = msgMap.get("did");
                            blockName = msgMap.getOrDefault("5056", null);
                            jobName = msgMap.getOrDefault("5057", null);
                            jobArea = msgMap.getOrDefault("4035", null);
                            jobType = msgMap.getOrDefault("4025", null);
                            jobEquipment = msgMap.getOrDefault("4026", null);
                            jobWidth = msgMap.getOrDefault("4027", null);
                            jobFlag = msgMap.getOrDefault("4031", null);
                            // Defaults to "1" so a message without field 2601 fails the gps "0"
                            // test below.
                            gps = msgMap.getOrDefault("2601", "1");
                            // Forwarding happens for every message that passes the 3003 test,
                            // keyed by did, whether or not it carries job fields.
                            sendMsg("US_GENERAL_NJ_VEHICLEINFO", did, message);
                            ZCBYFarmWorkInfo farmWorkInfo = new ZCBYFarmWorkInfo();
                            farmWorkInfo.setDid(did);
                            farmWorkInfo.setJobName(jobName);
                            farmWorkInfo.setBlockName(blockName);
                            farmWorkInfo.setJobEquipment(jobEquipment);
                            farmWorkInfo.setJobType(jobType);
                            farmWorkInfo.setJobWidth(jobWidth);
                            farmWorkInfo.setGpsTime(gpsTime);
                            // keep only the latest record per device, block and job
                            if (StrUtil.isNotEmpty(jobName) && StrUtil.isNotEmpty(blockName)) {
                                String didAndJobAndBlock = did + "_" + blockName + "_" + jobName;
                                // A stored record is replaced only when both times are non-empty
                                // and the new one is strictly later. Equal times or an empty time
                                // keep the record already stored.
                                if (farmworkMap.containsKey(didAndJobAndBlock)) {
                                    ZCBYFarmWorkInfo oldWorkInfo = farmworkMap.get(didAndJobAndBlock);
                                    if (StrUtil.isNotEmpty(gpsTime) &&
                                            StrUtil.isNotEmpty(oldWorkInfo.getGpsTime()) &&
                                            DateUtil.parse(gpsTime).isAfter(DateUtil.parse(oldWorkInfo.getGpsTime()))) {
                                        farmworkMap.put(didAndJobAndBlock, farmWorkInfo);
                                    }
                                } else {
                                    farmworkMap.put(didAndJobAndBlock, farmWorkInfo);
                                }
                            }
                            // The first eight characters of gpsTime form the day part of the Redis
                            // key and the recalc entry.
                            String day = StrUtil.sub(gpsTime, 0, 8);
                            // Only finished-work messages count: jobFlag "1", gps "0", and
                            // non-empty job name, block name and area.
                            if (StrUtil.isNotEmpty(jobFlag)
                                    && StrUtil.equals(jobFlag, "1")
                                    && StrUtil.isNotEmpty(jobName)
                                    && StrUtil.isNotEmpty(blockName)
                                    && StrUtil.isNotEmpty(jobArea)
                                    && StrUtil.equals(gps, "0")) {
                                // Only times after the start of today (local clock) update the
                                // first/last maps. Earlier times go to the recalc set below, and a
                                // time exactly at the start of today matches neither branch.
                                if (StrUtil.isNotEmpty(gpsTime) &&
                                        DateUtil.parse(gpsTime).isAfter(DateUtil.beginOfDay(DateTime.now()))) {
                                    // For example, device D, block B and job J give the key
                                    // "zcby:<day>:D:B:J" and the value "<gpsTime>_<area>".
                                    String key = "zcby:" + day + ":" + did + ":" + blockName + ":" + jobName;
                                    String value = gpsTime + "_" + jobArea;
                                    // Keeps the earliest time per key by comparing the time part
                                    // before the first "_". Reports at t1 < t2 < t3 leave firstMap
                                    // at "t1_area1".
                                    if (firstMap.containsKey(key)) {
                                        String gpsTimeAndWorkingArea = firstMap.get(key);
                                        if (StrUtil.isNotEmpty(gpsTime) &&
                                                StrUtil.isNotEmpty(gpsTimeAndWorkingArea.split("_")[0]) &&
                                                DateUtil.parse(gpsTime).isBefore(DateUtil.parse(gpsTimeAndWorkingArea.split("_")[0]))) {
                                            firstMap.put(key, value);
                                        }
                                    } else {
                                        firstMap.put(key, value);
                                    }
                                    // Mirror of the earliest check: the same reports at t1 < t2 <
                                    // t3 leave lastMap at "t3_area3".
                                    if (lastMap.containsKey(key)) {
                                        String gpsTimeAndWorkingArea = lastMap.get(key);
                                        if (StrUtil.isNotEmpty(gpsTime) &&
                                                StrUtil.isNotEmpty(gpsTimeAndWorkingArea.split("_")[0]) &&
                                                DateUtil.parse(gpsTime).isAfter(DateUtil.parse(gpsTimeAndWorkingArea.split("_")[0]))) {
                                            lastMap.put(key, value);
                                        }
                                    } else {
                                        lastMap.put(key, value);
                                    }
                                }
                                if (StrUtil.isNotEmpty(gpsTime) &&
                                        DateUtil.parse(gpsTime).isBefore(DateUtil.beginOfDay(DateTime.now()))) {
                                    // Entries look like "D_<day>_B_J". A set removes repeats
                                    // inside the partition.
                                    recalcSet.add(did + "_" + day + "_" + blockName + "_" + jobName);
                                }
                            }
                        }
                    }
                });
                if (!farmworkMap.isEmpty()) {
                    // All latest-per-key records of this partition go to the database in one call.
                    farmWorkMapper.insertFromList("zcby_farm_work", Lists.newArrayList(farmworkMap.values()));
                    farmworkMap.clear();
                }
                if (!firstMap.isEmpty()) {
                    // Field "f" is written with hSetNx and field "l" below with hSet, so the two
                    // fields of a key are updated through different calls.
                    firstMap.forEach((key, value) -> RedisUtil.hSetNx(key, "f", value));
                    firstMap.clear();
                }
                if (!lastMap.isEmpty()) {
                    lastMap.forEach((key, value) -> RedisUtil.hSet(key, "l", value));
                    lastMap.clear();
                }
                if (!recalcSet.isEmpty()) {
                    recalcSet.forEach(value -> RedisUtil.addToSet("zcby:recalc", value));
                    recalcSet.clear();
                }
            });
            // The cast only works on the RDD the direct stream produced, which is why the
            // unfiltered kafkaRDD is kept. foreachPartition is an action that has finished by now,
            // so offsets are saved only after the batch's inserts and Redis writes. A failure
            // between the two replays the batch on restart.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        jsc.start();
        // Blocks the main thread until the streaming context stops.
        jsc.awaitTermination();
    }

    /**
     * Supplies the local-run arguments; main reads only the first element, the batch interval in
     * seconds.
     */
    private static String[] testArgs() {
        String durations = "10";
        String numPartitions = "1";
        return new String[]{durations, numPartitions};
    }

    /**
     * Sends the message through the shared producer with the device id as the record key.
     */
    private static void sendMsg(String topic, String did, String msg) {
        kafkaProducerTool.send(topic, did, msg, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {

            }
        });
    }
}
