/*
 * Runs a Spark Streaming job over a direct Kafka stream, with offsets stored outside Kafka. It
 * first settles the arguments, falling back to local mode and test defaults when none are given.
 * It then starts each partition at the offsets KafkaOffsetTool reports for the group. For every
 * batch the caller's callback runs first. Only after it returns are the batch's end offsets
 * written back through the tool, so a callback that throws leaves that batch's offsets unwritten.
 */
package com.zenvero.tech.sparkTool;

import cn.hutool.setting.dialect.Props;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kafka.common.TopicAndPartition;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.HasOffsetRanges;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.apache.spark.streaming.kafka010.OffsetRange;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

/**
 * 〈spark〉
 * 〈spark工具类〉
 *
 */
public class SparkSession {

    public static final Props props = new Props("application.properties");
    /**
     * Built once per JVM from the zookeeper, kafka, kafka.topics and kafka.group.id properties. It
     * both supplies the start offsets and records progress.
     */
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    /**
     * Description: 〈执行〉
     *
     * @param args                 args
     * @param argsForTestCallback  argsForTestCallback
     * @param kafkaRDDProcessCallback kafkaRDDProcessCallback
     */
    public void execute(String[] args, ArgsForTestCallback argsForTestCallback, KafkaRDDProcessCallback kafkaRDDProcessCallback) {

        // spark参数配置
        SparkConf sparkConf = new SparkConf();

        // May replace `args` with the test defaults and set the master and app name on
        // `sparkConf`, so it must run before the context is created.
        args = checkArgs(args, sparkConf, argsForTestCallback);
        /**
         * 采样间隔
         */
        long durations = Long.parseLong(args[0]);
        // 创建sparkContext
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.seconds(durations));

        // 读取Kafka中的数据
        JavaInputDStream<ConsumerRecord<String, String>> inputDStream = getKafkaDStream(jsc);
        // 数据流解析处理
        inputDStream.foreachRDD((VoidFunction<JavaRDD<ConsumerRecord<String, String>>> & Serializable) given0 -> {
            JavaRDD<ConsumerRecord<String, String>> kafkaRDD = given0;
            kafkaRDDProcessCallback.execute(kafkaRDD);
            // The cast works because `kafkaRDD` is the RDD the direct stream produced, not a
            // derived one. `untilOffset` is exclusive, so the next run starts just after the last
            // record of this batch.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        try {
            jsc.start();
            // Blocks until the context stops. An interrupt is only printed, and the method then
            // returns.
            jsc.awaitTermination();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private JavaInputDStream<ConsumerRecord<String, String>> getKafkaDStream(JavaStreamingContext jsc) {
        // The stored offsets are converted to the newer TopicPartition type. Assign then consumes
        // exactly these partitions, so a partition the tool does not report is not read.
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(consumerOffsets.size());
        consumerOffsets.forEach((k, v) -> {
            Long l = fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v);
        });
        // kafka的config
        Map<String, Object> kafkaParams = configKafka();
        // 调用createDirectStream 读取kafka数据的方法
        return KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(), ConsumerStrategies.Assign(fromOffsets.keySet(), kafkaParams, fromOffsets));
    }

    private Map<String, Object> configKafka() {
        Map<String, Object> kafkaParams = new HashMap<>();
        // 地址
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        // key的序列化
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        // value的序列化
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        // 组
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // 从最新的开始消费
        kafkaParams.put("auto.offset.reset", "latest");
        // Kafka's own commits are off; progress is recorded only through KafkaOffsetTool after
        // each batch.
        kafkaParams.put("enable.auto.commit", false);
        return kafkaParams;
    }

    private String[] checkArgs(String[] args, SparkConf sparkConf, ArgsForTestCallback argsForTestCallback) {
        String[] argsForTest = argsForTestCallback.execute();
        // With no arguments the job runs locally on all cores with the callback's defaults,
        // reading at most 10 records per second per partition.
        if (args == null || args.length == 0) {
            // 本地测试
            args = argsForTest;
            sparkConf.setAppName("localSparkApp").setMaster("local[*]");
            //每秒从每个分区里面拉取多少条数据
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
            return args;
        }
        // Real runs must pass one argument fewer than the default array, which drops the usage
        // text. With the two-element defaults exactly one argument, the batch seconds, is
        // accepted. Otherwise the last default is printed and the JVM exits with status 1.
        if (args.length != argsForTest.length - 1) {
            System.out.println("please input args:" + argsForTest[Math.max(0, argsForTest.length - 1)]);
            System.exit(1);
        }
        return args;
    }
}
