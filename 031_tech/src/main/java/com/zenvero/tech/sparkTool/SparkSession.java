/*
 * Builds a Spark Streaming job over a Kafka direct stream whose starting positions come from
 * offsets kept by KafkaOffsetTool. execute validates arguments through checkArgs and creates the
 * context with the batch interval. getKafkaDStream then picks the current group, latest or
 * earliest offsets. For every batch the caller's callback processes the RDD first, and only then
 * are the batch's end offsets written back; finally the context starts and blocks until
 * termination.
 */
package com.zenvero.tech.sparkTool;

import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;

import java.util.HashMap;
import java.util.Map;

import kafka.common.TopicAndPartition;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.SparkConf;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.HasOffsetRanges;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.apache.spark.streaming.kafka010.OffsetRange;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

public class SparkSession {
    /**
     * Loaded once per JVM from application.properties and shared statically with SparkApp, which
     * reads its connection settings from the same object.
     */
    public static final Props props = new Props("application.properties");
    /**
     * Offset reads at startup and offset writes after each batch both go through this one
     * instance, configured with the topic list and group id.
     */
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    /**
     * 执行函数
     */
    public void execute(String[] args, ArgsForTestCallback argsForTestCallback, KafkaRDDProcessCallback kafkaRDDProcessCallback) {
        // 初始化并检查参数
        SparkConf sparkConf = new SparkConf();
        // This call may replace empty args with defaults and switch to local mode, or may end the
        // JVM on a wrong count, so it must run before the context is built from sparkConf.
        args = checkArgs(args, sparkConf, argsForTestCallback);
        // A non-numeric first argument throws NumberFormatException here.
        long durations = Long.parseLong(args[0]);
        String offsetFlag = args[1];
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.seconds(durations));
        // 根据kafka生成InputDStream
        JavaInputDStream<ConsumerRecord<String, String>> inputDStream = getKafkaDStream(jsc, offsetFlag);
        // 写逻辑
        inputDStream.foreachRDD(kafkaRDD -> {
            // Processing runs before offsets are saved; if the callback throws, this batch's
            // offsets are not written.
            kafkaRDDProcessCallback.execute(kafkaRDD);
            // The cast holds because foreachRDD on a Kafka direct stream delivers the RDDs that
            // stream produced, which carry offset ranges.
            OffsetRange[] offsetRanges = ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges();
            for (OffsetRange offsetRange : offsetRanges) {
                // untilOffset is exclusive, so it is the first offset a later run reads from when
                // it resumes from saved group offsets.
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        // 开启
        try {
            jsc.start();
            // Blocks the main thread until the streaming context stops.
            jsc.awaitTermination();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据kafka生成InputDStream
     */
    private JavaInputDStream<ConsumerRecord<String, String>> getKafkaDStream(JavaStreamingContext jsc, String offsetFlag) {
        // Starts from the group's saved offsets; "last" or "first" replace them, and any other
        // flag, including "curr", keeps them.
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        if (StrUtil.equals("last", offsetFlag)) {
            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        }
        if (StrUtil.equals("first", offsetFlag)) {
            consumerOffsets = kafkaOffsetTool.getEarliestOffset();
        }
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(consumerOffsets.size());
        // Converts the old-API TopicAndPartition keys into the TopicPartition keys that
        // ConsumerStrategies expects.
        consumerOffsets.forEach((k, v) -> {
            Long l = fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v);
        });
        // Assign consumes exactly the partitions present in fromOffsets, starting at the given
        // offsets, with no group rebalancing.
        return KafkaUtils.createDirectStream(
                jsc, LocationStrategies.PreferConsistent(),
                ConsumerStrategies.<String, String>Assign(fromOffsets.keySet(), configKafka(), fromOffsets)
        );
    }

    /**
     * config kafkaParams
     */
    private Map<String, Object> configKafka() {
        Map<String, Object> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // Only used for a partition whose given offset is not valid on the broker.
        kafkaParams.put("auto.offset.reset", "latest");
        // Auto commit stays off because offsets are written through kafkaOffsetTool after each
        // batch.
        kafkaParams.put("enable.auto.commit", false);
        return kafkaParams;
    }

    /**
     * 参数检查
     */
    private String[] checkArgs(String[] args, SparkConf sparkConf, ArgsForTestCallback argsForTestCallback) {
        // The callback's array holds the default arguments followed by a usage string as its last
        // element.
        String[] argsForTest = argsForTestCallback.execute();
        if (args == null || args.length == 0) {
            args = argsForTest;
            // No arguments means a local run on all cores with the default batch interval and
            // offset flag.
            sparkConf.setAppName("localSparkApp").setMaster("local[*]");
            // 本地运行时限制每个分区的消费速率
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        } else {
            // Real arguments must number one less than the default array, which here means two:
            // the interval and the offset flag.
            if (args.length != argsForTest.length - 1) {
                System.out.println("please input args:" + argsForTest[Math.max(0, argsForTest.length - 1)]);
                // Exits with status 1 after printing the usage text.
                System.exit(1);
            }
        }
        return args;
    }
}
