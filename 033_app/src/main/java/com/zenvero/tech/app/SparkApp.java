/*
 * Reads device records for a date range from text files, keeps only records from devices in a
 * Redis set that carry a 3014 value, and groups them by device in Spark. Each device's records are
 * sorted, reduced to one per distinct 3014 value, and scanned for 4031 state changes, with HBase
 * lookups used to find a start before the range or an end after it. Each completed interval is
 * sent to Kafka as a colon-joined message, and each acknowledged send is logged to HBase. The
 * static fields hold the settings, producer, mail tool and parser shared by every method.
 */
package com.zenvero.tech.app;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.util.FormatDirUtil;
import com.zenvero.tech.util.HbaseUtil;
import com.zenvero.tech.util.MailTool;
import com.zenvero.tech.util.MyDateUtil;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * 离线计算作业开始和完成状态
 */
public class SparkApp {

    /**
     * Loaded at class initialisation; the producer and parser below read their settings from it,
     * so it must stay declared first.
     */
    public static Props props = new Props("application.properties");
    /**
     * Static fields travel with no Spark closure; each JVM that loads this class builds its own
     * producer, which is what sendMsg uses inside the executor-side foreach.
     */
    private static KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));
    public static MailTool mailTool = MailTool.INSTANCE;
    /**
     * Parses SUBMIT-prefixed lines in both filterFunction and mapToJsonFunction.
     */
    private static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"));


    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf();
        // Argument order is startTime, numPartitions, endTime; with no arguments, checkArgs
        // substitutes test values and a local master.
        args = checkArgs(args, sparkConf);
        String startTime = FormatDirUtil.formatStartDate(args[0]);
        int numPartitions = Integer.parseInt(args[1]);
        String endTime = FormatDirUtil.formatEndDate(args[2]);
        //--- 广播变量 ---
        Set<String> didSet = RedisUtil.getDidSet();
        // Exits with status 1 before a Spark context exists, so an empty device set starts no job.
        if (CollUtil.isEmpty(didSet)) {
            StaticLog.error("平台计亩设备列表为空。");
            System.exit(1);
        }

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);
        // Broadcast so executors share one read-only copy of the device set instead of one per
        // task.
        Broadcast<Set<String>> didSetRef = jsc.broadcast(didSet);

        String canDir = FormatDirUtil.getCanDir(startTime, endTime);
        // coalesce lowers the partition count without a shuffle; each kept line becomes (did,
        // one-element array), and reduceByKey concatenates the arrays, so ["j1"] and ["j2"] for
        // device d1 become ["j1","j2"].
        jsc.textFile(canDir)
                .coalesce(numPartitions)
                .filter((line) -> SparkApp.filterFunction(didSetRef, line))
                .mapToPair(SparkApp::mapToJsonFunction)
                .reduceByKey((Function2<String[], String[], String[]> & Serializable) (v1, v2) -> ArrayUtil.addAll(v1, v2))
                .foreach(entry -> {
                    // Runs once per device on an executor; records are parsed and sorted as
                    // strings by 3014, with ties broken by TIME.
                    String did = entry._1;
                    //--- 时间排序 ---
                    Iterator<JSONObject> iterator = CollUtil.newArrayList(entry._2).stream()
                            .map(JSON::parseObject)
                            .sorted(Comparator.comparing((JSONObject json) -> json.getString("3014"))
                                    .thenComparing(o -> o.getString("TIME")))
                            .iterator();

                    // Holds one record per distinct 3014 value, the last one in sort order: sorted
                    // 3014 values t1,t1,t2 on records a,b,c yield [b,c].
                    List<JSONObject> dataList = new ArrayList<>();
                    // Set to the earliest record with a 4031 key, checking the first sorted record
                    // and every kept record.
                    JSONObject firstJson = null;

                    if (iterator.hasNext()) {
                        JSONObject preJsonObject = iterator.next();
                        String preGpaTime = preJsonObject.getString("3014");
                        if (preJsonObject.containsKey("4031")) {
                            firstJson = preJsonObject;
                        }
                        //---时间字符串去重 ---
                        while (iterator.hasNext()) {
                            JSONObject next = iterator.next();
                            String gpsTime = next.getString("3014");
                            // A changed 3014 value means the held record ends its group and is
                            // kept.
                            if (!gpsTime.equals(preGpaTime)) {
                                dataList.add(preJsonObject);
                                preGpaTime = gpsTime;
                                if (null == firstJson && preJsonObject.containsKey("4031")) {
                                    firstJson = preJsonObject;
                                }
                            }
                            // Equal 3014 values replace the held record, so the later TIME wins.
                            preJsonObject = next;
                        }
                        // The last held record has no successor to trigger the add above, so it is
                        // kept here.
                        dataList.add(preJsonObject);
                        if (null == firstJson && preJsonObject.containsKey("4031")) {
                            firstJson = preJsonObject;
                        }
                    }

                    // With no 4031 key, no job state can be followed; the device is logged, mailed
                    // about and skipped, and the return ends only this device's call.
                    if (null == firstJson) {
                        StaticLog.error("数据信息有异常，不包含作业开始结束标志位，设备号：{}，处理数据开始时间：{}，结束时间：{}", did, startTime, endTime);
                        SparkApp.mailTool.sendMail("数据信息有异常,不包含作业开始结束标志位", StrUtil.format("设备号：{}，处理数据开始时间：{}，结束时间：{}", did, startTime, endTime), false);
                        return;
                    }

                    boolean startFlag = false;
                    String jobStartTime = null;
                    String jobEndTime = null;

                    String v4031 = firstJson.getString("4031");
                    // A non-"0" earliest state means the job may have started before the range, so
                    // HBase is searched backward from did_startTime; row key "d1_t0" gives start
                    // time "t0". If the key is blank, the loop below opens the job instead.
                    if (!"0".equals(v4031)) {
                        //--- 第一条作业状态为开始，向前查找开始状态点 ---
                        String startRowKey = HbaseUtil.getFrontStartRowKey(did, did + "_" + startTime);
                        if (StrUtil.isNotBlank(startRowKey)) {
                            jobStartTime = startRowKey.split("_")[1];
                            startFlag = true;
                        }
                    }

                    // Non-"0" opens a job if none is open and moves its end forward; "0" closes it
                    // and sends. Records without 4031 are ignored. States 1,1,0,1 at t1..t4 send
                    // (t1,t2) and leave a job open from t4.
                    for (JSONObject jsonObject : dataList) {
                        if (jsonObject.containsKey("4031")) {
                            v4031 = jsonObject.getString("4031");
                            //--- 作业开始状态 ---
                            if (!"0".equals(v4031)) {
                                if (!startFlag) {
                                    startFlag = true;
                                    // 3014 is preferred, and TIME is used when 3014 is blank.
                                    jobStartTime = StrUtil.blankToDefault(jsonObject.getString("3014"), jsonObject.getString("TIME"));
                                }
                                jobEndTime = StrUtil.blankToDefault(jsonObject.getString("3014"), jsonObject.getString("TIME"));
                            } else {
                                //--- 作业结束状态 ---
                                if (startFlag) {
                                    // The end sent is the last non-"0" record's time, not the time
                                    // of the "0" record.
                                    finishFarmWork(did, jobStartTime, jobEndTime);
                                    startFlag = false;
                                }
                            }
                        }
                    }

                    // A job still open after the last record is closed with an end found by a
                    // forward HBase search; if none is found, it is reported and nothing is sent.
                    if (startFlag) {
                        String endRowKey = HbaseUtil.getBackEndRowKey(did, did + "_" + jobEndTime);
                        if (StrUtil.isBlank(endRowKey)) {
                            StaticLog.error("设备：{}，日期：{}，向后查询标志位信息为空", did, endTime);
                            SparkApp.mailTool.sendMail("设备向后查询标志位信息为空", "设备号：" + did + ",日期：" + endTime, false);
                        } else {
                            jobEndTime = endRowKey.split("_")[1];
                            finishFarmWork(did, jobStartTime, jobEndTime);
                        }
                    }
                });

        // foreach is a blocking action, so the context stops only after every device is processed.
        jsc.stop();
    }

    /**
     * (did,json)
     */
    @SuppressWarnings("unchecked")
    private static Tuple2<String, String[]> mapToJsonFunction(String line) {
        // SUBMIT lines are parsed and re-serialised as JSON, so the sort step sees a single
        // format; other lines are JSON already and pass through unchanged.
        if (line.startsWith("SUBMIT")) {
            Map<String, String> map = protocolSdk.parseProtocolString(line);
            String did = map.get("did");
            return new Tuple2(did, new String[]{JSONObject.toJSONString(map)});
        } else {
            JSONObject jsonObject = JSONObject.parseObject(line);
            String did = jsonObject.getString("did");
            return new Tuple2(did, new String[]{line});
        }
    }

    /**
     * 过滤设备
     */
    @SuppressWarnings("unchecked")
    private static Boolean filterFunction(Broadcast<Set<String>> didSetRef, String line) {
        // Blank lines, parse errors, empty maps, unknown or blank devices and records without a
        // 3014 key all return false; exceptions are logged so one bad line does not fail the task.
        if (StrUtil.isNotBlank(line)) {
            try {
                Set<String> value = didSetRef.value();
                if (!line.startsWith("SUBMIT")) {
                    JSONObject jsonObject = JSONObject.parseObject(line);
                    String did = jsonObject.getString("did");
                    return StrUtil.isNotBlank(did) && value.contains(did) && jsonObject.containsKey("3014");
                } else {
                    Map<String, String> map = protocolSdk.parseProtocolString(line);
                    if (MapUtil.isNotEmpty(map)) {
                        String did = map.get("did");
                        return StrUtil.isNotBlank(did) && value.contains(did) && map.containsKey("3014");
                    }
                }
            } catch (Exception e) {
                StaticLog.error(e);
            }
        }
        return false;
    }

    /**
     * 发送作业状态到 kafka
     */
    private static void finishFarmWork(String did, String jobStartTime, String jobEndTime) {
        // The current millisecond count serves as both the message serial and part of the HBase
        // log row key.
        String serialNumber = String.valueOf(System.currentTimeMillis());
        // Fields are did, start, end and serial, so d1, t1, t2 and 1000 give "d1:t1:t2:1000".
        String kafkaMsg = did + ":" + jobStartTime + ":" + jobEndTime + ":" + serialNumber;
        sendMsg("US_NOTIFY_JOB", kafkaMsg, serialNumber, did);
    }

    /**
     * Adds the two values only when both are non-blank; every entry after the first gets a "#"
     * prefix: ("a","b") then ("c","d") gives "a,b" and "#c,d".
     */
    private static void addLonAndLat(List<String> redisJobList, String v2602, String v2603) {
        if (StrUtil.isNotBlank(v2602) && StrUtil.isNotBlank(v2603)) {
            if (redisJobList.size() > 0) {
                redisJobList.add("#" + v2602 + "," + v2603);
            } else {
                redisJobList.add(v2602 + "," + v2603);
            }
        }
    }

    /**
     * The send is asynchronous, and the callback runs when the result is known.
     */
    private static void sendMsg(String topic, final String msg, final String serialNumber, final String did) {
        StaticLog.info("发送 kafka 数据:{}", msg);
        kafkaProducerTool.send(topic, msg, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {
                // On success, the message is recorded with type "0" in table calculation_log,
                // family f.
                Map<String, String> map = new HashMap<>();
                map.put("type", "0");
                map.put("msg", msg);
                map.put("did", did);
                DateTime dateTime = new DateTime();
                map.put("processingTime", dateTime.toString(DatePattern.NORM_DATETIME_MS_FORMAT));
                // Row key is reversed did, serial and the current millis: did "abc", serial 1000
                // and time 2000 give "cba_1000_2000".
                HbaseUtil.saveData("calculation_log", "f", StrUtil.reverse(did) + "_" + serialNumber + "_" + dateTime.getTime(), map);
            }
        });
    }

    /**
     * Checks only the count, not the content; exactly three values are required, and a non-numeric
     * numPartitions fails later in Integer.parseInt.
     */
    private static String[] checkArgs(String[] args, SparkConf sparkConf) {
        if (args.length == 0) {
            args = argsForTest();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
        } else {
            if (args.length != 3) {
                StaticLog.error("请输入正确参数：<startTime> <numPartitions> <endTime>");
                System.exit(1);
            }
        }
        return args;
    }

    /**
     * Supplies fixed values, used only when no arguments are given.
     */
    private static String[] argsForTest() {
        String startTime = "20201224";
        String numPartitions = "18";
        String endTime = "20201224";
        return new String[]{startTime, numPartitions, endTime};
    }

    /**
     * 拼接作业消息（不发送）
     */
    @Deprecated
    private static void sendFarmWorkMsg(String topic, JSONObject jsonObject) {
        // Writes 4040 into the caller's object, then builds "SUBMIT$1$<did>$REALTIME$TIME:<now>"
        // followed by ",key:value" for each numeric key with a non-blank value.
        jsonObject.put("4040", "2");
        StringBuilder sb = new StringBuilder()
                .append("SUBMIT$1$").append(jsonObject.getString("did"))
                .append("$REALTIME$TIME:").append(MyDateUtil.getTime());
        for (String key : jsonObject.keySet()) {
            if (NumberUtil.isNumber(key)) {
                String value = jsonObject.getString(key);
                if (StrUtil.isNotBlank(value)) {
                    sb.append(",").append(key).append(":").append(value);
                }
            }
        }
    }

    @Deprecated
    private static String addLonAndLat(List<String> redisJobList, List<Map<String, String>> dataList) {
        // Adds each record's 2602/2603 pair through the other overload, returns the last record's
        // 3014 or TIME (null for an empty list), and empties the caller's list.
        String jobEndTime = null;
        for (Map<String, String> map : dataList) {
            String v2602 = map.get("2602");
            String v2603 = map.get("2603");
            addLonAndLat(redisJobList, v2602, v2603);
            jobEndTime = StrUtil.blankToDefault(map.get("3014"), map.get("TIME"));
        }
        dataList.clear();
        return jobEndTime;
    }

}
