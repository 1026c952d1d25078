/*
 * Builds a Spark streaming job over a Kafka direct stream whose start positions come from offsets
 * kept by KafkaOffsetTool, with Kafka auto-commit turned off. execute resolves the arguments,
 * creates the streaming context, gives each batch RDD to the callback and then writes each
 * partition's end offset back. A batch's offsets are therefore saved only after the callback
 * returns. props is public so callers read their own settings from the same file.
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
 * description:  直接访问kafka获取value
 */
public class SparkSession {
    /**
     * config
     */
    public static final Props props = new Props("application.properties");
    /**
     * 工具类 for kafka offset
     */
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(
            props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topics"),
            props.getStr("kafka.group.id"));

    /**
     * 执行
     *
     * @param args                    参数
     * @param argsForTestCallback     测试时参数
     * @param kafkaRDDProcessCallback kafakDRS流处理
     */
    public void execute(String[] args, ArgsForTestCallback argsForTestCallback, KafkaRDDProcessCallback kafkaRDDProcessCallback) {
        SparkConf sparkConf = new SparkConf();
        // Empty args switch to local mode with the test arguments; otherwise the count must be one
        // less than the test array's length, so one argument "10" against the two-element default
        // passes and gives 10-second batches.
        args = checkArgs(args, sparkConf, argsForTestCallback);
        // A non-numeric first argument throws NumberFormatException here, before any streaming
        // starts.
        long durations = Long.parseLong(args[0]);
        JavaStreamingContext jsc = new JavaStreamingContext(
                sparkConf,
                Durations.seconds(durations)
        );

        JavaInputDStream<ConsumerRecord<String, String>> inputDStream = getKafkaDStream(jsc);

        // 处理完成后写回offset
        inputDStream.foreachRDD((VoidFunction<JavaRDD<ConsumerRecord<String, String>>> & Serializable) kafkaRDD -> {
            kafkaRDDProcessCallback.execute(kafkaRDD);
            // The cast holds because each RDD comes straight from the direct stream; if the
            // callback throws, this loop is skipped and no offsets are written for that batch.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                // untilOffset is exclusive, so the stored value is the next offset to read.
                kafkaOffsetTool.writeOffset(
                        offsetRange.topic(),
                        offsetRange.partition(),
                        offsetRange.untilOffset()
                );
            }
        });

        // start
        try {
            jsc.start();
            // Blocks until the context stops; an interrupt only prints the stack trace and
            // returns.
            jsc.awaitTermination();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取 spark kafka DStream
     *
     * @param jsc streaming context
     * @return kafka DStream
     */
    private JavaInputDStream<ConsumerRecord<String, String>> getKafkaDStream(JavaStreamingContext jsc) {
        // kafka offset
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        // Runs on the same map before it is copied, so any change it makes to consumerOffsets
        // reaches fromOffsets.
        kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);

        // Re-keys the old-client TopicAndPartition entries as TopicPartition objects, which the
        // kafka010 API takes.
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(consumerOffsets.size());
        consumerOffsets.forEach((k, v) -> {
            Long l = fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v);
        });

        // Assign reads exactly the partitions in fromOffsets, each from its stored offset; a
        // partition missing from that map is never read.
        return KafkaUtils.createDirectStream(
                jsc,
                LocationStrategies.PreferConsistent(),
                // 仅能订阅topic的partitions,无法动态扩展
                ConsumerStrategies.Assign(
                        fromOffsets.keySet(),
                        configKafka(),
                        fromOffsets
                )
        );
    }

    private Map<String, Object> configKafka() {
        Map<String, Object> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // 当kafka提交的offset不存在时的重置策略设置
        kafkaParams.put("auto.offset.reset", "latest");
        // Kafka commits are off because kafkaOffsetTool writes the offsets after each batch.
        kafkaParams.put("enable.auto.commit", false);
        return kafkaParams;
    }

    /**
     * 参数检查 help
     *
     * @param args                命令行参数
     * @param sparkConf           spark配置
     * @param argsForTestCallback 本地测试参数
     * @return 参数
     */
    private String[] checkArgs(String[] args, SparkConf sparkConf, ArgsForTestCallback argsForTestCallback) {
        String[] argsForTest = argsForTestCallback.execute();
        if (args == null || args.length == 0) {
            args = argsForTest;
            sparkConf.setAppName("localSparkApp").setMaster("local[*]");
            // Caps local runs at 10 records per partition per second, so a 5-second batch reads at
            // most 50 records from each partition.
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        } else if (args.length != argsForTest.length - 1) {
            // Prints the last test element as the usage hint and exits with status 1.
            System.out.println("please input args:" + argsForTest[Math.max(0, argsForTest.length - 1)]);
            System.exit(1);
        }
        return args;
    }
}
