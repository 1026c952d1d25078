/*
 * Consumes Kafka records in a Spark Streaming job, starting from the consumer group's stored
 * offsets, and parses each record with protocolSdk into a field map. Each batch keys the records
 * by an eight-character day prefix plus "_" plus did. It writes the CAN lines and the MU/MUC lines
 * to two directories with MessageOutputFormat. It also writes distinct day/device pairs, for
 * records whose GPS day sorts before their gateway day, with HistoryOutputFormat. Only after all
 * three writes does it store the batch's offsets through kafkaOffsetTool and set a Redis key for
 * the previous day.
 */
package com.zenvero.tech;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.outputFormat.HistoryOutputFormat;
import com.zenvero.tech.outputFormat.MessageOutputFormat;
import com.zenvero.tech.partitioner.MyPartitioner;
import com.zenvero.tech.util.Constants;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kafka.common.TopicAndPartition;

import org.apache.hadoop.mapred.JobConf;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction2;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.Time;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.HasOffsetRanges;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.apache.spark.streaming.kafka010.OffsetRange;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * @Describe: Spark Streaming
 */
public class SparkApp {
    /**
     * Loaded from application.properties on the classpath; RedisUtil also reads it as
     * SparkApp.props.
     */
    public static final Props props = new Props("application.properties");
    /**
     * Static, so Spark closures do not serialize it; each JVM that loads SparkApp, including
     * executors running the lambdas below, builds its own instance from the properties.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));
    /**
     * Supplies the starting offsets before the stream is created and stores each batch's end
     * offsets after its outputs are written.
     */
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf();
        // With no arguments the job runs locally with 5-minute batches, 100 partitions, all local
        // cores and at most 1000 records per second per Kafka partition.
        if (args.length == 0) {
            args = argsForTest();
            sparkConf.setAppName("localSparkApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "1000");
        } else if (args.length != 2) {
            System.out.println("please input args: <durations:min> <numPartition>");
            System.exit(1);
        }
        // registerKryoClasses also selects Kryo as Spark's serializer.
        sparkConf.registerKryoClasses(new Class[]{MyPartitioner.class,
                HistoryOutputFormat.class, MessageOutputFormat.class});

        // Batch length in minutes, e.g. "5" gives 5-minute batches; a non-numeric argument throws
        // NumberFormatException here.
        long durations = Long.parseLong(args[0]);
        int numPartition = Integer.parseInt(args[1]);
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.minutes(durations));

        //kafka config
        Map<String, Object> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // Auto-commit is off because offsets are written by hand only after the batch's three
        // outputs succeed.
        kafkaParams.put("auto.offset.reset", "latest");
        kafkaParams.put("enable.auto.commit", false);

        // One driver-side JobConf is shared by every batch; its "prefix" is overwritten at the
        // start of each batch before any save.
        JobConf jobConf = new JobConf();
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        // Converts the old-API TopicAndPartition keys into the TopicPartition keys that
        // ConsumerStrategies.Assign expects.
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(consumerOffsets.size());
        consumerOffsets.forEach((k, v) -> {
            Long l = fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v);
        });

        // Only partitions present in the stored group offsets are assigned, each starting at its
        // stored offset.
        JavaInputDStream<ConsumerRecord<String, String>> inputDStream = KafkaUtils.createDirectStream(jsc,
                LocationStrategies.PreferConsistent(),
                ConsumerStrategies.Assign(fromOffsets.keySet(), kafkaParams, fromOffsets));

        inputDStream.foreachRDD((VoidFunction2 & Serializable) (rdd, batchTime) -> {
            JavaRDD kafkaRDD = (JavaRDD) rdd;
            Time processTime = (Time) batchTime;
            // The batch time in milliseconds becomes the "prefix" that the output formats receive
            // through jobConf.
            jobConf.set("prefix", String.valueOf(processTime.milliseconds()));
            // Every record becomes (key, (canLine, workLine)) with at most one side set; unusable
            // records become (null, (null, null)) and are dropped by the blank filters below.
            JavaPairRDD<String, Tuple2<String, String>> mapRDD = kafkaRDD.mapToPair((PairFunction & Serializable) record -> {
                ConsumerRecord consumerRecord = (ConsumerRecord) record;
                String line = (String) consumerRecord.value();
                Map<String, String> map = protocolSdk.parseProtocolString(line);
                if (MapUtil.isEmpty(map) || !map.containsKey("did")) {
                    return new Tuple2<>(null, new Tuple2<>(null, null));
                } else {
                    // A missing type defaults to "-1", which matches no case and so falls through
                    // to the null tuple.
                    String type = map.getOrDefault(Constants.TYPE, "-1");
                    String did = map.get(Constants.DID);
                    switch (type) {
                        case Constants.CAN: {
                            // GPS_TIME is preferred and TIME is the fallback; the key keeps its
                            // first eight characters, e.g. "12345678901234" with did "d1" gives
                            // "12345678_d1".
                            String dataTime = StrUtil.isNotBlank(map.get(Constants.GPS_TIME)) ? map.get(Constants.GPS_TIME) : map.get(Constants.TIME);
                            if (StrUtil.isNotBlank(dataTime)) {
                                return new Tuple2<>(dataTime.substring(0, 8) + "_" + did, new Tuple2<>(line, null));
                            }
                            break;
                        }
                        case Constants.MU:
                        case Constants.MUC: {
                            // MU and MUC records are keyed by the first eight characters of
                            // JOB_END_TIME instead, with the line on the second side.
                            String jobEndTime = map.get(Constants.JOB_END_TIME);
                            if (StrUtil.isNotBlank(jobEndTime)) {
                                return new Tuple2<>(jobEndTime.substring(0, 8) + "_" + did, new Tuple2<>(null, line));
                            }
                            break;
                        }
                    }
                    return new Tuple2<>(null, new Tuple2<>(null, null));
                }
            }).persist(StorageLevel.MEMORY_AND_DISK_2());

            // Keeps the CAN side and writes it under NRMV_CAN_DIR; the blank filter drops MU/MUC
            // and unusable records.
            mapRDD.mapToPair((PairFunction & Serializable) value -> {
                Tuple2 tp = (Tuple2) value;
                return new Tuple2(tp._1, ((Tuple2) tp._2)._1);
            }).filter((Function & Serializable) value -> {
                Tuple2 tp = (Tuple2) value;
                return StrUtil.isNotBlank((CharSequence) tp._2);
            }).saveAsHadoopFile(Constants.NRMV_CAN_DIR, String.class, String.class, MessageOutputFormat.class, jobConf);

            // Same as above for the MU/MUC side, written under NRMV_WORK_DIR.
            mapRDD.mapToPair((PairFunction & Serializable) value -> {
                Tuple2 tp = (Tuple2) value;
                return new Tuple2(tp._1, ((Tuple2) tp._2)._2);
            }).filter((Function & Serializable) value -> {
                Tuple2 tp = (Tuple2) value;
                return StrUtil.isNotBlank((CharSequence) tp._2);
            }).saveAsHadoopFile(Constants.NRMV_WORK_DIR, String.class, String.class, MessageOutputFormat.class, jobConf);

            mapRDD.mapToPair((PairFunction & Serializable) value -> {
                Tuple2 tp = (Tuple2) value;
                String time = (String) tp._1();
                String line = (String) ((Tuple2) tp._2())._1;
                // MU/MUC and unusable records have no CAN line, so they map to a null key and the
                // filter drops them.
                if (StrUtil.isBlank(time) || StrUtil.isBlank(line)) {
                    return new Tuple2(null, null);
                }
                Map<String, String> map = protocolSdk.parseProtocolString(line);
                String dataType = map.get(Constants.DATE_TYPE);
                // Only HISTORY or REALTIME records with non-blank GPS time, gateway time and did
                // can qualify.
                if (Constants.HISTORY.equals(dataType) || Constants.REALTIME.equals(dataType)) {
                    String gpsTime = map.get(Constants.GPS_TIME);
                    String gateWayTime = map.get(Constants.TIME);
                    String did = map.get(Constants.DID);
                    if (StrUtil.isNotBlank(gpsTime) && StrUtil.isNotBlank(gateWayTime) && StrUtil.isNotBlank(did)) {
                        // Equal-length digit strings compare in numeric order, so this holds when
                        // the GPS day is earlier than the gateway day.
                        if (gpsTime.substring(0, 8).compareTo(gateWayTime.substring(0, 8)) < 0) {
                            // Because gpsTime was non-blank, the key's prefix equals the GPS day,
                            // e.g. key "12345678_d1" gives ("12345678", "d1_12345678").
                            return new Tuple2(time.substring(0, 8), did + "_" + time.substring(0, 8));
                        }
                    }
                }
                return new Tuple2(null, null);
            }).filter((Function & Serializable) value -> {
                Tuple2 tp = (Tuple2) value;
                return StrUtil.isNotBlank((CharSequence) tp._1);
            }).distinct(numPartition).saveAsHadoopFile(Constants.NRMV_HISTORY_DIR, String.class, String.class, HistoryOutputFormat.class, jobConf);

            // Released only after all three saves have used it.
            mapRDD.unpersist();

            // Runs after the saves, so a batch that throws during a save does not advance the
            // stored offsets; untilOffset is the next offset to read.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }

            RedisUtil.saveHdfsKey(processTime);
        });

        // Blocks until the context stops; an interruption is only printed, and main then returns.
        try {
            jsc.start();
            jsc.awaitTermination();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults for the local run: 5-minute batches and 100 partitions for distinct.
     */
    private static String[] argsForTest() {
        String durations = "5"; // 5 minutes
        String numPartition = "100";
        return new String[]{durations, numPartition};
    }
}
