/*
 * Runs a Spark Streaming job that reads Kafka messages, detects when each configured device starts
 * and stops a working run, and reports each finished run to Kafka. Each batch parses every message
 * with ProtocolSdk and keeps REALTIME records from devices listed in bzn.did. It groups those
 * records per device, orders them by field 3014, and keeps open runs in the Redis hash
 * bzn:status:work. When a run closes, it sends one SUBMIT message per calendar day to topic
 * CALC_BZN. After each batch it writes the batch's end offsets back through KafkaOffsetTool, and
 * it also holds helpers that fill an NjWorkInfo, post to a calculation URL and send alert mail.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.TimeSegment;
import com.zenvero.tech.util.EnvCode;
import com.zenvero.tech.util.MailUtil;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.kafka.common.TopicPartition;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mail.javamail.JavaMailSender;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * All static fields below are built when the class loads, in declaration order, on the driver and
 * again in each executor JVM that touches the class; a missing property or Spring bean aborts
 * class loading.
 */
public class StreamingApp {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingApp.class);

    /**
     * Reads application.properties from the classpath. The keys read here are zookeeper, kafka,
     * kafka.topics, kafka.group.id, config.url, bzn.did, calc.url, mail.env and mail.mailbox.
     */
    public static Props props = new Props("application.properties");

    /**
     * Loads every spring-*.xml found on the classpath; the context must be built before mailSender
     * below, which reads from it.
     */
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");

    /**
     * Bound to one consumer group: it supplies the starting offsets in main and stores each
     * batch's end offsets after processing.
     */
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"),
            props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    /**
     * Shared producer behind sendMsg; it is built from the same broker list the consumer uses.
     */
    public static KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));

    /**
     * Used inside the Spark closures; because it is static, each executor builds its own instance
     * at class load instead of receiving it in the serialized closure.
     */
    private final static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"));

    /**
     * getBean throws if the Spring context holds no JavaMailSender or holds more than one, so the
     * class fails to load in that case.
     */
    public static JavaMailSender mailSender = applicationContext.getBean(JavaMailSender.class);

    /**
     * Supplies the numeric id placed second in every SUBMIT message.
     */
    private static Snowflake snowflake = IdUtil.getSnowflake();


    /**
     * arg[0] : batchDuration
     * arg[1] : offsetStr first earliest /last latest(最新)
     */
    public static void main(String[] args) throws InterruptedException {

        final SparkConf sparkConf = new SparkConf();

        // With no arguments the job runs locally on one thread with the defaults from testArgs,
        // and Kafka reading is capped at 1000 records per partition per second.
        if (args == null || args.length == 0) {
            args = testArgs();
            //test 设置本地模式，运行一个线程
            sparkConf.setAppName("StreamingApp").setMaster("local[1]");
            //test 设置kafka单个分区单位时间条数（本地测试用小一点）
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "1000");
        } else if (args.length != 2) {
            StaticLog.error("请输入正确参数：<durations>");
            System.exit(1);
        }

        // Built on the driver and captured by the closures below, so every executor receives a
        // serialized copy of the device configuration.
        final Map<String, Map<String, String>> didMap = getDidMap();

        System.out.println(didMap);

        // Long.parseLong throws on a non-numeric first argument, and the job stops before Spark
        // starts.
        final Duration batchDuration = Durations.seconds(Long.parseLong(args[0]));
        final String offsetStr = args[1];

        //kafka consumer params
        final Map<String, String> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        //kafka分组名称
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        /**
         * 数据起始位置，
         * 如传入first代表从最早生产的消息开始,启动时传入last代表只会消费启动后最新生产的消息
         * */

        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();

        // Starts from the group's committed offsets; "first" replaces them with the earliest
        // offsets and "last" with the latest, and any other value keeps the committed ones.
        if (StrUtil.equals(offsetStr, "first")) {
            offset = kafkaOffsetTool.getEarliestOffset();
        }

        if (StrUtil.equals(offsetStr, "last")) {
            offset = kafkaOffsetTool.getLatestOffset();
        }

        //修正分区偏移量
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);

        Map<TopicPartition, Long> fromOffsets = new HashMap<>(offset.size());
        offset.forEach((k, v) -> {
            //将offset转换为以TopicPartition为键的map
            Long l = fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v);
        });

        // Each micro-batch covers batchDuration seconds of Kafka data.
        final JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, batchDuration);

        // Opens a direct stream at the offsets chosen above, and each Kafka record becomes a
        // (topic, message) pair.
        KafkaUtils.<String, String, StringDecoder, StringDecoder, Tuple2<String, String>>createDirectStream(jsc, String.class,
                String.class, StringDecoder.class, StringDecoder.class, (Class<Tuple2<String, String>>) (Class<?>) Tuple2.class, kafkaParams, offset, (Serializable & Function<MessageAndMetadata<String, String>, Tuple2<String, String>>) mm -> new Tuple2<>(mm.topic(), mm.message()))
                .foreachRDD((Serializable & VoidFunction<JavaRDD<Tuple2<String, String>>>) kafkaRDD -> {
                    // A record is kept only if it parses to a non-empty map, its did appears in
                    // bzn.did, and params3 equals REALTIME. The map is wrapped in a one-element
                    // array so reduceByKey can concatenate arrays, and a null return marks a
                    // record that filter then removes.
                    kafkaRDD.mapToPair((Serializable & PairFunction<Tuple2<String, String>, String, Map<String, String>[]>) message -> {

                        final String topic = message._1.toString();
                        final String line = message._2.toString();

                        final Map<String, String> dataMap = protocolSdk.parseProtocolString(line);

                        if (MapUtil.isNotEmpty(dataMap) && didMap.containsKey(dataMap.get("did")) && StrUtil.equals(dataMap.getOrDefault("params3", null), "REALTIME")) {
                            return new Tuple2<>(dataMap.get("did"), new Map[]{dataMap});
                        }

                        return null;
                    }).filter(Objects::nonNull).reduceByKey((Serializable & Function2<Map<String, String>[], Map<String, String>[], Map<String, String>[]>) (v1, v2) -> {
                        // Merges all arrays for one did into a single array, so three kept records
                        // from one device become one three-element array. The merge order across
                        // partitions is not fixed, which is why the list is sorted later.
                        return ArrayUtil.addAll(v1, v2);
                    }).foreachPartition((Serializable & VoidFunction<Iterator<Tuple2<String, Map<String, String>[]>>>) partition -> {
                        // Reads the whole open-run hash once per partition, mapping did to the
                        // start time of its open run. The local map is updated together with
                        // Redis, so later records in the same partition see runs opened or closed
                        // earlier.
                        final Map<Object, Object> all = RedisUtil.getEntryByKey("bzn:status:work");
                        partition.forEachRemaining((Consumer<Tuple2<String, Map<String, String>[]>>) iter -> {
                            final String did = iter._1;
                            // Copies into a mutable list because removeIf and sort change the list
                            // in place.
                            final ArrayList<Map<String, String>> dataList = CollUtil.newArrayList(iter._2);
                            // Orders one device's batch by field 3014 using plain string
                            // comparison, which is chronological only for fixed-width timestamps.
                            // Records without 3014 are dropped first.
                            dataList.removeIf(m -> m.get("3014") == null);
                            dataList.sort((o1, o2) -> {
                                final String gpsTime1 = o1.get("3014");
                                final String gpsTime2 = o2.get("3014");
                                return gpsTime1.compareTo(gpsTime2);
                            });
                            for (Map<String, String> map : dataList) {
                                // Field 4001 drives a small state machine: "1" opens a run and "0"
                                // closes one; blank or other values are skipped.
                                final String jobStatus = map.get("4001");
                                final String gpsTime = map.get("3014");
                                if (StrUtil.isNotBlank(jobStatus)) {
                                    // A run opens only when 2601 is "0" and the device has no open
                                    // run. For example, records 1@t1, 1@t2, 0@t3 open at t1,
                                    // ignore t2, and close at t3 with start t1.
                                    if (jobStatus.equals("1") && StrUtil.equals(map.getOrDefault("2601", null), "0") && (MapUtil.isEmpty(all) || !all.containsKey(did))) {
                                        // hSetNx leaves an existing field unchanged, so a start
                                        // time already stored in Redis is not overwritten.
                                        RedisUtil.hSetNx("bzn:status:work", did, gpsTime);
                                        all.put(did, gpsTime);
                                    }
                                    if (jobStatus.equals("0") && all.containsKey(did)) {
                                        // Closes the run from its stored start time to this
                                        // record's time, using the device's bzn.did settings for
                                        // fields 4025 to 4027.
                                        sendKafka(did, all.get(did).toString(), gpsTime, all, didMap.get(did));
                                    }
                                }
                            }
                        });
                    });
                    //循环更新偏移量
                    for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                        // Runs on the driver after foreachPartition has finished; if the batch
                        // throws, this loop is skipped and a restart reads the same offsets again.
                        kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
                    }
                });

        // start begins batch scheduling and awaitTermination blocks main until the context stops
        // or fails.
        jsc.start();
        jsc.awaitTermination();

    }

    /**
     * Parses bzn.did as entries split by ";", each entry a list of key:value pairs split by ",",
     * and the value of the first pair is the did. For example, "did:A1,4025:3,4026:7,4027:2.5"
     * gives A1 -> {did=A1, 4025=3, 4026=7, 4027=2.5}. A pair without ":" throws, only the first
     * two pieces around ":" are kept, and a repeated did keeps its last entry.
     */
    public static Map<String, Map<String, String>> getDidMap() {
        final HashMap<String, Map<String, String>> resultMap = new HashMap<>();
        final String str = props.getStr("bzn.did");
        for (String s : str.split(";")) {
            final String[] split = s.split(",");
            final String did = split[0].split(":")[1];
            final HashMap<String, String> map = new HashMap<>();
            for (String s1 : split) {
                final String[] split1 = s1.split(":");
                map.put(split1[0], split1[1]);
            }
            resultMap.put(did, map);
        }
        return resultMap;
    }

    /**
     * Sends the finished run and then deletes it from Redis and from the partition's map. If
     * sendMsg throws, the deletion is skipped and the run stays open, so the next "0" record sends
     * it again.
     */
    private static void sendKafka(final String did, final String start, final String gpsTime, final Map<Object, Object> allWork, final Map<String, String> configMap) {
        final DateTime startTime = DateUtil.parse(start);
        final DateTime endTime = DateUtil.parse(gpsTime);
        // endOfDay is 23:59:59 of the start day, so only runs that cross midnight are split.
        if (DateUtil.endOfDay(startTime).isBefore(endTime)) {
            final List<TimeSegment> workList = segmentDates(startTime, endTime);
            workList.forEach(timeSegment -> {
                // Split segments are reformatted as yyyyMMddHHmmss, while the single-day branch
                // passes the start and end strings through as received.
                final String startTimeStr = timeSegment.getStartTime().toString("yyyyMMddHHmmss");
                final String endTimeStr = timeSegment.getEndTime().toString("yyyyMMddHHmmss");
                // The message holds the SUBMIT marker, a snowflake id and the did, then TIME
                // (now), 4036 (segment start), 4037 (segment end), and the configured 4025, 4026
                // and 4027 values.
                final String notifyMessage = StrUtil.format("SUBMIT${}${}$CALCULATED$TIME:{},4036:{},4037:{},4025:{},4026:{},4027:{}", snowflake.nextId(), did, new DateTime().toString("yyyyMMddHHmmss"), startTimeStr, endTimeStr, configMap.get("4025"), configMap.get("4026"), configMap.get("4027"));
                sendMsg("CALC_BZN", did, notifyMessage);
            });
        } else {
            final String notifyMessage = StrUtil.format("SUBMIT${}${}$CALCULATED$TIME:{},4036:{},4037:{},4025:{},4026:{},4027:{}", snowflake.nextId(), did, new DateTime().toString("yyyyMMddHHmmss"), start, gpsTime, configMap.get("4025"), configMap.get("4026"), configMap.get("4027"));
            sendMsg("CALC_BZN", did, notifyMessage);
        }
        RedisUtil.removeField("bzn:status:work", did);
        allWork.remove(did);
    }


    /**
     * Cuts a span into calendar-day pieces. For example, 22:00 on day one to 03:00 on day three
     * gives 22:00–23:59:59, then all of day two, then 00:00–03:00.
     */
    private static List<TimeSegment> segmentDates(final DateTime startDate, final DateTime endDate) {
        final List<TimeSegment> dateSegments = new ArrayList<>();

        DateTime currentDate = startDate;
        // The loop stops once the next midnight is after endDate. An endDate exactly at midnight
        // still adds a final segment that starts and ends at that instant.
        while (currentDate.isBeforeOrEquals(endDate)) {
            final DateTime endOfDay = DateUtil.endOfDay(currentDate);
            if (endOfDay.isBefore(endDate)) {
                dateSegments.add(new TimeSegment(currentDate, endOfDay));
            } else {
                dateSegments.add(new TimeSegment(currentDate, endDate));
            }
            // Only the first segment keeps startDate's time of day; every later one starts at
            // 00:00:00.
            currentDate = DateUtil.beginOfDay(currentDate).offset(DateField.DAY_OF_YEAR, 1);
        }

        return dateSegments;
    }

    /**
     * Sends requestMap as JSON to calc.url and logs both the request and the response. A status
     * other than "0" is logged as an error and mailed, except for the one response message
     * compared against below.
     */
    private static void requestCalcArea(Map<String, Object> requestMap) {
        final String requestJson = JSONObject.toJSONString(requestMap);

        LOGGER.info("计亩接口请求参数: {}", requestJson);

        final String response = HttpUtil.post(props.getStr("calc.url"), requestJson);

        LOGGER.info("计亩接口响应参数: {}", response);

        final JSONObject responseJson = JSONObject.parseObject(response);

        if (!StrUtil.equals(responseJson.get("status").toString(), "0")) {
            LOGGER.error("计亩接口错误!:{}", responseJson.get("message"));
            if (!responseJson.get("message").equals("作业时长小于1分钟")) {
                sendMail(requestMap, responseJson);
            }
        }
    }

    /**
     * Copies protocol fields from jsonMap into workInfo. String fields are set even when absent,
     * which stores null, while most numeric fields are set only when their key is present. A
     * present value that is not a number throws NumberFormatException and stops the copy part way
     * through.
     */
    public static void setNjWorkInfo(NjWorkInfo workInfo, final Map<String, String> jsonMap, String parentId) {
        if (jsonMap.containsKey("4024")) {
            workInfo.setBrand(Integer.parseInt(jsonMap.get("4024")));
        }
        if (StrUtil.isNotBlank(parentId)) {
            workInfo.setParentId(parentId);
        }
        workInfo.setSerialNumber(jsonMap.get("serialNumber"));
        workInfo.setCreateTime(jsonMap.get("createTime"));
        workInfo.setCurrentBlockNumber(jsonMap.get("4034"));
        workInfo.setDATE_TYPE(jsonMap.get("DATE_TYPE"));
        workInfo.setDid(jsonMap.get("did"));
        workInfo.setFarmDataType(jsonMap.get("farmDataType"));
        workInfo.setGPSDateTime(jsonMap.get("3014"));
        if (jsonMap.containsKey("2603")) {
            workInfo.setGPSLat(Double.parseDouble(jsonMap.get("2603")));
        }
        if (jsonMap.containsKey("2602")) {
            workInfo.setGPSLon(Double.parseDouble(jsonMap.get("2602")));
        }
        if (jsonMap.containsKey("4192")) {
            workInfo.setPositionsSum(Integer.parseInt(jsonMap.get("4192")));
        }
        workInfo.setIsData(jsonMap.get("isData"));
        if (jsonMap.containsKey("4035")) {
            workInfo.setJobArea(Double.parseDouble(jsonMap.get("4035")));
        }
        workInfo.setJobEndTime(jsonMap.get("4037"));
        if (jsonMap.containsKey("4026")) {
            // 4026 and 4025 are also skipped when blank; the other numeric keys are not checked
            // for blank values.
            if (StrUtil.isNotBlank(jsonMap.get("4026"))) {
                workInfo.setJobEquipment(Integer.parseInt(jsonMap.get("4026")));
            }
        }
        if (jsonMap.containsKey("4038")) {
            workInfo.setJobStartLat(Double.parseDouble(jsonMap.get("4038")));
        }
        if (jsonMap.containsKey("4039")) {
            workInfo.setJobStartLon(Double.parseDouble(jsonMap.get("4039")));
        }
        workInfo.setJobStartTime(jsonMap.get("4036"));
        // Without 4033, the job time is computed in seconds from 4037 minus 4036, both in
        // yyyyMMddHHmmss format. For example, starting at 080000 and ending at 093000 on the same
        // day gives 5400. The check at the next step keeps the int cast from overflowing.
        if (jsonMap.containsKey("4033") && jsonMap.get("4033") != null) {
            workInfo.setJobTime(Integer.parseInt(jsonMap.get("4033")));
        } else {
            final long l = DateUtil.parse(workInfo.getJobEndTime(), "yyyyMMddHHmmss").getTime() - DateUtil.parse(workInfo.getJobStartTime(), "yyyyMMddHHmmss").getTime();
            if (l / 1000 < Integer.MAX_VALUE) {
                workInfo.setJobTime((int) (l / 1000));
            }
        }
        if (jsonMap.containsKey("4025")) {
            if (StrUtil.isNotBlank(jsonMap.get("4025"))) {
                workInfo.setJobType(Integer.parseInt(jsonMap.get("4025")));
            }
        }
        if (jsonMap.containsKey("4027")) {
            workInfo.setJobWidth(Double.parseDouble(jsonMap.get("4027")));
        }
        workInfo.setTIME(jsonMap.get("TIME"));
        workInfo.setUnit(jsonMap.get("unit"));
        if (jsonMap.containsKey("4029")) {
            workInfo.setUnitPrice(Double.parseDouble(jsonMap.get("4029")));
        }
        // Keeps the record's id when present; otherwise a fresh random UUID is generated on each
        // call.
        workInfo.setUuid(jsonMap.getOrDefault("id", UUID.randomUUID().toString()));
        workInfo.setVehicleTypeCode(jsonMap.get("3004"));
        if (jsonMap.containsKey("4190")) {
            workInfo.setAvgDepth(Double.parseDouble(jsonMap.get("4190")));
        }
        if (jsonMap.containsKey("4191")) {
            workInfo.setAvgPercentOfPass(Double.parseDouble(jsonMap.get("4191")));
        }
        if (jsonMap.containsKey("4211")) {
            workInfo.setStandardDepth(Double.parseDouble(jsonMap.get("4211")));
        }
        if (jsonMap.containsKey("4197")) {
            workInfo.setAverageSprayDose(Double.parseDouble(jsonMap.get("4197")));
        }
        if (jsonMap.containsKey("4198")) {
            workInfo.setTotalDose(Double.parseDouble(jsonMap.get("4198")));
        }
        if (jsonMap.containsKey("4209")) {
            workInfo.setFlowCoefficient(Double.parseDouble(jsonMap.get("4209")));
        }
        if (jsonMap.containsKey("4201")) {
            workInfo.setAvgFertilizationRate(Double.parseDouble(jsonMap.get("4201")));
        }
        if (jsonMap.containsKey("4202")) {
            workInfo.setFertilizationTotal(Double.parseDouble(jsonMap.get("4202")));
        }
        if (jsonMap.containsKey("4210")) {
            workInfo.setFertilizerDischargeCoefficient(Double.parseDouble(jsonMap.get("4210")));
        }
        if (jsonMap.containsKey("4277")) {
            workInfo.setAverageYieldPerMu(Double.parseDouble(jsonMap.get("4277")));
        }
        if (jsonMap.containsKey("4275")) {
            workInfo.setTotalPlotYield(Double.parseDouble(jsonMap.get("4275")));
        }
        if (jsonMap.containsKey("sematicDescription")) {
            workInfo.setSematicDescription(jsonMap.get("sematicDescription"));
        }
        if (jsonMap.containsKey("province")) {
            workInfo.setProvince(jsonMap.get("province"));
        }
        if (jsonMap.containsKey("city")) {
            workInfo.setCity(jsonMap.get("city"));
        }
        if (jsonMap.containsKey("district")) {
            workInfo.setDistrict(jsonMap.get("district"));
        }
        if (jsonMap.containsKey("dryingWeight")) {
            workInfo.setDryingWeight(Double.parseDouble(jsonMap.get("dryingWeight")));
        }
        if (jsonMap.containsKey("absoluteJobTime")) {
            workInfo.setAbsoluteJobTime(Integer.parseInt(jsonMap.get("absoluteJobTime")));
        }
        if (jsonMap.containsKey("bundleWeight")) {
            workInfo.setBundleWeight(Double.parseDouble(jsonMap.get("bundleWeight")));
        }
        if (jsonMap.containsKey("4213")) {
            workInfo.setBundles(Integer.parseInt(jsonMap.get("4213")));
        }
        if (jsonMap.containsKey("4426")) {
            final String jobMileage = jsonMap.get("4426");
            // Mileage is stored only when 4426 is numeric and greater than zero, and in that case
            // the mileage type is set to 0.
            if (NumberUtil.isNumber(jobMileage) && NumberUtil.parseNumber(jobMileage).doubleValue() > 0) {
                workInfo.setJobMileage(Double.parseDouble(jobMileage));
                workInfo.setJobMileageType(0);
            }
        }
        if (jsonMap.containsKey("avgStubbleHeight")) {
            workInfo.setAvgStubbleHeight(Double.parseDouble(jsonMap.get("avgStubbleHeight")));
        }
        if (jsonMap.containsKey("standardStubbleHeight")) {
            workInfo.setStandardStubbleHeight(Double.parseDouble(jsonMap.get("standardStubbleHeight")));
        }
    }

    /**
     * Local-run defaults: five-second batches starting from the latest offsets.
     */
    private static String[] testArgs() {
        final String durations = "5";
        final String offset = "last";
        return new String[]{durations, offset};
    }

    /**
     * The environment label comes from EnvCode using mail.env, and recipients are the
     * comma-separated addresses in mail.mailbox. The body joins the request and response JSON with
     * an HTML line break.
     */
    private static void sendMail(final Map<String, Object> requestMap, final JSONObject responseJson) {
        final EnvCode envCode = EnvCode.INSTANCE;
        final String env = envCode.getName(props.getStr("mail.env"));
        final String[] mailToList = props.getStr("mail.mailbox").split(",");
        MailUtil.sendMail(mailToList, env + "发送记亩kafka消息失败！", "request: " + JSONObject.toJSONString(requestMap) + "</br> response:" + JSONObject.toJSONString(responseJson), true);
    }

    private static void sendMsg(final String topic, final String did, final String msg) {
        try {
            // Waits for Kafka's answer, so that a failed send throws before the caller clears the run.
            kafkaProducerTool.send(topic, null, msg, 30L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // The unchecked exception leaves foreachPartition and fails the batch, so the offsets
            // for that batch are not written.
            throw new IllegalStateException("kafka 消息发送失败", e);
        }
    }
}
