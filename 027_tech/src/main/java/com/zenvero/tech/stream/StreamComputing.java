/*
 * Runs a Spark Streaming job that reads Kafka messages from the consumer group's stored offsets,
 * parses each into a field map and splits every batch three ways. Type "0" lines go to
 * canOutputDir keyed by data time, types "1" and "2" go to workOutputDir keyed by job end time,
 * and type "0" lines passing the history filter are written under two fixed directories. The
 * batch's end offsets are written back only after all four saves, so a failed batch is read again
 * from the last written offsets.
 */
package com.zenvero.tech.stream;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.outputFormat.HistoryDataFormat;
import com.zenvero.tech.outputFormat.NrmvHistoryDataFormat;
import com.zenvero.tech.outputFormat.SparkMultipleTextFormat;
import com.zenvero.tech.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.VoidFunction2;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.Time;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * Spark Streaming
 */
public class StreamComputing {

    /**
     * Loaded once per JVM when the class initialises; every setting below, including the Kafka and
     * ZooKeeper addresses, comes from this file.
     */
    private static final Props props = new Props("application.properties");
    /**
     * Used on the driver to supply the group's starting offsets before the stream exists and to
     * record each batch's end offsets after its outputs are saved.
     */
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
    /**
     * Reached from the partition closures through the static field rather than captured, so each
     * executor JVM builds its own instance when it loads this class.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(
            props.getStr("config.url"), props.getStr("cache.core"));


    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        String HISTORY_DIR = "/spark/farm_history/";
        String NRMV_HISTORY_DIR = "/spark/nrmv_history/";
        // With no arguments the job runs locally with built-in test paths, a 5000 ms batch and
        // reading capped at 10000 messages per partition per second; otherwise exactly three
        // arguments are required and the master comes from the launcher.
        if (args.length == 0) {
            args = argsForTest();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");

        } else if (args.length != 3) {
            System.out.println("Usage StreamComputing <durations> <canOutputDir> <workOutputDir>");
            System.exit(1);
        }
        // Batch interval in milliseconds; a non-numeric value throws before any context is
        // created.
        long durations = Long.parseLong(args[0]);
        String canOutputDir = args[1];
        String workOutputDir = args[2];

        // One JobConf is shared by every batch; its prefix value is overwritten at each batch's
        // saves.
        JobConf jobConf = new JobConf();

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf,
                Durations.milliseconds(durations));
        // Resuming from the offsets previously written for the group lets a restart continue where
        // the last completed batch stopped.
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        Map<String, String> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        JavaInputDStream<String> kafkaDStream = KafkaUtils.createDirectStream(
                jsc,
                String.class,
                String.class,
                (Class<StringDecoder>) StringDecoder.class,
                (Class<StringDecoder>) StringDecoder.class,
                String.class,
                kafkaParams,
                consumerOffsets,
                (Function<MessageAndMetadata<String, String>, String>) MessageAndMetadata::message);

        kafkaDStream.foreachRDD((VoidFunction2<JavaRDD<String>, Time>) (inputRdd, inputTime) -> {
            JavaRDD kafkaRDD = inputRdd;
            Time time = inputTime;


            // Each kept line becomes a pair with one side null: type "0" fills the key with (data
            // time, line), types "1" and "2" fill the value with (job end time, line). Persisted
            // because three derived outputs would otherwise each re-read and re-parse the Kafka
            // partition.
            JavaPairRDD<Tuple2<String, String>, Tuple2<String, String>> kafkaPairRDD = kafkaRDD.mapPartitionsToPair((PairFlatMapFunction<Iterator<String>, Tuple2<String, String>, Tuple2<String, String>>) (partition) -> {
                List<Tuple2<Tuple2<String, String>, Tuple2<String, String>>> result = new ArrayList<>();
                while (partition.hasNext()) {
                    String line;
                    // Blank messages and lines that parse to an empty map are logged and skipped.
                    if (StrUtil.isBlank(line = partition.next())) {
                        StaticLog.warn("kafka message is null : {}", line);
                        continue;
                    }
                    Map<String, String> map;
                    if (MapUtil.isEmpty(map = protocolSdk.parseProtocolString(line))) {
                        StaticLog.warn("parse result is null : {}", line);
                        continue;
                    }
                    // A missing type becomes "-1", which no case matches, so the record is
                    // dropped; records lacking a did are dropped for every type.
                    String type = map.getOrDefault(Constants.TYPE, "-1");
                    String did;
                    if (StrUtil.isBlank(did = getField(map, Constants.DID, line))) {
                        continue;
                    }

                    switch (type) {
                        // 1 -- MU 2 -- MUC
                        case Constants.MU:
                        case Constants.MUC:
                            String jobEndTime = getField(map, Constants.JOB_END_TIME, line);
                            if (jobEndTime == null) {
                                continue;
                            }
                            result.add(new Tuple2<>(null, new Tuple2<>(jobEndTime, line)));
                            break;

                        // 0 -- 定参
                        case Constants.CAN:
                            // GPS time is preferred over the gateway TIME field; a record with
                            // neither is skipped.
                            String dataTime = getDataTime(map);
                            if (StrUtil.isBlank(dataTime)) {
                                continue;
                            }
                            result.add(new Tuple2<>(new Tuple2<>(dataTime, line), null));
                            break;
                        default:
                    }
                }
                return result.iterator();
            }).persist(StorageLevel.MEMORY_AND_DISK());

            // keys() holds null for every work record and values() null for every can record;
            // transform drops those nulls, leaving plain (time, line) pairs.
            JavaPairRDD<String, String> canRDD = transform(kafkaPairRDD.keys());
            JavaPairRDD<String, String> workRDD = transform(kafkaPairRDD.values());
            // Persisted because the same history pairs are written by two output formats.
            JavaPairRDD<String, String> history = historyRdd(kafkaPairRDD.keys()).persist(StorageLevel.MEMORY_AND_DISK());
            kafkaPairRDD.unpersist();

            // The batch time in milliseconds reaches the output formats through the job
            // configuration.
            jobConf.set(Constants.PREFIX, String.valueOf(time.milliseconds()));
            history.saveAsHadoopFile(HISTORY_DIR, String.class, String.class, HistoryDataFormat.class, jobConf);
            history.saveAsHadoopFile(NRMV_HISTORY_DIR, String.class, String.class, NrmvHistoryDataFormat.class, jobConf);

            history.unpersist();

            canRDD.saveAsHadoopFile(canOutputDir, String.class, String.class, SparkMultipleTextFormat.class, jobConf);
            workRDD.saveAsHadoopFile(workOutputDir, String.class, String.class, SparkMultipleTextFormat.class, jobConf);

            // The cast holds because kafkaRDD is the direct stream's RDD before any
            // transformation; each partition's untilOffset is stored as the next start.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });

        jsc.start();

        jsc.awaitTermination();


    }

    /**
     * 过滤历史数据
     */
    private static JavaPairRDD<String, String> historyRdd(JavaRDD<Tuple2<String, String>> rdd) {
        // Re-parses each can line and keeps it only when params3 is HISTORY or REALTIME and the
        // first eight characters of the GPS time sort lexically before those of the gateway TIME.
        // The key is the first eight characters of the data time followed by the did, so data time
        // 12345678xx with did abc gives 12345678abc.
        return rdd.mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>) partition -> {
            List<Tuple2<String, String>> list = new ArrayList<>();
            while (partition.hasNext()) {
                Tuple2<String, String> tuple2 = partition.next();
                if (null == tuple2)
                    continue;
                String time = tuple2._1();
                String line = tuple2._2();
                Map<String, String> map = protocolSdk.parseProtocolString(line);
                if (map.containsKey(Constants.DATE_TYPE)) {
                    String dataType = map.get(Constants.DATE_TYPE);
                    if (!Constants.HISTORY.equals(dataType) && !Constants.REALTIME.equals(dataType))
                        continue;
                    String gpsTime = map.get(Constants.GPS_TIME);
                    String gateWayTime = map.get(Constants.TIME);
                    String did = map.get(Constants.DID);
                    if (StrUtil.isNotBlank(gpsTime) && StrUtil.isNotBlank(gateWayTime) && StrUtil.isNotBlank(did))
                        if (gpsTime.substring(0, 8).compareTo(gateWayTime.substring(0, 8)) < 0)
                            list.add(new Tuple2<>(time.substring(0, 8) + did, line));
                }
            }
            return list.iterator();
        });
    }

    private static JavaPairRDD<String, String> transform(JavaRDD<Tuple2<String, String>> rdd) {
        // Copies the non-null pairs of each partition unchanged, so the time becomes the output
        // key and the line the value.
        return rdd.mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>) partition -> {
            List<Tuple2<String, String>> list = new ArrayList<>();
            while (partition.hasNext()) {
                Tuple2<String, String> line = partition.next();
                if (null == line)
                    continue;
                list.add(line);
            }
            return list.iterator();
        });
    }

    /**
     * Returns the value whenever the key is present, even if it is blank; only an absent key is
     * logged.
     */
    private static String getField(Map<String, String> map, String type, String line) {
        if (map.containsKey(type))
            return map.get(type);
        StaticLog.warn("lack {} : {}", type, line);
        return null;
    }

    /**
     * Returns null when neither field is present.
     */
    private static String getDataTime(Map<String, String> map) {
        if (map.containsKey(Constants.GPS_TIME))
            return map.get(Constants.GPS_TIME);
        return map.getOrDefault(Constants.TIME, null);
    }

    /**
     * Local test arguments used only by the no-argument branch of main.
     */
    private static String[] argsForTest() {
        String durations = "5000";
        String canOutputDir = "/Users/devuser/MyDocuments/hdfs/spark/farm_can";
        String workOutputDir = "/Users/devuser/MyDocuments/hdfs/spark/farm_work";
        return new String[]{durations, canOutputDir, workOutputDir};
    }
}
