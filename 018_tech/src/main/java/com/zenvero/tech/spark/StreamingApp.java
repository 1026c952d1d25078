/*
 * Runs a Spark Streaming job that reads Kafka messages starting from the consumer group's stored
 * offsets and parses each one with ProtocolSdk. Each record is keyed by its timestamp field, and
 * records that fail to parse, have a malformed time or are dated after today are dropped. Each
 * batch is saved through SparkMultipleTextFormat, with the batch time as the output prefix.
 * Offsets are written back only after that save, so the next start resumes from the last saved
 * batch.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.outputFormat.SparkMultipleTextFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction2;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.Time;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {

  private static final String PREFIX = "prefix";
  private static final String GPS_TIME = "3014";
  private static final String TIME = "TIME";
  /**
   * These fields are static, so every JVM that runs the lambdas builds its own instances from
   * application.properties when the class loads, instead of receiving them serialized.
   */
  private static Props props = new Props("application.properties");
  private static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr
      ("config.url"), props.getStr("cache.core"));
  private static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
      props.getStr("kafka"), props.getStr("kafka.topics"),
      props.getStr("kafka.group.id"));


  public static void main(String[] args) throws InterruptedException {
    // spark config
    SparkConf sparkConf = new SparkConf();
    // Registering classes also switches the serializer to Kryo.
    sparkConf.registerKryoClasses(
        new Class[] {String.class, String[].class, List.class, ArrayList.class,
            Map.class, HashMap.class, Tuple2.class/* classes to be serialized */});
    // With no arguments the job runs locally with test defaults; otherwise exactly two arguments
    // are required, so one or three arguments exit with status 1.
    if (args == null || args.length == 0) {
      args = argsForTest();
      sparkConf.setAppName("local test");
      sparkConf.setMaster("local[12]");
      // 控制每个分区每秒拉取数据条数
      sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "1000");
    } else if (args.length != 2) {
      StaticLog.error("参数输入异常：<outputDir> <durations>");
      System.exit(1);
    }

    String outputDir = args[0];
    // This is the batch interval in milliseconds; a non-numeric value throws NumberFormatException
    // here.
    long durations = Long.parseLong(args[1]);

    // Starting from the group offsets last written by writeOffset lets a restart pick up after the
    // last completed batch.
    Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();

    JobConf jobConf = new JobConf();

    JavaStreamingContext jsc;
    jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));

    Map<String, String> kafkaParams = new HashMap<>();
    kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
    kafkaParams.put("group.id", props.getStr("kafka.group.id"));

    // 创建Kafka流
    KafkaUtils.createDirectStream(jsc, String.class, String.class, StringDecoder.class,
        StringDecoder.class, String.class, kafkaParams, consumerOffsets,
        (Function<MessageAndMetadata<String, String>, String> & Serializable)
            MessageAndMetadata::message).foreachRDD(
        (VoidFunction2<JavaRDD<String>, Time> & Serializable) (rdd, time) -> {
          // 处理消息
          JavaRDD<String> kafkaRDD = rdd;
          JavaPairRDD<String, String> resultRDD = kafkaRDD.mapToPair(
              (PairFunction<String, String, String> & Serializable) rawLine -> {
                String line = rawLine;
                // 解析协议字符串
                Map<String, String> map = protocolSdk.parseProtocolString(line, true, false);
                // 判断解析结果以及未来时间
                if (MapUtil.isNotEmpty(map)) {
                  // If the GPS_TIME value is blank or absent, the TIME value is used as the key
                  // instead.
                  String key = StrUtil.blankToDefault(map.get(GPS_TIME), map.get(TIME));
                  try {
                    // A null or malformed key throws here and becomes the (null, null) marker that
                    // the filter removes.
                    DateTime data = DateUtil.parse(key, "yyyyMMddHHmmss");
                    // A timestamp later today is kept, while any time after today's end of day
                    // falls through to the marker.
                    if (!data.after(DateUtil.endOfDay(new Date()))) {
                      return new Tuple2<>(key, line);
                    }
                  } catch (Exception e) {
                    return new Tuple2<>(null, null);
                  }
                }
                return new Tuple2<>(null, null);
              }).filter((Function<Tuple2<String, String>, Boolean> & Serializable) tupleObject -> {
            Tuple2<String, String> tp = tupleObject;
            // This removes every record marked (null, null), leaving only records with a non-blank
            // key and line.
            return StrUtil.isNotBlank(tp._1) && StrUtil.isNotBlank(tp._2);
          });

          // 以批次时间作为输出前缀
          jobConf.set(PREFIX, String.valueOf(time.milliseconds()));
          // Because jobConf is shared across batches, the prefix must be reset just before each
          // save. If the save throws, no offsets are written and the batch is read again.
          resultRDD.saveAsHadoopFile(outputDir, String.class, String.class,
              SparkMultipleTextFormat.class, jobConf);

          // 存储offset
          for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
            // The offset ranges are read from the stream's own RDD, because only that RDD carries
            // HasOffsetRanges and the mapped RDD does not.
            kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(),
                offsetRange.untilOffset());
          }

        }
    );

    jsc.start();
    jsc.awaitTermination();
  }

  /**
   * These are the local-run defaults: the output directory and a 30000 ms batch interval.
   */
  private static String[] argsForTest() {
    String outputDir = "/spark/can";
    String durations = "30000";
    return new String[] {outputDir, durations};
  }

}
