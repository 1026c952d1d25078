/*
 * Builds a Spark Streaming job over a Kafka direct stream and hands every batch RDD to a
 * caller-supplied callback. execute validates arguments, falling back to local test values, then
 * sets the batch interval, picks starting offsets and blocks until the context ends. After each
 * callback returns, the batch's end offsets are written through KafkaOffsetTool, so a restart
 * resumes from the last completed batch. The static props are loaded from application.properties
 * when the class initializes and are shared with SparkApp.
 */
package com.zenvero.tech.sparkTool;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.setting.dialect.Props;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

public class SparkSession {

    public static final Props props = new Props("application.properties");
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topics"),
            props.getStr("kafka.group.id"));

    public void execute(String[] args, ArgsForTestCallback argsForTestCallback, KafkaRDDProcessCallback kafkaRDDProcessCallback) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        args = checkArgs(args, sparkConf, argsForTestCallback);
        //流计算上下文
        long durations = Long.parseLong(args[0]);
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));
        //kafka流
        // the offset mode ("last") would be a second argument, which checkArgs does not admit
        JavaInputDStream<String> inputDStream = getKafkaDStream(jsc, args.length > 1 ? args[1] : "");
        inputDStream.foreachRDD((VoidFunction<JavaRDD<String>> & Serializable) kafkaRDD -> {
            // Offsets are written only after the callback finishes. If it throws, the loop is
            // skipped and those records are read again after a restart.
            kafkaRDDProcessCallback.execute(kafkaRDD);
            // offset存储，至少一次
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });

        jsc.start();
        jsc.awaitTermination();
    }

    /**
     * 获取kafka流
     */
    private JavaInputDStream<String> getKafkaDStream(JavaStreamingContext jsc, String arg) {
        Map<TopicAndPartition, Long> consumerOffsets;
        // Starting from the latest offsets skips whatever arrived while the job was down. The
        // stored group offsets resume where the last finished batch ended.
        String today = new DateTime().toString(DatePattern.PURE_DATE_FORMAT);
        // 若当天为指定日期 或启动参数为last，从最新offset开始
        if (today.equals("20201118") || arg.equals("last")) {
            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        } else {
            //其余情况，走offset记录
            consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        }

        // Each message is reduced to its value; keys and metadata are dropped.
        return KafkaUtils.createDirectStream(
                jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                String.class,
                configKafka(),
                consumerOffsets,
                (Function<MessageAndMetadata<String, String>, String> & Serializable) MessageAndMetadata::message);
    }

    private Map<String, String> configKafka() {
        Map<String, String> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        return kafkaParams;
    }

    @SuppressWarnings("all")
    private String[] checkArgs(String[] args, SparkConf sparkConf, ArgsForTestCallback argsForTestCallback) {
        // With no arguments the test values are used whole, including their usage element. With
        // arguments the count must be one less than the test array's length. For example, a
        // two-element test array admits exactly one argument, and {"5000","last"} prints the usage
        // element and exits with status 1.
        String[] argsForTest = argsForTestCallback.execute();
        if (args == null || args.length == 0) {
            args = argsForTest;
            // The local master and the cap of 10 records per partition per second apply only to
            // this no-argument path. Otherwise the app name and master come from the SparkConf's
            // environment.
            sparkConf.setAppName("localSparkApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        } else {
            if (args.length != argsForTest.length - 1) {
                System.out.println("please input args:" + argsForTest[Math.max(0, argsForTest.length - 1)]);
                System.exit(1);
            }
        }
        return args;
    }
}
