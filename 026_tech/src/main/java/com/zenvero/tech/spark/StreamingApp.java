/*
 * Consumes Kafka messages in micro-batches and pulls a device id and a 14-character timestamp out
 * of each matching record. It then counts, per device, how many timestamps fall inside each work
 * window stored in Redis. Only devices in a Redis set are counted, and each device's windows are
 * fields of a hash under the JIMUYI prefix. A window whose stored count plus the new points stays
 * below its threshold is incremented; otherwise a JSON request goes to the configured calculation
 * URL. After each batch the consumed offsets are written back through the offset tool.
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
import com.zenvero.tech.Constant;
import com.zenvero.tech.util.RedisUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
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
	 * Also read by RedisUtil to build its own cluster client, so both use the same
	 * redis.cluster.nodes setting.
	 */
	public static Props props = new Props("application.properties");

	public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
			props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
	/**
	 * Static, so the foreachPartition closure refers to it instead of capturing it, and each JVM
	 * builds its client when this class loads.
	 */
	private static final StringRedisTemplateExt cluster = new RedisSDK().cluster(props.getStr("redis.cluster.nodes"));

	public static void main(String[] args) throws InterruptedException {

		SparkConf sparkConf = new SparkConf();
		// With no arguments the job runs locally on one core, with a 10-second batch from testArgs
		// and at most 10000 records per partition per second; any argument count other than one
		// exits with status 1.
		if (args == null || args.length == 0) {
			args = testArgs();
			sparkConf.setAppName("StreamingApp").setMaster("local[1]");
			sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");
		} else if (args.length != 1) {
			StaticLog.error("请输入正确参数：<durations>");
			System.exit(1);
		}

		Duration durations = Durations.seconds(Long.parseLong(args[0]));

		Map<String, String> kafkaParams = new HashMap<>();
		kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
		kafkaParams.put("group.id", props.getStr("kafka.group.id"));

		// 得到上一次的offset
		Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
		kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);

		JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);

		// The handler keeps only the topic and message text, and the stream starts from the stored
		// group offsets.
		JavaInputDStream<Tuple2<String, String>> kafkaStreaming = KafkaUtils
				.createDirectStream(jsc, String.class, String.class, StringDecoder.class, StringDecoder.class,
						(Class<Tuple2<String, String>>) new Tuple2<String, String>("", "").getClass(), kafkaParams,
						offset, (Function<MessageAndMetadata<String, String>, Tuple2<String, String>>) mmd -> new Tuple2<>(
								mmd.topic(), mmd.message()));

		kafkaStreaming.foreachRDD((VoidFunction<JavaRDD<Tuple2<String, String>>>) kafkaRDD -> {
			// 获取rdd 中处理好的数据(业务处理)
			kafkaRDD.mapToPair((PairFunction<Tuple2<String, String>, String, String[]>) line -> {
				String record = line._2.toString();
				// A record is used only if it yields exactly five '$'-separated tokens
				// (StringUtils.split drops empty ones) and contains the N3014 marker; the third
				// token is the device id.
				String[] split = StringUtils.split(record, "$");
				if (CollUtil.size(split) == 5 && StrUtil.contains(record, Constant.N3014)) {
					String did = split[2];
					String[] parts = record.split(Constant.N3014);
					if (parts.length < 2 || parts[1].length() < 14) {
						return null;
					}
					// The timestamp is the first 14 characters after the first marker, so text
					// '20210414083000,...' after the marker gives '20210414083000'; shorter text
					// yields null, and nulls are filtered out before the per-device merge.
					String timeStr = parts[1].substring(0, 14);
					return new Tuple2<>(did, new String[]{timeStr});

				} else {
					return null;
				}

			}).filter(Objects::nonNull).reduceByKey((Function2<String[], String[], String[]>) ArrayUtil::addAll)// did相同的数据合并数组
					.foreachPartition((VoidFunction<Iterator<Tuple2<String, String[]>>>) tup2Iterator -> {
				// Each partition reloads the device set and every device's window hash on each
				// batch, so it sees the increments written by earlier batches.
				Set<String> didSet = cluster.opsForSet().members(Constant.JIMUYI_DID_SET_KEY);
				Map<String, Map<Object, Object>> didWorkCountMap = RedisUtil.getDidWorkCount(Constant.JIMUYI_DID_SET_KEY);
				// If either lookup is empty, the partition's tuples are never read and nothing is
				// counted or posted for them.
				if (CollUtil.isNotEmpty(didSet) && MapUtil.isNotEmpty(didWorkCountMap)) {
					LOGGER.info("计亩易设备数量:{}", didSet.size());
					tup2Iterator.forEachRemaining(tup2 -> {
					// did是否计亩易设备
					String did = tup2._1;

					if (CollUtil.contains(didSet, did)) {
						String[] gpsTimes = tup2._2;
						final Map<Object, Object> workCountMap = didWorkCountMap.get(did);
						workCountMap.forEach((k, v) -> {
							// k= 20210401000000_20210420173000_1234_1355.63_1_2
							final String[] workCount = StringUtils.split(k.toString(), "_");
							final String startTimeStr = workCount[0];
							final String endTimeStr = workCount[1];
							int calcCount = Integer.parseInt(workCount[2]);
							int currentCount = Integer.parseInt(v.toString());
							Integer plusCount = calcCount(gpsTimes, startTimeStr, endTimeStr);
							// Example: threshold 1234, stored 1000 and 200 new points give 1200,
							// so the field grows by 200; 300 new points give 1300, which reaches
							// the threshold, so the request is posted and the stored count is left
							// as is.
							if (currentCount + plusCount < calcCount) {
								RedisUtil.increWorkCount(Constant.JIMUYI + did, k.toString(), plusCount);

							} else {
								// 达到计件阈值，调用计件接口
								final Map<String, Object> requestMap = new HashMap<>(7);
								String width = workCount[3];
								String jobType = workCount[4];
								String machineType = workCount[5];
								requestMap.put("did", did);
								requestMap.put("startTime", startTimeStr);
								requestMap.put("endTime", endTimeStr);
								requestMap.put("width", Double.parseDouble(width));
								requestMap.put("jobType", jobType);
								requestMap.put("machineType", machineType);
								requestMap.put("points", calcCount);
								requestMap.put("requestType", 3);
								String requestJson = JSONObject.toJSONString(requestMap);
								LOGGER.info("计亩接口请求参数: {}, 总点位数量:{}", requestJson, currentCount + plusCount);
								// A blank response is only logged; nothing in Redis records the
								// failure.
								String response = HttpUtil.post(props.getStr("calc.url"), requestJson);
								LOGGER.info("计亩接口响应参数: {}", response);
								if (StrUtil.isBlank(response)) {
									LOGGER.error("计亩接口错误，响应为空!");
								}
							}
						});
					}
					});
				}
			});

			// 调用KafkaOffsetTool 写入当前的消费offset
			for (OffsetRange o : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
				// Runs on the driver after the partitions finish, saving each range's untilOffset
				// so a restart resumes after the processed messages; the cast works only because
				// kafkaRDD is the RDD the direct stream created.
				kafkaOffsetTool.writeOffset(o.topic(), o.partition(), o.untilOffset());
			}
		});

		jsc.start();
		jsc.awaitTermination();
	}

	/**
	 * 测试参数配置
	 */
	private static String[] testArgs() {
		String durations = "10";
		String numPartitions = "1";
		return new String[] { durations, numPartitions };
	}

	/**
	 * Counts timestamps strictly inside the window: for 20210401000000 to 20210420173000, the time
	 * 20210410120000 counts, but a time equal to either end does not.
	 */
	private static Integer calcCount(String[] gpsTimeArr, String startTimeStr, String endTimeStr) {
		final DateTime startTime = DateUtil.parse(startTimeStr);
		final DateTime endTime = DateUtil.parse(endTimeStr);
		int count = 0;
		for (String gpsTimeStr : gpsTimeArr) {
			final DateTime gpsTime = DateUtil.parse(gpsTimeStr);
			if (gpsTime.isAfter(startTime) && gpsTime.isBefore(endTime)) {
				count++;
			}
		}
		return count;
	}

}
