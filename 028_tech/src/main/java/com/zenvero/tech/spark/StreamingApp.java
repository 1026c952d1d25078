/*
 * Runs a Spark Streaming job over Kafka that tracks, per device did, when a work run starts and
 * stops, and publishes area-calculation requests for each finished run. main picks the start
 * offsets from its arguments and builds a direct stream. Each batch splits records by topic.
 * RESULT_CALC_AREA messages go through saveToFarmWork, dealRealTimeData and setNjWorkInfo into the
 * farm-work services. Realtime records are grouped by did, sorted by GPS time and fed through a
 * start/stop state held both in Redis (field cnnriv:status:work) and in a per-partition map.
 * Closing a run goes through sendKafka, segmentDates and sendMsg, and offsets are written back
 * after each batch.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.TimeSegment;
import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.njService.FarmWorkNjService;
import com.zenvero.tech.service.FarmWorkService;
import com.zenvero.tech.util.EnvCode;
import com.zenvero.tech.util.MailUtil;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import java.util.stream.Collectors;

import kafka.common.TopicAndPartition;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.HasOffsetRanges;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.apache.spark.streaming.kafka010.OffsetRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mail.javamail.JavaMailSender;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingApp.class);
    /**
     * These fields are static, so every JVM that loads the class, driver or executor, builds its
     * own properties, Spring context, Kafka tools and services when the class is initialised; the
     * stream lambdas reach them through the class rather than through serialised copies.
     */
    public static Props props = new Props("application.properties");
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    /**
     * Reads and writes the consumer group's offsets for the configured topics; main uses it to
     * choose start offsets and to store untilOffset after each batch, since Kafka auto-commit is
     * switched off.
     */
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
    public static KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"));
    public static JavaMailSender mailSender = applicationContext.getBean(JavaMailSender.class);
    public final static FarmWorkNjService farmWorkNjService = applicationContext.getBean(FarmWorkNjService.class);
    public final static FarmWorkService farmWorkService = applicationContext.getBean(FarmWorkService.class);
    /**
     * Supplies the numeric id placed in the second $-separated field of each NOTIFY_CALC_AREA
     * message.
     */
    private static Snowflake snowflake = IdUtil.getSnowflake();

    /**
     * Expects three arguments: batch length in seconds, job width (passed through to field 4027 of
     * outgoing messages) and an offset mode. With no arguments it runs locally on one core with
     * testArgs values and a per-partition rate cap.
     */
    public static void main(String[] args) throws InterruptedException {
        Double gpsSpeedThreshold = props.getDouble("calc.gps.speed");
        Double engineSpeedThreshold = props.getDouble("calc.engine.speed");
        SparkConf sparkConf = new SparkConf();
        if (args == null || args.length == 0) {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[1]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "1000");
        } else if (args.length != 3) {
            StaticLog.error("请输入正确参数：<durations>");
            System.exit(1);
        }
        Duration seconds = Durations.seconds(Long.parseLong(args[0]));
        Double jobWidth = Double.parseDouble(args[1]);
        String offsetStr = args[2];
        Map<String, Object> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        kafkaParams.put("auto.offset.reset", "latest");
        kafkaParams.put("enable.auto.commit", false);
        // The offset mode chooses where reading begins: "first" takes the earliest offsets, "last"
        // the latest, and any other value keeps the group's current stored offsets.
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        if (StrUtil.equals(offsetStr, "first")) {
            offset = kafkaOffsetTool.getEarliestOffset();
        }
        if (StrUtil.equals(offsetStr, "last")) {
            offset = kafkaOffsetTool.getLatestOffset();
        }
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);
        // Converts the old TopicAndPartition keys to the TopicPartition type that
        // ConsumerStrategies.Assign needs; Assign then reads exactly these partitions from these
        // offsets instead of subscribing through the group.
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(offset.size());
        offset.forEach((k, v) -> {
            Long l = fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v);
        });
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, seconds);
        KafkaUtils.<String, String>createDirectStream(
                jsc,
                LocationStrategies.PreferConsistent(),
                ConsumerStrategies.Assign(fromOffsets.keySet(), kafkaParams, fromOffsets)
        ).foreachRDD((VoidFunction<JavaRDD<ConsumerRecord<String, String>>> & Serializable) rdd -> {
            // Results on RESULT_CALC_AREA are saved at once, as a side effect inside the map, and
            // become null so the filter drops them. Other lines are parsed and kept only when
            // params3 is REALTIME, gw is g4 and 5298 is not "0", an absent 5298 counting as "1".
            // Each kept record becomes (did, one-element array).
            rdd.mapToPair((PairFunction<ConsumerRecord<String, String>, String, Map[]> & Serializable) tup -> {
                String topic = tup.topic();
                String line = tup.value().toString();
                if (StrUtil.equals("RESULT_CALC_AREA", topic)) {
                    saveToFarmWork(line);
                    return null;
                }
                Map<String, String> dataMap = protocolSdk.parseProtocolString(line);
                if (MapUtil.isNotEmpty(dataMap) && StrUtil.equals(dataMap.getOrDefault("params3", null), "REALTIME") && StrUtil.equals(dataMap.get("gw"), "g4") && !StrUtil.equals(dataMap.getOrDefault("5298", "1"), "0")) {
                    return new Tuple2<>(dataMap.get("did"), new Map[]{dataMap});
                }
                return null;
            }).filter(Objects::nonNull)
                    .reduceByKey((Function2<Map[], Map[], Map[]> & Serializable) (left, right) -> (Map[]) ArrayUtil.addAll(left, right))
                    .foreachPartition((VoidFunction<Iterator<Tuple2<String, Map[]>>> & Serializable) partition -> {
                // Loaded once per partition and then updated locally as runs open and close, so
                // later records of the same partition see the changes. Keys are dids and values
                // are run start times in yyyyMMddHHmmss.
                Map<Object, Object> all = RedisUtil.getAll();
                partition.forEachRemaining((Consumer<Tuple2<String, Map[]>>) iter -> {
                    String did = iter._1;
                    ArrayList<Map<String, String>> dataList = CollUtil.newArrayList(iter._2);
                    // The 3014 values are compared as strings, which gives chronological order
                    // only while they share the fixed-width yyyyMMddHHmmss form. Records without
                    // 3014 are dropped first.
                    dataList.removeIf(m -> m.get("3014") == null);
                    dataList.sort((o1, o2) -> {
                        String gpsTime1 = o1.get("3014");
                        String gpsTime2 = o2.get("3014");
                        return gpsTime1.compareTo(gpsTime2);
                    });
                    // Records are walked in time order and each can open or close the did's run.
                    // When 4031 (job status) is present it decides alone. Without it, engine speed
                    // 4101 and GPS speed 2204 are compared with the configured thresholds.
                    for (Map<String, String> map : dataList) {
                        String jobStatus = map.get("4031");
                        String gpsTime = map.get("3014");
                        String engineSpeed = map.get("4101");
                        String gpsSpeed = map.get("2204");
                        String acc = map.get("3020");
                        if (StrUtil.isNotBlank(jobStatus)) {
                            // Opens a run only when 4031 is "1", 2601 is "0" and the did has no
                            // open run. hSetNx leaves an existing Redis field untouched, so a
                            // start time already stored is not overwritten.
                            if ((jobStatus.equals("1") && StrUtil.equals(map.getOrDefault("2601", null), "0")) && (MapUtil.isEmpty(all) || !all.containsKey(did))) {
                                RedisUtil.hSetNx("cnnriv:status:work", did, gpsTime);
                                all.put(did, gpsTime);
                            }
                            // A status of "0" closes the open run, ending it at this record's GPS
                            // time.
                            if (jobStatus.equals("0") && all.containsKey(did)) {
                                //发送kafka,从redis删除did,all中删除
                                sendKafka(did, all.get(did).toString(), gpsTime, jobWidth, all);
                            }
                        } else {
                            // Opening without 4031 needs both speeds present and above their
                            // thresholds, 3020 not "0" (absent counts as "1"), 2601 equal to "0"
                            // and no open run. For example, with thresholds 600 and 1, a record
                            // with 4101=1200 and 2204=3.5 opens a run.
                            if (StrUtil.isNotBlank(engineSpeed) && Double.parseDouble(engineSpeed) > engineSpeedThreshold && StrUtil.isNotBlank(gpsSpeed) && Double.parseDouble(gpsSpeed) > gpsSpeedThreshold && !StrUtil.equals(map.getOrDefault("3020", "1"), "0") && StrUtil.equals(map.getOrDefault("2601", null), "0") && (MapUtil.isEmpty(all) || !all.containsKey(did))) {
                                RedisUtil.hSetNx("cnnriv:status:work", did, gpsTime);
                                all.put(did, gpsTime);
                            }
                            // Closing needs only one speed present and at or below its threshold.
                            // Because opening needs both speeds above, a single record cannot open
                            // and close in the same pass.
                            if (((StrUtil.isNotBlank(engineSpeed) && Double.parseDouble(engineSpeed) <= engineSpeedThreshold) || (StrUtil.isNotBlank(gpsSpeed) && Double.parseDouble(gpsSpeed) <= gpsSpeedThreshold)) && all.containsKey(did)) {
                                //发送kafka,从redis删除did,all中删除
                                sendKafka(did, all.get(did).toString(), gpsTime, jobWidth, all);
                            }
                        }
                        //超过0点的区域特殊处理
                        if (all.containsKey(did) && DateUtil.parse(all.get(did).toString().substring(0, 8), "yyyyMMdd").offset(DateField.DAY_OF_YEAR, 1).isBeforeOrEquals(DateUtil.parse(gpsTime, "yyyyMMddHHmmss"))) {
                            sendKafka(did, all.get(did).toString(), all.get(did).toString().substring(0, 8) + "235959", jobWidth, all);
                        }
                    }
                });
            });

            // Runs on the driver after the partition work for the batch has returned, so offsets
            // advance only past records whose processing completed.
            for (OffsetRange offsetRange : ((HasOffsetRanges) rdd.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        jsc.start();
        jsc.awaitTermination();
    }


    /**
     * Closes the did's run from start to gpsTime. If the run passes the end of its start day, one
     * message is sent per calendar-day piece. Each message has the form
     * SUBMIT$id$did$CALCULATED$TIME:now,4036:start,4037:end,4025:1,4026:2,4027:width. The Redis
     * field and the map entry are removed only after every send returns.
     */
    private static void sendKafka(String did, String start, String gpsTime, Double jobWidth, Map<Object, Object> all1) {
        DateTime startTime = DateUtil.parse(start);
        DateTime endTime = DateUtil.parse(gpsTime);
        // Hutool endOfDay is 23:59:59.999 of the start's day. A run from 10:00 to 18:00 on one day
        // gives a single message with the original strings. A run from D 22:00 to D+1 02:00 goes
        // through segmentDates.
        if (DateUtil.endOfDay(startTime).isBefore(endTime)) {
            List<TimeSegment> workList = segmentDates(startTime, endTime);
            workList.forEach(timeSegment -> {
                String startTimeStr = timeSegment.getStartTime().toString("yyyyMMddHHmmss");
                String endTimeStr = timeSegment.getEndTime().toString("yyyyMMddHHmmss");
                String notifyMessage1 = StrUtil.format("SUBMIT${}${}$CALCULATED$TIME:{},4036:{},4037:{},4025:{},4026:{},4027:{}", snowflake.nextId(), did, new DateTime().toString("yyyyMMddHHmmss"), startTimeStr, endTimeStr, 1, 2, jobWidth);
                sendMsg("NOTIFY_CALC_AREA", did, notifyMessage1);
            });
        } else {
            String notifyMessage = StrUtil.format("SUBMIT${}${}$CALCULATED$TIME:{},4036:{},4037:{},4025:{},4026:{},4027:{}", snowflake.nextId(), did, new DateTime().toString("yyyyMMddHHmmss"), start, gpsTime, 1, 2, jobWidth);
            sendMsg("NOTIFY_CALC_AREA", did, notifyMessage);
        }
        RedisUtil.removeField("cnnriv:status:work", did);
        all1.remove(did);
    }

    /**
     * Splits [startDate, endDate] into per-day pieces. From D 22:30 to D+2 01:00 it yields D
     * 22:30–D 23:59:59.999, D+1 00:00–23:59:59.999 and D+2 00:00–01:00. Each later piece starts at
     * the next midnight, so the loop ends once that passes endDate.
     */
    private static List<TimeSegment> segmentDates(DateTime startDate, DateTime endDate) {
        List<TimeSegment> dateSegments = new ArrayList<>();
        DateTime currentDate = startDate;
        while (currentDate.isBeforeOrEquals(endDate)) {
            DateTime endOfDay = DateUtil.endOfDay(currentDate);
            if (endOfDay.isBefore(endDate)) {
                dateSegments.add(new TimeSegment(currentDate, endOfDay));
            } else {
                dateSegments.add(new TimeSegment(currentDate, endDate));
            }
            currentDate = DateUtil.beginOfDay(currentDate).offset(DateField.DAY_OF_YEAR, 1);
        }
        return dateSegments;
    }

    /**
     * Closes, at 23:59:59 of their start day, every run in the map whose start date is yesterday,
     * and does this only if the earliest start in the map is yesterday. The values are compared as
     * strings, so the earliest is the lexically smallest yyyyMMddHHmmss value.
     */
    @Deprecated
    private static void dealWithJobTime(Double jobWidth, Map<Object, Object> all) {
        // 按照时间升序排序map
        List<Object> collect = Arrays.stream(all.values().toArray()).sorted(Comparator.comparing(Object::toString)).collect(Collectors.toList());
        if (!all.isEmpty() && collect.get(0).toString().substring(0, 8).equals(new DateTime().offset(DateField.DAY_OF_YEAR, -1).toString("yyyyMMdd"))) {
            all.forEach((k, v) -> {
                String did = k.toString();
                String jobStartTime = v.toString();
                if (jobStartTime.substring(0, 8).equals(new DateTime().offset(DateField.DAY_OF_YEAR, -1).toString("yyyyMMdd"))) {
                    sendKafka(did, jobStartTime, jobStartTime.substring(0, 8) + "235959", jobWidth, all);
                }
            });
        }
    }

    /**
     * Handles only messages that split into exactly five $-separated parts, the same shape
     * sendKafka builds. params1 and params3 are copied to serialNumber and DATE_TYPE, and job time
     * 4033 is computed in seconds from 4036 and 4037. For example, 080000 to 100000 on the same
     * day gives 7200.
     */
    private static void saveToFarmWork(String message) {
        if (message.split("\\$").length == 5) {
            Map<String, String> treeMap = protocolSdk.parseProtocolString(message);
            treeMap.put("serialNumber", treeMap.get("params1"));
            treeMap.put("DATE_TYPE", treeMap.get("params3"));
            // Single quotes are stripped from the did used for the statistics refresh. The did
            // stored in the record still comes from the unstripped map value.
            String did = treeMap.get("did").replace("'", "");
            String jobStartTime = treeMap.get("4036");
            String jobEndTime = treeMap.get("4037");
            long jobTime = (DateUtil.parse(jobEndTime, "yyyyMMddHHmmss").getTime() - DateUtil.parse(jobStartTime, "yyyyMMddHHmmss").getTime());
            treeMap.put("4033", String.valueOf(jobTime / 1000 > Integer.MAX_VALUE ? null : jobTime / 1000));
            dealRealTimeData(treeMap, did);
        }
    }

    /**
     * A message carrying parentId becomes a new split record. Otherwise the calculated record is
     * updated and the period statistics for the did are refreshed.
     */
    private static void dealRealTimeData(Map<String, String> jsonMap, String did) {
        String jobEndTime = jsonMap.get("4037");
        NjWorkInfo workInfo = new NjWorkInfo();
        if (jsonMap.containsKey("parentId")) {
            setNjWorkInfo(workInfo, jsonMap, jsonMap.get("parentId"));
            farmWorkNjService.insertFarmWorkSplit(workInfo);
        } else {
            setNjWorkInfo(workInfo, jsonMap, null);
            farmWorkNjService.updateCalculated(workInfo);
            updateWorkInfo(did, jobEndTime);
        }
    }

    /**
     * 作业结束日期早于今天时，更新日、周、月、年统计表及汇总统计表
     *
     * @param did
     * @param jobEndTime
     */
    public static void updateWorkInfo(String did, String jobEndTime) {
        // Works only when the job's end date is before today, so jobs ending today are left for
        // later. Each report block has its own try, so a failure is logged and the remaining
        // tables are still refreshed. selectBean is reused, and its start and end days are reset
        // before each query.
        if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(jobEndTime)) {
            jobEndTime = jobEndTime.substring(0, 8);
            DateTime jobEndDate = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT);
            DateTime beginOfDay = DateUtil.beginOfDay(new DateTime());
            if (jobEndDate.isBefore(beginOfDay)) {
                DateTime dateTime = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT);
                DateTime today = new DateTime();
                UpdateBean selectBean = new UpdateBean();
                selectBean.setDid(did);
                //日统计表
                try {
                    // The day query covers [end date, next day). Example: end date 20230515 gives
                    // start 20230515, end 20230516, table farm_day_20230515.
                    String endDay = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT).offset(DateField.DAY_OF_YEAR, 1).toString(DatePattern.PURE_DATE_FORMAT);
                    selectBean.setStartDay(jobEndTime);
                    selectBean.setEndDay(endDay);
                    UpdateBean resultBean = farmWorkNjService.selectTotalStatus(selectBean);
                    farmWorkService.updateReport("farm_day_" + jobEndTime, did, resultBean);
                } catch (Exception e) {
                    StaticLog.error("更新日统计表失败，异常信息：{}", e.getMessage());
                }
                //周统计表
                try {
                    String startDay = DateUtil.beginOfWeek(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                    // Hutool endOfWeek gives the last day of the week at 23:59:59.999. Adding one
                    // day and formatting as yyyyMMdd gives the day after the week. That bound is
                    // capped at today when it lies in the future, and the table is named by the
                    // week's first day.
                    DateTime endDate = DateUtil.endOfWeek(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                    String endDay;
                    if (endDate.isAfter(today)) {
                        endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                    } else {
                        endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                    }
                    selectBean.setStartDay(startDay);
                    selectBean.setEndDay(endDay);

                    UpdateBean resultBean = farmWorkNjService.selectTotalStatus(selectBean);
                    farmWorkService.updateReport("farm_week_" + startDay, did, resultBean);
                } catch (Exception e) {
                    StaticLog.error("更新周统计表失败，异常信息：{}", e.getMessage());
                }
                //月统计表
                try {
                    String startDay = DateUtil.beginOfMonth(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                    // Same bounding as the week: month start to the day after month end, capped at
                    // today. The table suffix is yyyyMM from the month start.
                    DateTime endDate = DateUtil.endOfMonth(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                    String endDay;
                    if (endDate.isAfter(today)) {
                        endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                    } else {
                        endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                    }
                    selectBean.setStartDay(startDay);
                    selectBean.setEndDay(endDay);

                    UpdateBean resultBean = farmWorkNjService.selectTotalStatus(selectBean);
                    farmWorkService.updateReport("farm_month_" + startDay.substring(0, 6), did, resultBean);
                } catch (Exception e) {
                    StaticLog.error("更新月统计表失败，异常信息：{}", e.getMessage());
                }
                //年统计表
                try {
                    String startDay = DateUtil.beginOfYear(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                    // Year start to the day after year end, capped at today. The table suffix is
                    // the four-digit year.
                    DateTime endDate = DateUtil.endOfYear(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                    String endDay;
                    if (endDate.isAfter(today)) {
                        endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                    } else {
                        endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                    }
                    selectBean.setStartDay(startDay);
                    selectBean.setEndDay(endDay);

                    UpdateBean resultBean = farmWorkNjService.selectTotalStatus(selectBean);
                    farmWorkService.updateReport("farm_year_" + startDay.substring(0, 4), did, resultBean);
                } catch (Exception e) {
                    StaticLog.error("更新年统计表失败，异常信息：{}", e.getMessage());
                }
                //时间固定同步汇总统计表
                try {
                    // The overall statistics always span from the fixed day 20170901 to today, and
                    // are written only when the query returns a row.
                    selectBean.setStartDay("20170901");
                    selectBean.setEndDay(today.toString(DatePattern.PURE_DATE_FORMAT));
                    UpdateBean resultBean = farmWorkNjService.selectTotalStatus(selectBean);
                    if (null != resultBean) {
                        farmWorkService.updateStat("farm_statistics", resultBean);
                    }
                } catch (Exception e) {
                    StaticLog.error("更新汇总统计表失败，farm_statistics，异常信息：{}", e.getMessage());
                }
            }
        }
    }

    /**
     * Copies protocol fields into workInfo. Numeric fields are set only when their key is present,
     * and a value that does not parse throws out of the method. 4026 and 4025 also skip blank
     * values, and 4426 (mileage) is kept only when it is a number greater than zero, which also
     * sets mileage type 0.
     */
    public static void setNjWorkInfo(NjWorkInfo workInfo, Map<String, String> jsonMap, String parentId) {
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
            workInfo.setPositionsSum(Integer.parseInt(jsonMap.get("4192")
            ));
        }
        workInfo.setIsData(jsonMap.get("isData"));
        if (jsonMap.containsKey("4035")) {
            workInfo.setJobArea(Double.parseDouble(jsonMap.get("4035")
            ));
        }
        workInfo.setJobEndTime(jsonMap.get("4037"));
        if (jsonMap.containsKey("4026") && StrUtil.isNotBlank(jsonMap.get("4026"))) {
            workInfo.setJobEquipment(Integer.parseInt(jsonMap.get("4026")));
        }
        if (jsonMap.containsKey("4038")) {
            workInfo.setJobStartLat(Double.parseDouble(jsonMap.get("4038")
            ));
        }
        if (jsonMap.containsKey("4039")) {
            workInfo.setJobStartLon(Double.parseDouble(jsonMap.get("4039")
            ));
        }
        workInfo.setJobStartTime(jsonMap.get("4036"));
        // When 4033 is missing, job time is computed in seconds from 4037 minus 4036. It stays
        // unset if the result does not fit in an int.
        if (jsonMap.containsKey("4033") && jsonMap.get("4033") != null) {
            workInfo.setJobTime(Integer.parseInt(jsonMap.get("4033")
            ));
        } else {
            long l = (DateUtil.parse(workInfo.getJobEndTime(), "yyyyMMddHHmmss").getTime() - DateUtil.parse(workInfo.getJobStartTime(), "yyyyMMddHHmmss").getTime());
            if (l / 1000 < Integer.MAX_VALUE) {
                workInfo.setJobTime((int) (l / 1000));
            }
        }
        if (jsonMap.containsKey("4025") && StrUtil.isNotBlank(jsonMap.get("4025"))) {
            workInfo.setJobType(Integer.parseInt(jsonMap.get("4025")));
        }
        if (jsonMap.containsKey("4027")) {
            workInfo.setJobWidth(Double.parseDouble(jsonMap.get("4027")
            ));
        }
        workInfo.setTIME(jsonMap.get("TIME"));
        workInfo.setUnit(jsonMap.get("unit"));
        if (jsonMap.containsKey("4029")) {
            workInfo.setUnitPrice(Double.parseDouble(jsonMap.get("4029")
            ));
        }
        // Uses the message's id when present, otherwise a random UUID.
        workInfo.setUuid(jsonMap.getOrDefault("id", UUID.randomUUID().toString()));
        workInfo.setVehicleTypeCode(jsonMap.get("3004"));

        if (jsonMap.containsKey("4190")) {
            workInfo.setAvgDepth(Double.parseDouble(jsonMap.get("4190")
            ));
        }
        if (jsonMap.containsKey("4191")) {
            workInfo.setAvgPercentOfPass(Double.parseDouble(jsonMap.get("4191")
            ));
        }

        if (jsonMap.containsKey("4211")) {
            workInfo.setStandardDepth(Double.parseDouble(jsonMap.get("4211")
            ));
        }
        if (jsonMap.containsKey("4197")) {
            workInfo.setAverageSprayDose(Double.parseDouble(jsonMap.get("4197")
            ));
        }
        if (jsonMap.containsKey("4198")) {
            workInfo.setTotalDose(Double.parseDouble(jsonMap.get("4198")
            ));
        }
        if (jsonMap.containsKey("4209")) {
            workInfo.setFlowCoefficient(Double.parseDouble(jsonMap.get("4209")
            ));
        }
        if (jsonMap.containsKey("4201")) {
            workInfo.setAvgFertilizationRate(Double.parseDouble(jsonMap.get("4201")
            ));
        }
        if (jsonMap.containsKey("4202")) {
            workInfo.setFertilizationTotal(Double.parseDouble(jsonMap.get("4202")
            ));
        }
        if (jsonMap.containsKey("4210")) {
            workInfo.setFertilizerDischargeCoefficient(Double.parseDouble(jsonMap.get("4210")
            ));
        }
        if (jsonMap.containsKey("4277")) {
            workInfo.setAverageYieldPerMu(Double.parseDouble(jsonMap.get("4277")
            ));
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
            String jobMileage = jsonMap.get("4426");
            if (NumberUtil.isNumber(jobMileage) && NumberUtil.parseNumber(jobMileage).doubleValue() > 0.0D) {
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
     * Local-run defaults: 5-second batches, job width 2.5, starting from the latest offsets.
     */
    private static String[] testArgs() {
        String durations = "5";
        String jobWidth = "2.5";
        String offset = "last";
        return new String[]{durations, jobWidth, offset};
    }

    /**
     * Mails the configured comma-separated recipient list an HTML body with the request map and
     * response as JSON. The subject is prefixed with the environment name resolved from mail.env.
     */
    private static void sendMail(Map<String, Object> requestMap, JSONObject responseJson) {
        EnvCode envCode = EnvCode.INSTANCE;
        String env = envCode.getName(props.getStr("mail.env"));
        String[] mailToList = props.getStr("mail.mailbox").split(",");
        MailUtil.sendMail(mailToList, env + "发送记亩kafka消息失败！", "request: " + JSONObject.toJSONString(requestMap) + "</br> response:" + JSONObject.toJSONString(responseJson), true);
    }

    /**
     * Messages are keyed by did. A send that fails or times out throws.
     */
    private static void sendMsg(String topic, String did, String msg) {
        try {
            // Waits for Kafka's answer, so that a failed send throws before the caller clears the run.
            kafkaProducerTool.send(topic, did, msg, 30L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // The checked failures are wrapped unchecked, so the error leaves sendKafka before the
            // Redis field and map entry are removed, and the run stays open.
            throw new IllegalStateException("kafka 消息发送失败", e);
        }
    }

}
