/*
 * Reads device messages from Kafka in Spark Streaming batches and counts, per device, the GPS
 * timestamps that fall inside each pending area-calculation task stored in Redis. Each record's
 * message is split into its device id and GPS time, and times are grouped per device with
 * reduceByKey. Each partition then loads the device set and each device's task hash. A task whose
 * count is still short is incremented in Redis; otherwise its details are posted as JSON to the
 * calculation service. Group offsets are read from ZooKeeper before the stream starts and written
 * back after each batch.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.util.RedisUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kafka.common.TopicAndPartition;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class StreamingApp {

  private static final Logger LOGGER = LoggerFactory.getLogger(StreamingApp.class);
  /**
   * Loaded once per JVM when the class initialises; RedisUtil reads its Redis nodes from this same
   * instance.
   */
  public static Props props = new Props("application.properties");
  /**
   * Shared by the driver for both the startup offset read and the per-batch offset writes, so its
   * topics and group must match the stream's Kafka parameters.
   */
  public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
      props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
  /**
   * Static, so each executor JVM builds its own cluster client on class load instead of shipping
   * one inside the partition closure.
   */
  private static final StringRedisTemplateExt cluster = new RedisSDK()
      .cluster(props.getStr("redis.cluster.nodes"));


  public static void main(String[] args) {
    SparkConf sparkConf = new SparkConf();
    if (args == null || args.length == 0) {
      // With no arguments it runs locally, and testArgs supplies "10000", which becomes a
      // 10000-second batch interval.
      args = testArgs();
      sparkConf.setAppName("StreamingApp")
          .setMaster("local[1]");
      sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");
    } else if (args.length != 1) {
      StaticLog.error("请输入正确参数：<durations>");
      System.exit(1);
    }
    //spark batch duration
    Duration seconds = Durations.seconds(Long.parseLong(args[0]));
    //kafka参数
    Map<String, String> kafkaParams = new HashMap<>();
    kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
    kafkaParams.put("group.id", props.getStr("kafka.group.id"));
    //从zookeeper里获取group offset
    Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
    kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);
    // Duration comes from args[0] in seconds, so "30" gives 30-second batches.
    JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, seconds);
    // The stored offsets seed the direct stream, so reading resumes where the last written batch
    // ended.
    KafkaUtils.createDirectStream(
        jsc,
        String.class,
        String.class,
        StringDecoder.class,
        StringDecoder.class,
        Tuple2.class,
        kafkaParams,
        offset,
        (message) -> new Tuple2(message.topic(), message.message())
    ).foreachRDD((kafkaRDD) -> {
      // A message must split on "$" into exactly 5 fields; the device id is the third field, and
      // anything else yields null and is filtered out.
      kafkaRDD.mapToPair(tup -> {
        Tuple2<String, Object> objectTuple2 = (Tuple2<String, Object>) tup;
        String line = objectTuple2._2.toString();
        String[] arr = null;
        List<String> split = StrUtil.split(line, "$");
        if (CollUtil.size(split) != 5) {
          return null;
        }
        String did = split.get(2);
        int flag = StrUtil.contains(line, "3014:") ? 1 : 0;
        // only lines carrying a "3014:" gps time are kept
        if (flag == 1) {
          // Keeps the 14 characters (yyyyMMddHHmmss) that follow the first "3014:" marker, so at
          // least 14 must follow it.
          String gpsTime = line.split("3014:")[1].substring(0, 14);
          arr = new String[]{gpsTime};
          return new Tuple2<>(did, arr);
        }
        return null;
      })
          .filter(Objects::nonNull)
          .reduceByKey((x, y) -> ArrayUtil.addAll(x, y))
          .foreachPartition((partObj) -> {
            Iterator<Tuple2<String, String[]>> tuple2Iterator = partObj;
            // The did set is read once per partition. If it is empty or missing, the partition is
            // skipped.
            Set<String> didSet = cluster.opsForSet().members("jimuyi:dids");
            if (CollUtil.isEmpty(didSet)) {
              return;
            }
            LOGGER.info("计亩易设备数量:{}", didSet.size());
            //计亩易did集合，每个did下的可计亩面积数量
            Map<String, Map<Object, Object>> map = RedisUtil.getDidWorkCount("jimuyi:dids");
            if (MapUtil.isEmpty(map)) {
              return;
            }
            //每个分区每个did上传的所有gpst(要计算的gpst)
            tuple2Iterator.forEachRemaining((Consumer<Tuple2<String, String[]>>) tup -> {
              String did = tup._1;
              //过滤，只计算did为计亩易did时运行计亩程序，否则不计算
              if (!CollUtil.contains(didSet, did)) {
                return;
              }
              String[] gpsTimeList = (String[]) tup._2;
              //did上传的可计亩任务时间
              Map<Object, Object> time2CountMap = map.get(did);
              //可计亩面积运算
              time2CountMap.forEach((k, v) -> {
                // A task field must have at least six "_" parts: start, end, required points,
                // width, job type, machine type.
                List<String> split = StrUtil.split(k.toString(), "_");
                String startTimeStr = split.get(0);
                String endTimeStr = split.get(1);
                //需要的点数
                int calcCount = Integer.parseInt(split.get(2));
                //当前已累计的点数
                int currentCount = Integer.parseInt(v.toString());
                Integer plusCount = calcCount(gpsTimeList, startTimeStr, endTimeStr);
                // Example: required 100, stored 90, this batch adds 5, so 95 < 100 and 5 is added
                // to the hash; if it adds 12, 102 reaches the target and the request is sent
                // instead.
                if (currentCount + plusCount < calcCount) {
                  //累加点数
                  RedisUtil.reSetWorkCount(
                      "jimuyi:" + did,
                      k.toString(),
                      plusCount
                  );
                } else {
                  //任务已完成
                  Map<String, Object> requestMap = new HashMap<>(7);
                  String width = split.get(3);
                  String jobType = split.get(4);
                  String machineType = split.get(5);
                  requestMap.put("did", did);
                  requestMap.put("startTime", startTimeStr);
                  requestMap.put("endTime", endTimeStr);
                  requestMap.put("width", Double.parseDouble(width));
                  requestMap.put("jobType", jobType);
                  requestMap.put("machineType", machineType);
                  requestMap.put("points", calcCount);
                  String requestJson = JSONObject.toJSONString(requestMap);
                  LOGGER.info("计亩接口请求参数: {}", requestJson);
                  // A blank response is only logged; the Redis count is left unchanged either way.
                  String response = HttpUtil.post("calcarea.example:61000/calcArea/calc", requestJson);
                  LOGGER.info("计亩接口响应参数: {}", response);
                  if (StrUtil.isBlank(response)) {
                    LOGGER.error("计亩接口错误，响应为空!");
                  }
                }
              });
            });
          });
      // Written after all partitions have finished, so a batch that fails is read again on restart.
      for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
        // untilOffset is the position after the last record read, so a restart continues at the
        // next unread record.
        kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
      }
    });
    jsc.start();
    try {
      jsc.awaitTermination();
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Only the first element is read by main as the batch seconds.
   */
  private static String[] testArgs() {
    String durations = "10000";
    String numPartitions = "1";
    return new String[]{durations, numPartitions};
  }

  /**
   * 计算时间的数量(大于startTimeStr 小于endTimeStr)
   */
  private static Integer calcCount(String[] gpsTimeList, String startTimeStr, String endTimeStr) {
    // Both bounds are exclusive: a GPS time equal to the start or end is not counted. Example:
    // with times at start, start+1s and end, the result is 1.
    DateTime startTime = DateUtil.parse(startTimeStr);
    DateTime endTime = DateUtil.parse(endTimeStr);
    int count = 0;
    for (String gpsTimeStr : gpsTimeList) {
      DateTime gpsTime = DateUtil.parse(gpsTimeStr);
      if (gpsTime.isAfter(startTime) && gpsTime.isBefore(endTime)) {
        count++;
      }
    }
    return count;
  }
}
