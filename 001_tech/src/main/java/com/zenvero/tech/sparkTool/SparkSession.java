/*
 * Runs a Spark Streaming job over Kafka, keeping offsets through KafkaOffsetTool rather than
 * Kafka's auto-commit. execute checks the arguments and builds a context whose batch interval
 * comes from args[0]. It then opens a direct stream at offsets chosen by args[1]. For every batch
 * it hands the RDD to the caller's callback and then records each partition's end offset. Settings
 * come from application.properties, which is loaded once into the static props that HbaseUtil and
 * MailUtil also read.
 */
package com.zenvero.tech.sparkTool;

import cn.hutool.core.util.StrUtil;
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

public class SparkSession {
    public static final Props props = new Props("application.properties");
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    /**
     * 执行spark Streaming
     *
     * @param args                 参数
     * @param argsForTestCallback  参数提示
     * @param kafkaRDDProcessCallback 数据处理
     */
    public void execute(String[] args, ArgsForTestCallback argsForTestCallback, KafkaRDDProcessCallback kafkaRDDProcessCallback) {
        SparkConf sparkConf = new SparkConf();
        // checkArgs may swap in the test arguments, so args must be read only after this call.
        args = checkArgs(args, sparkConf, argsForTestCallback);  //校验输入是否正确
        // args[1] selects the start offsets: "last" gives the latest, "first" gives the earliest,
        // and any other value gives the group's saved offsets.
        long durations = Long.parseLong(args[0]);
        String offsetFlag = args[1];

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.seconds(durations));
        JavaInputDStream<ConsumerRecord<String, String>> inputDStream = getKafkaDStream(jsc, offsetFlag);

        // The intersection cast makes the lambda Serializable, which Spark requires of functions
        // given to DStream operations.
        inputDStream.foreachRDD((VoidFunction<JavaRDD<ConsumerRecord<String, String>>> & Serializable) kafkaRDD -> {
            kafkaRDDProcessCallback.execute(kafkaRDD);
            //记录已处理的offset
            OffsetRange[] offsetRanges = ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges();
            for (OffsetRange offsetRange : offsetRanges) {
                // Offsets are written only after the callback returns, so a batch whose callback
                // throws leaves its offsets unwritten. untilOffset is exclusive: it is the next
                // offset to read.
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        try {
            jsc.start();
            // Blocks until the context stops; an interrupt is printed and execute returns.
            jsc.awaitTermination();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private JavaInputDStream<ConsumerRecord<String, String>> getKafkaDStream(JavaStreamingContext jsc, String offsetFlag) {
        //获取消费者offsets
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);
        //获取最近时刻数据
        if (StrUtil.equals("last", offsetFlag)) {
            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        }
        if (StrUtil.equals("first", offsetFlag)) {
            consumerOffsets = kafkaOffsetTool.getEarliestOffset();
        }
        // Re-keys the old TopicAndPartition entries as the TopicPartition keys that the kafka010
        // API expects.
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(consumerOffsets.size());
        consumerOffsets.forEach((k, v) -> {
            Long l = fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v);
        });
        return KafkaUtils.createDirectStream(
                jsc,
                LocationStrategies.PreferConsistent(),
                ConsumerStrategies.Assign(fromOffsets.keySet(), configKafka(), fromOffsets)
        );
    }

    private Map<String, Object> configKafka() {
        Map<String, Object> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        kafkaParams.put("auto.offset.reset", "latest");
        // Kafka commits nothing itself; progress lives only in what writeOffset records.
        kafkaParams.put("enable.auto.commit", false);
        return kafkaParams;
    }

    private String[] checkArgs(String[] args, SparkConf sparkConf, ArgsForTestCallback argsForTestCallback) {
        String[] argsForTest = argsForTestCallback.execute();
        if (args == null || args.length == 0) {
            args = argsForTest;
            // With no arguments, the job runs locally on all cores with the test arguments, capped
            // at 10 records per second per partition.
            sparkConf.setAppName("localSparkApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        } else if (args.length != (argsForTest.length - 1)) {
            System.out.println("please input args:" + argsForTest[Math.max(0, argsForTest.length - 1)]);
            System.exit(1);
        }
        return args;
    }
}
