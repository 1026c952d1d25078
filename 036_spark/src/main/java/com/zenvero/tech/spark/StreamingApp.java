/*
 * Runs a Spark Streaming job that reads protocol strings from Kafka through a direct stream, keeps
 * only those that pass checkProtocolString, and groups each batch by the device id in the third
 * '$'-separated field. Each device's rows then go to one or more save methods, chosen by the tag
 * argument. These define per-device or per-vehicle tables and add rows through a TdUtil fetched
 * inside each partition, with one exec call per partition. The static fields are built when the
 * class loads and are shared by main and by the code that runs inside partitions. Consumed offsets
 * are written back through KafkaOffsetTool only after every partition of a batch has been handled.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.comparator.CompareUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.domain.Params3Enum;
import com.zenvero.tech.domain.Relation;
import com.zenvero.tech.domain.TdTable;
import com.zenvero.tech.util.TdUtil;

import config.cn.hutool.json.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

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
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class StreamingApp {

    static Log log = LogFactory.get();
    /**
     * Static fields initialise in the order written, and every field below reads its settings from
     * props, so this one must stay first.
     */
    public static Props props = new Props("application.properties");

    /**
     * Loaded from every spring-*.xml on the classpath when the class loads; the per-partition code
     * gets its TdUtil bean from this context.
     */
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");

    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(
            props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topics"),
            props.getStr("kafka.group.id"));

    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"));

    /**
     * Read in saveCanAndInternalV2 under keys built from the prefix p:r:d: and a device id.
     */
    public static StringRedisTemplateExt cluster = new RedisSDK().cluster(props.getStr("spring.redis.cluster.nodes"));

    static TdUtil tdUtil = applicationContext.getBean(TdUtil.class);

    /**
     * Takes five positional arguments: batch seconds, records per Kafka partition per second,
     * offset mode, number of reduce partitions and tag. With no arguments it uses testArgs and a
     * local master.
     */
    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        if (args == null || args.length == 0) {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            // This value is replaced a few lines below by args[1], which testArgs also sets to
            // 100.
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "100");
        }

        // With any count other than five the process exits with status 1 before a streaming
        // context exists.
        if (args.length != 5) {
            StaticLog.error("请输入正确参数：<durations>");
            System.exit(1);
        }
        //秒级别
        Duration durations = Durations.seconds(Long.parseLong(args[0]));
        //每批次拉多少条
        Integer ratePerPartition = Integer.parseInt(args[1]);
        // Spark caps each Kafka partition at this many records per second, so one partition gives
        // at most this value times the batch seconds per batch; with testArgs that is 100 × 10 =
        // 1000.
        sparkConf.set("spark.streaming.kafka.maxRatePerPartition", String.valueOf(ratePerPartition));

        //自动offset获取,0最开始 1最末尾
        int partition = Integer.parseInt(args[3]);
        String offset = args[2];
        String tag = args[4];

        Map<String, String> kafkaParams = new HashMap<>(2);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        //设置一批次消费消息体的大小
        kafkaParams.put("fetch.max.bytes", "104857600");

        // "0" replaces these committed group offsets with the earliest ones, "1" with the latest,
        // and any other value keeps them.
        Map<TopicAndPartition, Long> offset_map = kafkaOffsetTool.getCurrentGroupOffset();
        if (StrUtil.equals(offset, "0")) {
            offset_map = kafkaOffsetTool.getEarliestOffset();
        }
        if (StrUtil.equals(offset, "1")) {
            offset_map = kafkaOffsetTool.getLatestOffset();
        }
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset_map);

        // Each batch covers the given number of seconds, and the stream begins at the offsets in
        // offset_map.
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);

        // Each message becomes a (topic, value) pair, and its key is dropped; the Serializable
        // casts let Spark ship the lambdas to executors.
        KafkaUtils.createDirectStream(
                jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                (Class<Tuple2<String, String>>) (Class<?>) Tuple2.class,
                kafkaParams,
                offset_map,
                (Function<MessageAndMetadata<String, String>, Tuple2<String, String>> & Serializable) message -> new Tuple2<>(message.topic(), message.message())
        ).foreachRDD((VoidFunction<JavaRDD<Tuple2<String, String>>> & Serializable) rdd -> {
            // Offsets are read from this RDD at the end because only the RDD made by the direct
            // stream implements HasOffsetRanges; the RDDs returned by filter and reduceByKey do
            // not.
            JavaRDD<Tuple2<String, String>> kafkaRDD = rdd;
            kafkaRDD
                    .filter((Function<Tuple2<String, String>, Boolean> & Serializable) t -> {
                        //上下文无效，舍弃
                        return checkProtocolString(t._2.toString());
                    })
                            .mapToPair((PairFunction<Tuple2<String, String>, String, String[]> & Serializable) t -> {
                        String line = t._2.toString();
                        String[] split = line.split("\\$");
                        // The filter has already required exactly five fields, so index 2 exists
                        // and is the id matched by the regex there.
                        String did = split[2];
                        // Each line is wrapped in a one-element array so that reduceByKey can
                        // concatenate all lines of a device into one array, spread over args[3]
                        // partitions. The order inside a merged array is not fixed, which is why
                        // the save methods sort by TIME.
                        return new Tuple2<>(did, new String[]{line});

                    }).reduceByKey((Function2<String[], String[], String[]> & Serializable) (s1, s2) -> ArrayUtil.addAll(s1, s2),partition)
                    .foreachPartition((VoidFunction<Iterator<Tuple2<String, String[]>>> & Serializable) t -> {
                        // Partitions run at the same time: each builds its rows in a TdUtil of its own.
                        TdUtil tdUtil = applicationContext.getBean(TdUtil.class);
                        // "all" runs the three savers in turn. An unknown tag writes nothing, yet
                        // exec still runs and the offsets still advance.
                        t.forEachRemaining(s -> {
                            String did = s._1;
                            // Arrays.asList gives a fixed-size view over the array: the savers can
                            // sort it in place, but adding or removing would throw.
                            List<String> list = Arrays.asList(s._2);
                            if ("all".equals(tag)) {
                                saveGatewayInternalV2(tdUtil, did, list);
                                saveCanAndInternalV2(tdUtil, did, list);
                                saveDeviceInternal(tdUtil, did, list);
                            }
                            if ("gateway".equals(tag)) {
                                saveGatewayInternalV2(tdUtil, did, list);
                            }
                            if ("vehicle".equals(tag)) {
                                saveCanAndInternalV2(tdUtil, did, list);
                            }
                            if ("d_p".equals(tag)) {
                                saveDeviceInternal(tdUtil, did, list);
                            }

                        });
                        // Called once per partition, after the rows of all its devices have been
                        // added.
                        tdUtil.exec();
                    });
            //手动更新消费偏移量
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                // Runs in the driver after the foreachPartition job has finished. If any partition
                // throws, this loop is not reached and the batch's offsets are not written.
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        // start begins the batches; awaitTermination then blocks main until the context stops.
        jsc.start();
        jsc.awaitTermination();
    }

    /**
     * Splits a device's rows between vehicles by time. The Redis value for the device holds a
     * relations array whose entries give a vehicle id with start and end times. Each row whose
     * 3014 time falls inside an entry is assigned to that vehicle, and rows without 3014 or
     * outside every entry are dropped.
     */
    private static void saveCanAndInternalV2(TdUtil tdUtil, String did, List<String> list) {
        //车辆入库
        String relation = new JSONObject(cluster.opsForValue().get("p:r:d:" + did)).getStr("relations");
        // Without a non-blank JSON array, nothing is written for this device.
        if (StrUtil.isNotBlank(relation) && JSONUtil.isTypeJSONArray(relation)) {
            List<Relation> relationList = JSONUtil.parseArray(relation).toList(Relation.class);

            //按照TIME排序
            ListUtil.sort(list, (o1, o2) -> {
                // The 14 characters after the first "TIME:" form a yyyyMMddHHmmss value.
                // Equal-length digit strings sort the same as the times they spell, so a string
                // compare orders rows by time.
                String v1 = o1.split("TIME:")[1].substring(0, 14);
                String v2 = o2.split("TIME:")[1].substring(0, 14);
                return CompareUtil.compare(v1, v2);
            });

            //拆分车辆
            Map<String, List<String>> mp = new HashMap<>();

            for (String protocolRow : list) {
                if (protocolRow.contains("3014:")) {
                    // A value shorter than 14 characters makes substring throw, and nothing in
                    // this method catches it.
                    String gpsTime = protocolRow.split("3014:")[1].substring(0, 14);

                    for (Relation r : relationList) {
                        // Both bounds are inclusive and compared as strings. The break keeps only
                        // the first matching entry, so a row goes to at most one vehicle even when
                        // entries overlap.
                        if (CompareUtil.compare(r.getStartTime(), gpsTime) <= 0 && CompareUtil.compare(gpsTime, r.getEndTime()) <= 0) {
                            String vehicleId = String.valueOf(r.getVid());
                            if (!mp.containsKey(vehicleId)) {
                                mp.put(vehicleId, new ArrayList<>());
                            }
                            List<String> vs = mp.get(vehicleId);
                            vs.add(protocolRow);
                            break;
                        }
                    }

                }
            }

            // Both vehicle tables are filled from the same rows; HashMap order decides which
            // vehicle is written first.
            if (MapUtil.isNotEmpty(mp)) {
                for (Map.Entry<String, List<String>> e : mp.entrySet()) {
                    saveVehicleInternal(tdUtil, did, e);
                    saveVehicleCan(tdUtil, did, e);
                }
            }

        }
    }

    /**
     * Defines table v_c_<vehicle id> with a vin tag given a null value and a fixed column list,
     * then adds one row per protocol string.
     */
    private static void saveVehicleCan(TdUtil tdUtil, String did, Map.Entry<String, List<String>> e) {
        tdUtil.defineTable(new TdTable("frequent", "v_c", StrUtil.format("v_c_{}", e.getKey())) {
            {
                defineTag("vin", null);
                defineColumnName("3014");
                defineColumnName("TIME");
                defineColumnName("did");
                defineColumnName("params3");
                defineColumnName("2601");
                defineColumnName("2602");
                defineColumnName("2603");
                defineColumnName("2204");
                defineColumnName("2205");
                defineColumnName("4101");
                defineColumnName("4106");
                defineColumnName("4108");
                defineColumnName("4174");
                defineColumnName("4175");
                defineColumnName("4319");
                defineColumnName("4181");
                defineColumnName("4023");
                defineColumnName("4592");
                defineColumnName("4617");
                defineColumnName("4118");
                defineColumnName("4177");
                defineColumnName("4247");
                defineColumnName("4163");
                defineColumnName("3020");
                defineColumnName("3040");
                defineColumnName("4623");
                defineColumnName("4955");
                defineColumnName("4618");
                defineColumnName("4619");
                defineColumnName("4609");
                defineColumnName("2206");
                defineColumnName("4907");
                defineColumnName("4905");
                defineColumnName("4906");
                defineColumnName("4624");
                defineColumnName("4625");
                defineColumnName("4620");
                defineColumnName("4621");
                defineColumnName("4173");
                defineColumnName("4141");
                defineColumnName("4655");
                defineColumnName("3328");
                defineColumnName("4865");
                defineColumnName("5362");
                defineColumnName("5298");
                defineColumnName("4862");

            }
        });

        for (String row : e.getValue()) {
            try {
                // Parsing and the insert sit inside the try, so a failure skips only that row
                // after logging it.
                TreeMap<String, String> map = protocolSdk.parseProtocolString(row);
                tdUtil.insertRow(new HashMap<String, Object>() {
                    {
                        // Times become microseconds: yyyyMMddHHmmss is parsed to epoch
                        // milliseconds and multiplied by 1000. When 3014 is absent, the TIME value
                        // is used instead.
                        put("3014", DateUtil.parse(map.getOrDefault("3014", map.get("TIME")), "yyyyMMddHHmmss").getTime() * 1000);
                        put("TIME", DateUtil.parse(map.get("TIME"), "yyyyMMddHHmmss").getTime() * 1000);
                        put("did", did);
                        // A missing params3 is looked up as ERROR; valueOf throws for a name with
                        // no matching constant, so such a row is logged and skipped.
                        put("params3", Params3Enum.valueOf(map.getOrDefault("params3", "ERROR")).getCode());
                        // These keys mirror the column names defined above one for one, so a new
                        // column needs an entry in both lists.
                        put("2601", map.get("2601"));
                        put("2602", map.get("2602"));
                        put("2603", map.get("2603"));
                        put("2204", map.get("2204"));
                        put("2205", map.get("2205"));
                        put("4101", map.get("4101"));
                        put("4106", map.get("4106"));
                        put("4108", map.get("4108"));
                        put("4174", map.get("4174"));
                        put("4175", map.get("4175"));
                        put("4319", map.get("4319"));
                        put("4181", map.get("4181"));
                        put("4023", map.get("4023"));
                        put("4592", map.get("4592"));
                        put("4617", map.get("4617"));
                        put("4118", map.get("4118"));
                        put("4177", map.get("4177"));
                        put("4247", map.get("4247"));
                        put("4163", map.get("4163"));
                        put("3020", map.get("3020"));
                        put("3040", map.get("3040"));
                        put("4623", map.get("4623"));
                        put("4955", map.get("4955"));
                        put("4618", map.get("4618"));
                        put("4619", map.get("4619"));
                        put("4609", map.get("4609"));
                        put("2206", map.get("2206"));
                        put("4907", map.get("4907"));
                        put("4905", map.get("4905"));
                        put("4906", map.get("4906"));
                        put("4624", map.get("4624"));
                        put("4625", map.get("4625"));
                        put("4620", map.get("4620"));
                        put("4621", map.get("4621"));
                        put("4173", map.get("4173"));
                        put("4141", map.get("4141"));
                        put("4655", map.get("4655"));
                        put("3328", map.get("3328"));
                        put("4865", map.get("4865"));
                        put("5362", map.get("5362"));
                        put("5298", map.get("5298"));
                        put("4862", map.get("4862"));
                    }
                });
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    /**
     * Keeps the raw protocol string per vehicle in v_i_<vehicle id>, with the 3014 time (or TIME
     * when 3014 is absent) in microseconds.
     */
    private static void saveVehicleInternal(TdUtil tdUtil, String did, Map.Entry<String, List<String>> e) {
        tdUtil.defineTable(new TdTable("frequent", "v_i", StrUtil.format("v_i_{}", e.getKey())) {
            {
                defineTag("vin", null);
                defineColumnName("3014");
                defineColumnName("did");
                defineColumnName("protocol");
                defineColumnName("TIME");
            }
        });
        for (String row : e.getValue()) {
            // Parsing happens outside the try, so an exception from parseProtocolString leaves
            // this method, unlike a failure in the insert below.
            TreeMap<String, String> map = protocolSdk.parseProtocolString(row);
            try {
                tdUtil.insertRow(new HashMap<String, Object>() {
                    {
                        // DateUtil.parse without a pattern detects the format from the string
                        // itself, unlike the fixed yyyyMMddHHmmss used in saveVehicleCan.
                        put("3014", DateUtil.parse(map.getOrDefault("3014", map.get("TIME"))).getTime() * 1000);
                        put("did", did);
                        put("protocol", row);
                        put("TIME", DateUtil.parse(map.get("TIME")).getTime() * 1000);
                    }
                });
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    /**
     * Stores every row of the device, with no 3014 check, in d_i_<did> keyed by TIME; rows that
     * share a second are spread over distinct microseconds.
     */
    private static void saveGatewayInternalV2(TdUtil tdUtil, String did, List<String> list) {
        //按照TIME排序
        ListUtil.sort(list, (o1, o2) -> {
            String v1 = o1.split("TIME:")[1].substring(0, 14);
            String v2 = o2.split("TIME:")[1].substring(0, 14);
            return CompareUtil.compare(v1, v2);
        });

        tdUtil.defineTable(new TdTable("frequent", "d_i", StrUtil.format("d_i_{}", did)) {
            {
                defineTag("did", did);
                defineColumnName("TIME");
                defineColumnName("protocol");
            }
        });

        // us counts the rows already seen in the current second. For example, TIME values T, T, T,
        // T+1s are stored as T, T+1µs, T+2µs and then T+1,000,000µs, and us resets to 1 at the new
        // second.
        long us = 1;
        long preTime = 0;
        for (String row : list) {
            // There is no try here, so a TIME that cannot be parsed makes the exception leave this
            // method.
            long t = DateUtil.parse(row.split("TIME:")[1].substring(0, 14), "yyyyMMddHHmmss").getTime() * 1000;
            // preTime keeps the first, unshifted timestamp of a run, so later repeats still
            // compare equal to it.
            if (preTime == t) {
                t = t + us;
                us++;
            } else {
                preTime = t;
                us = 1;
            }
            long finalT = t;
            tdUtil.insertRow(new HashMap<String, Object>() {
                {
                    put("TIME", finalT);
                    put("protocol", row);
                }
            });
        }

    }

    /**
     * Writes rows that carry 3014 to d_p_<did>, keyed by the 3014 time in microseconds and holding
     * the raw string; rows without 3014 are skipped.
     */
    private static void saveDeviceInternal(TdUtil tdUtil, String did, List<String> list) {
        //按照TIME排序
        ListUtil.sort(list, (o1, o2) -> {
            String v1 = o1.split("TIME:")[1].substring(0, 14);
            String v2 = o2.split("TIME:")[1].substring(0, 14);
            return CompareUtil.compare(v1, v2);
        });

        tdUtil.defineTable(new TdTable("frequent", "d_p", StrUtil.format("d_p_{}", did)) {
            {
                defineTag("did", did);
                defineColumnName("3014");
                defineColumnName("protocol");
            }
        });
        for (String row : list) {
            if (row.contains("3014:")) {
                try {
                    // A 3014 value that is too short or cannot be parsed is caught here, so only
                    // that row is lost.
                    long t = DateUtil.parse(row.split("3014:")[1].substring(0, 14), "yyyyMMddHHmmss").getTime() * 1000;
                    tdUtil.insertRow(new HashMap<String, Object>() {
                        {
                            put("3014", t);
                            put("protocol", row);
                        }
                    });
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }

    }

    /**
     * Accepts a line only if all of these hold: it is non-blank, at most 4000 characters long and
     * has exactly five '$' fields. The id in the third field must match the regex, and the fifth
     * field must carry a numeric TIME inside the time window.
     */
    private static Boolean checkProtocolString(String protocolString) {
        //判断上下文是否有效 未来一小时
        String nowDateTime = DateTime.now().offset(DateField.HOUR, 1).toString("yyyyMMddHHmmss");
        //过去五年以内
        String fiveYearsAgo = DateTime.now().offset(DateField.YEAR, -5).toString(DatePattern.PURE_DATETIME_FORMAT);
        if (StrUtil.isBlank(protocolString)) {
            return false;
        }
        if (protocolString.length() > 4000) {
            log.error("protocolStr is too long:{}", protocolString);
            return false;
        }
        // String.split drops trailing empty strings, so "a$b$c$d$" yields four fields and is
        // rejected.
        String[] params = protocolString.split("\\$");
        if (params.length != 5) {
            return false;
        }
        String did = params[2];
        // The id needs at least two letters or digits, with at most one space and not at either
        // end: "ab" and "a b" pass, while "a" fails.
        if (!ReUtil.isMatch("[a-zA-Z0-9]+[ ]?[a-zA-Z0-9]+", did)) {
            return false;
        }

        String time = null;
        //canTime 严格判断
        String p3014 = null;

        // Pairs are split on ':', and a pair that does not give exactly two parts, such as a value
        // containing ':', is ignored. The loop stops as soon as both TIME and 3014 have been seen.
        for (String kv : params[4].split(",")) {
            String[] keyValue = kv.split(":");
            if (keyValue.length == 2) {
                String k = keyValue[0];
                String v = keyValue[1];
                if (k.equals("TIME")) {
                    time = v;
                } else if (k.equals("3014")) {
                    p3014 = v;
                }
                if (time != null && p3014 != null) {
                    break;
                }
            }
        }

        //can 过期和大于未来 直接舍弃
        if (NumberUtil.isNumber(p3014)) {
            if (CompareUtil.compare(p3014, fiveYearsAgo) < 0) {
                return false;
            }
            if (CompareUtil.compare(p3014, nowDateTime) > 0) {
                return false;
            }
        }
        //TIME 存在并且有效
        if (NumberUtil.isNumber(time)) {
            if (CompareUtil.compare(time, fiveYearsAgo) < 0) {
                return false;
            }
            if (CompareUtil.compare(time, nowDateTime) > 0) {
                return false;
            }
            return true;
        }
        // Reached when TIME is absent or not a number.
        return false;

    }

    /**
     * Values are in the order main parses them; the fourth sets the number of partitions used by
     * reduceByKey.
     */
    private static String[] testArgs() {
        String durations = "10";
        String batch = "100";
        String offset = "1";
        //分区个数
        String partition = "8";
        //可选: all, gateway, vehicle, d_p
        String tag = "all";
        return new String[]{durations, batch, offset, partition, tag};
    }

}
