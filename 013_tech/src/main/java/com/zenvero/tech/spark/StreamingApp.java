/*
 * Runs a Spark Streaming job that reads text lines from Kafka and keeps those whose '$'-separated
 * layout and "3014:" timestamp pass its checks. It groups the kept lines by their third '$' field,
 * the did, and writes them through TaosUtil. Each micro-batch looks up every did's business record
 * in Redis under "relation:<did>" and broadcasts the results. It then runs two per-partition
 * writers in order: saveProtocolFunc stores the raw lines in vehicle_internal and saveScanFunc
 * stores parsed fields in vehicle_can, each into a subtable named by the business id. Consumer
 * offsets are written back through kafkaOffsetTool only after both writers finish.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.google.common.collect.Lists;
import com.zenvero.tech.domain.BusinessInfoEntity;
import com.zenvero.tech.domain.Params3Enum;
import com.zenvero.tech.util.TaosUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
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

import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class StreamingApp {

    /**
     * Marker that comes before a 14-character yyyyMMddHHmmss timestamp; the filter and
     * saveProtocolFunc both read the 14 characters after its first occurrence.
     */
    private static final String N3014 = "3014:";
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingApp.class);
    /**
     * Every connection setting below is read from these props, so this field must stay first:
     * static initializers run in textual order, and each JVM that loads the class builds its own
     * set of clients.
     */
    public static Props props = new Props("application.properties");
    //手动管理offset
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    /**
     * Built from the zookeeper, kafka, topics and group settings; main uses it both to pick the
     * starting offsets and to record progress after each batch.
     */
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
    /**
     * Used by saveScanFunc to turn a protocol line into a key-to-value TreeMap; configured from
     * config.url.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"));
    /**
     * Looked up from the Spring context declared above, so it depends on that field being
     * initialized first.
     */
    public static TaosUtil taosUtil = applicationContext.getBean(TaosUtil.class);

    /**
     * Redis cluster client used on the driver for the did lookups and for the relation:notify
     * hash.
     */
    public static StringRedisTemplateExt cluster = new RedisSDK().cluster(props.getStr("spring.redis.cluster.nodes"));

    public static JavaMailSender mailSender = applicationContext.getBean(JavaMailSender.class);

    /**
     * Takes four arguments: the batch interval in seconds, the flush size for the writers, the
     * offset mode, and the partition count for reduceByKey. With no arguments it runs locally on
     * all cores with testArgs and caps each Kafka partition at 100 records per second.
     */
    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        if (args == null || args.length == 0) {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "100");
        } else {
            // Any count other than four stops the process with status 1 before any context is
            // built.
            if (args.length != 4) {
                StaticLog.error("请输入正确参数：<durations>");
                System.exit(1);
            }
        }

        // A non-numeric value here or in the batch or partition argument throws
        // NumberFormatException and ends main.
        Duration seconds = Durations.seconds(Long.parseLong(args[0]));
        int batch = Integer.parseInt(args[1]);
        // The offset mode is compared as a string, so "00" counts as neither "0" nor "1" and
        // resumes from the group offsets.
        String ofe = args[2];
        int partition = Integer.parseInt(args[3]);

        Map<String, String> kafkaParams = new HashMap<>(2);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        // The group's current offsets are fetched in every case; mode "0" replaces them with the
        // earliest offsets and mode "1" with the latest.
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        if (StrUtil.equals(ofe, "0")) {
            offset = kafkaOffsetTool.getEarliestOffset();
        }
        if (StrUtil.equals(ofe, "1")) {
            offset = kafkaOffsetTool.getLatestOffset();
        }
        // The chosen map goes through fixToopicAndPartitionOffsets before it seeds the stream.
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, seconds);
        JavaSparkContext javaSparkContext = jsc.sparkContext();
        // The direct stream starts at the offsets chosen above and turns each record into (topic,
        // message); only the message is used later.
        JavaInputDStream<Tuple2<String, String>> messages = KafkaUtils.createDirectStream(jsc, String.class, String.class, StringDecoder.class, StringDecoder.class, (Class<Tuple2<String, String>>) (Class<?>) Tuple2.class, kafkaParams, offset,
                (Function<MessageAndMetadata<String, String>, Tuple2<String, String>>) msg -> new Tuple2<>(msg.topic(), msg.message()));
        // This body runs on the driver once per batch interval, while the filter, map and writer
        // functions it passes on run on executors.
        messages.foreachRDD(kafkaRDD -> {

            // A line is kept only if it passes every nested check; any other path, including an
            // exception, returns false. For example, a 5-field line with "3014:" followed by 14
            // digits starting with '2' is kept when that time lies from five years ago up to one
            // day ahead, with both ends inclusive.
            JavaPairRDD<String, String[]> cache = kafkaRDD.filter((Function<Tuple2<String, String>, Boolean>) tup -> {
                tup._1.toString();
                String line = tup._2.toString();
                try {
                    // The regex admits only printable ASCII, space through tilde, so lines with
                    // tabs, newlines or non-ASCII characters are dropped.
                    if (StrUtil.isNotBlank(line) && ReUtil.isMatch("[\\x20-\\x7e]*", line)) {
                        // Lines over 4000 characters are logged in full and dropped; 4000 is also
                        // the width given for the protocol column in the vehicle_internal insert.
                        if (line.length() > 4000) {
                            LOGGER.error("error_line:{}", line);
                            return false;
                        }
                        // String.split drops trailing empty strings, so a line whose last fields
                        // are empty yields fewer than 5 parts and fails the length check.
                        String[] split = line.split("\\$");
                        if (split.length == 5 && StrUtil.isNotBlank(split[2])) {
                            if (line.contains(N3014)) {
                                // If fewer than 14 characters follow the first "3014:", substring
                                // throws and the catch below turns that into false.
                                String c3014 = line.split(N3014)[1].substring(0, 14);
                                if (c3014.startsWith("2")) {
                                    // Parsing uses an explicit pattern; an unparseable value
                                    // throws and is dropped the same way.
                                    DateTime yyyyMMddHHmmss = DateUtil.parse(c3014, "yyyyMMddHHmmss");
                                    DateTime fiveYearsAgo = new DateTime().offset(DateField.YEAR, -5);
                                    // The window bounds are recomputed for every line, so they
                                    // move with the clock during a batch.
                                    DateTime now = DateTime.now().offset(DateField.DAY_OF_YEAR, 1);
                                    if (fiveYearsAgo.isBeforeOrEquals(yyyyMMddHHmmss) && yyyyMMddHHmmss.isBeforeOrEquals(now)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }).mapToPair(tup -> {
                String line = tup._2.toString();
                // Same split as the filter, so index 2 is the third '$' field even when earlier
                // fields are empty.
                String[] split = line.split("\\$");
                String did = split[2];
                return new Tuple2<>(did, new String[]{line});
            }).reduceByKey((s1, s2) -> (String[]) ArrayUtil.addAll(s1, s2), partition).cache();

            // All dids of the batch are collected to the driver as Redis keys of the form
            // "relation:<did>".
            List<String> dids = cache.keys().map(did -> ("relation:" + did)).collect();
            Map<String, String> didInfoMap = new HashMap<>();
            // Each returned key is split on ':' to recover the did, e.g. "relation:D1" gives "D1".
            cluster.mgetByKeys(dids).forEach((k, v) -> didInfoMap.put(k.split(":")[1], v));
            // A did with a blank record is added to the relation:notify hash with value "1";
            // putIfAbsent leaves an existing entry as it is, so repeated batches do not overwrite
            // it.
            didInfoMap.forEach((k, v) -> {
                if (StrUtil.isBlank(v)) {
                    cluster.boundHashOps("relation:notify").putIfAbsent(k, "1");
                }
            });

            // The did-to-JSON map is broadcast so executors read it without calling Redis; both
            // writers skip any did whose entry is missing or blank.
            Broadcast<Map<String, String>> broadcast = javaSparkContext.broadcast(didInfoMap);
            // The two writers run as separate Spark jobs over the cached data, raw protocol lines
            // first and parsed fields second.
            cache.foreachPartition(saveProtocolFunc(broadcast, batch));

            cache.foreachPartition(saveScanFunc(broadcast, batch));

            // Unpersist comes only after both jobs, since each one reads the cache.
            cache.unpersist();

            // If either writer job throws, this loop is not reached and the offsets of this batch
            // are not recorded.
            OffsetRange[] offsetRanges = ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges();
            for (OffsetRange offsetRange : offsetRanges) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });

        // start begins the batches; awaitTermination blocks main until the context stops or fails.
        jsc.start();
        jsc.awaitTermination();
    }

    /**
     * Returns a per-partition writer that buffers the 3014 time, the raw line and the TIME value
     * as three parallel lists and flushes them to vehicle_internal. The buffers are created once
     * per partition, but each did's leftover rows are flushed before the next did starts, so a
     * flush never mixes dids. Example with batch 100 and 250 valid rows for one did: 101 rows are
     * flushed twice inside the loop and the last 48 at the end.
     */
    private static VoidFunction<Iterator<Tuple2<String, String[]>>> saveProtocolFunc(Broadcast<Map<String, String>> broadcast, int batch) {
        return part -> {
            ArrayList<Long> c3014List = Lists.newArrayList();
            ArrayList<String> cProtocolList = Lists.newArrayList();
            ArrayList<Long> cTimeList = Lists.newArrayList();
            part.forEachRemaining(tup -> {
                List<String> dataList = CollUtil.newArrayList(tup._2);
                String did = tup._1;
                Map<String, String> vinDidMap = broadcast.value();
                String info = vinDidMap.get(did);
                // A did with no entry or a blank entry in the broadcast map is skipped entirely.
                if (vinDidMap.containsKey(did) && StrUtil.isNotBlank(info)) {
                    // The JSON record supplies the table name and the tag values for the insert.
                    BusinessInfoEntity businessInfo = JSONUtil.toBean(info, BusinessInfoEntity.class);
                    for (String line : dataList) {
                        // These checks are stricter than the filter: both ends are exclusive, and
                        // the "TIME:" value must also fall in the window. Rows outside are left
                        // out of the buffers, as are lines without "TIME:". Nothing here catches a
                        // parse failure.
                        if (!line.contains("TIME:")) {
                            continue;
                        }
                        // Both values are the 14 characters after the first match of their marker,
                        // parsed by DateUtil's format detection rather than an explicit pattern.
                        String gpsTimeStr = line.split(N3014)[1].substring(0, 14);
                        String timeStr = line.split("TIME:")[1].substring(0, 14);
                        DateTime gpsTime = DateUtil.parse(gpsTimeStr);
                        DateTime gwTime = DateUtil.parse(timeStr);
                        if (gpsTime.isAfter(new DateTime().offset(DateField.YEAR, -5))
                                && gpsTime.isBefore(new DateTime().offset(DateField.DAY_OF_YEAR, 1))
                                && gwTime.isAfter(new DateTime().offset(DateField.YEAR, -5))
                                && gwTime.isBefore(new DateTime().offset(DateField.DAY_OF_YEAR, 1))) {
                            // The three lists are appended together so that index i in each one
                            // belongs to the same row, which the column binding relies on.
                            c3014List.add(gpsTime.getTime());
                            cProtocolList.add(line);
                            cTimeList.add(gwTime.getTime());
                        }

                        // The check runs after every line that has "TIME:", so a flush happens as
                        // soon as the buffer holds batch + 1 rows.
                        if (c3014List.size() > batch) {
                            extracted(line, businessInfo, c3014List, cProtocolList, cTimeList, did);
                        }
                    }

                    // The leftovers of this did are flushed here so that the next did's table
                    // receives only its own rows.
                    if (!c3014List.isEmpty()) {
                        extracted(dataList.get(0), businessInfo, c3014List, cProtocolList, cTimeList, did);
                    }
                }
            });
        };
    }

    /**
     * Inserts the buffered rows into the business id's subtable under vehicle_internal.t, with the
     * USING clause giving the five tags, and then clears all three lists. The line and
     * businessInfo go to TaosUtil.execute along with the SQL and the binding callback.
     */
    private static void extracted(String line, BusinessInfoEntity businessInfo, ArrayList<Long> c3014List, ArrayList<String> cProtocolList, ArrayList<Long> cTimeList, String did) {
        taosUtil.execute(line, businessInfo,
                "insert into ? using vehicle_internal.t (group_path, group_id, did,vin, vehicle_type_id) tags (?,?,?,?,?) (`3014`,protocol,`TIME`) values (?,?,?)"
                , s -> {
                    // The subtable name is bound without a database prefix, so the database is
                    // selected first.
                    s.execute("use vehicle_internal");
                    // The id is wrapped in backticks, e.g. id 42 becomes `42`.
                    s.setTableName(StrUtil.format("`{}`", businessInfo.getId()));
                    // Tags bind in the order group_path, group_id, did, vin, vehicle_type_id, and
                    // a blank value is bound as "" rather than null.
                    if (StrUtil.isNotBlank(businessInfo.getGroupPath())) {
                        s.setTagString(0, businessInfo.getGroupPath());
                    } else {
                        s.setTagString(0, "");
                    }
                    if (StrUtil.isNotBlank(businessInfo.getGroupId())) {
                        s.setTagString(1, businessInfo.getGroupId());
                    } else {
                        s.setTagString(1, "");
                    }
                    // In this insert the did tag comes from the grouping key, not from the
                    // business record.
                    s.setTagString(2, did);
                    if (StrUtil.isNotBlank(businessInfo.getVin())) {
                        s.setTagString(3, businessInfo.getVin());
                    } else {
                        s.setTagString(3, "");
                    }
                    if (StrUtil.isNotBlank(businessInfo.getVehicleTypeId())) {
                        s.setTagString(4, businessInfo.getVehicleTypeId());
                    } else {
                        s.setTagString(4, "");
                    }
                    // Indexes follow the SQL column list: 3014, protocol, TIME. 4000 is the width
                    // passed for the protocol strings.
                    s.setTimestamp(0, c3014List);
                    s.setString(1, cProtocolList, 4000);
                    s.setTimestamp(2, cTimeList);
                });
        // The lists are cleared in place because the caller keeps using the same instances for the
        // rows that follow.
        cTimeList.clear();
        c3014List.clear();
        cProtocolList.clear();
    }

    /**
     * Defaults for local runs: 10-second batches, flush size 100, offset mode "1" (latest), and 8
     * reduce partitions.
     */
    private static String[] testArgs() {
        String durations = "10";
        String batch = "100";
        String offset = "1";
        String partition = "8";

        return new String[]{durations, batch, offset, partition};
    }

    /**
     * Returns a per-partition writer that parses each line with protocolSdk and buffers one value
     * per column in parallel lists, one entry for each line that has both 3014 and TIME. It
     * flushes to vehicle_can using the same batch + 1 rule and per-did leftover flush as
     * saveProtocolFunc. Unlike that writer, it applies no time window beyond the stream filter.
     */
    public static VoidFunction<Iterator<Tuple2<String, String[]>>> saveScanFunc(Broadcast<Map<String, String>> vinDidMapBroadcast, int batch) {
        return part -> {
            ArrayList<Long> c3014List = Lists.newArrayList();
            ArrayList<Long> cTimeList = Lists.newArrayList();
            ArrayList<Byte> cParamsList = Lists.newArrayList();
            ArrayList<Byte> c2601List = Lists.newArrayList();
            ArrayList<Double> c2602List = Lists.newArrayList();
            ArrayList<Double> c2603List = Lists.newArrayList();
            ArrayList<Double> c2205List = Lists.newArrayList();
            ArrayList<Double> c4108List = Lists.newArrayList();
            ArrayList<Double> c4174List = Lists.newArrayList();
            ArrayList<Double> c4175List = Lists.newArrayList();
            ArrayList<Integer> c4319List = Lists.newArrayList();
            ArrayList<Double> c4181List = Lists.newArrayList();
            ArrayList<Double> c4023List = Lists.newArrayList();
            ArrayList<Double> c4592List = Lists.newArrayList();
            ArrayList<Double> c4617List = Lists.newArrayList();
            ArrayList<Double> c4101List = Lists.newArrayList();
            ArrayList<Double> c4118List = Lists.newArrayList();
            ArrayList<Double> c4163List = Lists.newArrayList();
            ArrayList<Double> c4177List = Lists.newArrayList();
            ArrayList<Double> c4247List = Lists.newArrayList();
            ArrayList<Byte> c3020List = Lists.newArrayList();
            ArrayList<String> c2810List = Lists.newArrayList();
            ArrayList<String> didList = Lists.newArrayList();

            // The broadcast value is read once per partition and shared by every did in it.
            Map<String, String> vinDidMap = vinDidMapBroadcast.value();
            part.forEachRemaining(tup -> {
                String did = tup._1;
                String info = vinDidMap.get(did);
                if (vinDidMap.containsKey(did) && StrUtil.isNotBlank(info)) {
                    BusinessInfoEntity businessInfo = JSONUtil.toBean(info, BusinessInfoEntity.class);
                    String[] data = tup._2;
                    ArrayList<String> dataList = CollUtil.newArrayList(data);
                    dataList.forEach(line -> {
                        // A line that the parser returns as empty, or that lacks 3014 or TIME,
                        // adds no row but still reaches the flush check.
                        TreeMap<String, String> map = protocolSdk.parseProtocolString(line);
                        if (MapUtil.isNotEmpty(map) && map.containsKey("3014") && map.containsKey("TIME")) {
                            String s3014 = map.get("3014");
                            String sTime = map.get("TIME");
                            String s1 = map.get("2601");
                            String s2 = map.get("2602");
                            String s3 = map.get("2603");
                            String s4 = map.get("2205");
                            String s5 = map.get("4108");
                            String s6 = map.get("4174");
                            String s7 = map.get("4175");
                            String s8 = map.get("4319");
                            String s9 = map.get("4181");
                            String s10 = map.get("4023");
                            String s11 = map.get("4592");
                            String s12 = map.get("4617");
                            String s13 = map.get("4101");
                            String s14 = map.get("4118");
                            String s15 = map.get("4163");
                            String s16 = map.get("2810");
                            String s17 = map.get("4177");
                            String s18 = map.get("4247");
                            String s19 = map.get("3020");

                            // Both timestamps use an explicit yyyyMMddHHmmss pattern; a key that
                            // is present with a null value gives a null timestamp.
                            c3014List.add(s3014 == null ? null : DateUtil.parse(s3014, "yyyyMMddHHmmss").getTime());
                            cTimeList.add(sTime == null ? null : DateUtil.parse(sTime, "yyyyMMddHHmmss").getTime());
                            // A missing params3 is looked up as "ERROR"; Enum.valueOf throws
                            // IllegalArgumentException for any name that is not a Params3Enum
                            // constant, and that ends the partition.
                            cParamsList.add(Params3Enum.valueOf(map.getOrDefault("params3", "ERROR")).getCode());
                            // When not numeric, 2601 falls back to 1 and 3020 falls back to 0; a
                            // numeric value with a fraction or outside the byte range makes
                            // Byte.valueOf throw.
                            c2601List.add(NumberUtil.isNumber(s1) ? Byte.valueOf(s1) : Byte.valueOf("1"));
                            // Fields that are not numbers, including missing ones, become null
                            // through getDouble.
                            c2602List.add(getDouble(s2));
                            c2603List.add(getDouble(s3));
                            c2205List.add(getDouble(s4));
                            c4108List.add(getDouble(s5));
                            c4174List.add(getDouble(s6));
                            c4175List.add(getDouble(s7));
                            c4319List.add(getInt(s8));
                            c4181List.add(getDouble(s9));
                            c4023List.add(getDouble(s10));
                            c4592List.add(getDouble(s11));
                            c4617List.add(getDouble(s12));
                            c4101List.add(getDouble(s13));
                            c4118List.add(getDouble(s14));
                            // 4163 is null when it is blank, equal to "FF", or 10 or more
                            // characters long; any other text goes to parseDouble, which throws on
                            // non-numeric input such as "AB".
                            c4163List.add((StrUtil.isBlank(s15) || StrUtil.equals(s15, "FF") || StrUtil.length(s15) >= 10) ? null : Double.parseDouble(s15));
                            c4177List.add(getDouble(s17));
                            c4247List.add(getDouble(s18));
                            c3020List.add(NumberUtil.isNumber(s19) ? Byte.valueOf(s19) : Byte.valueOf("0"));
                        }

                        // Each append above adds one entry to each of the 21 bound lists, so the
                        // buffered row count can be read from c3014List alone.
                        if (c3014List.size() > batch) {
                            extracted(line, businessInfo, c3014List, cTimeList, cParamsList, c2601List, c2602List, c2603List, c2205List, c4108List, c4174List, c4175List, c4319List, c4181List, c4023List, c4592List, c4617List, c4101List, c4118List, c4163List,c2810List,didList, c4177List, c4247List, c3020List);
                        }
                    });

                    // The leftovers of this did are flushed before the next did, as in
                    // saveProtocolFunc.
                    if (c3014List.size() > 0) {
                        extracted(dataList.get(0), businessInfo, c3014List, cTimeList, cParamsList, c2601List, c2602List, c2603List, c2205List, c4108List, c4174List, c4175List, c4319List, c4181List, c4023List, c4592List, c4617List, c4101List, c4118List, c4163List,c2810List,didList, c4177List, c4247List, c3020List);
                    }
                }
            });
        };
    }

    /**
     * Example: "12.5" gives 12.5, while "FF", blank or null gives null.
     */
    private static Double getDouble(String value) {
        return NumberUtil.isNumber(value) ? Double.parseDouble(value) : null;
    }

    /**
     * Accepts integers only: "7" gives 7, while "7.5" gives null.
     */
    private static Integer getInt(String value) {
        return NumberUtil.isInteger(value) ? Integer.parseInt(value) : null;
    }

    /**
     * Writes the buffered rows to the business id's subtable under vehicle_can.t, binding 21
     * columns after the table name and five tags, and then clears the bound lists.
     */
    private static void extracted(String line, BusinessInfoEntity businessInfo, ArrayList<Long> c3014List, ArrayList<Long> cTimeList, ArrayList<Byte> cParamsList, ArrayList<Byte> c2601List, ArrayList<Double> c2602List, ArrayList<Double> c2603List, ArrayList<Double> c2205List, ArrayList<Double> c4108List, ArrayList<Double> c4174List, ArrayList<Double> c4175List, ArrayList<Integer> c4319List, ArrayList<Double> c4181List, ArrayList<Double> c4023List, ArrayList<Double> c4592List, ArrayList<Double> c4617List, ArrayList<Double> c4101List, ArrayList<Double> c4118List, ArrayList<Double> c4163List, ArrayList<String> c2810List,ArrayList<String> didList, ArrayList<Double> c4177List, ArrayList<Double> c4247List, ArrayList<Byte> c3020List) {
        taosUtil.execute(line, businessInfo,
                "insert into ? USING vehicle_can.t (group_path, group_id,did,vin,vehicle_type_id) TAGS (?, ?, ?, ?, ?) (`3014`, `TIME`, `params3`, `2601`, `2602`, `2603`, `2205`, `4101`, `4108`, `4174`, `4175`, `4319`, `4181`, `4023`, `4592`, `4617`, `4118`, `4163`, `4177`, `4247`,`3020`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                , s -> {
                    // As in the vehicle_internal insert, the database is selected first because
                    // the subtable name has no prefix.
                    s.execute("use vehicle_can");
                    s.setTableName(StrUtil.format("`{}`", businessInfo.getId()));
                    if (StrUtil.isNotBlank(businessInfo.getGroupPath())) {
                        s.setTagString(0, businessInfo.getGroupPath());
                    } else {
                        s.setTagString(0, "");
                    }
                    if (StrUtil.isNotBlank(businessInfo.getGroupId())) {
                        s.setTagString(1, businessInfo.getGroupId());
                    } else {
                        s.setTagString(1, "");
                    }
                    // Here the did tag comes from the business record rather than from the
                    // grouping key.
                    s.setTagString(2, businessInfo.getDid());
                    if (StrUtil.isNotBlank(businessInfo.getVin())) {
                        s.setTagString(3, businessInfo.getVin());
                    } else {
                        s.setTagString(3, "");
                    }
                    if (StrUtil.isNotBlank(businessInfo.getVehicleTypeId())) {
                        s.setTagString(4, businessInfo.getVehicleTypeId());
                    } else {
                        s.setTagString(4, "");
                    }
                    // Indexes follow the SQL column list, not the fill order: 4101 is bound at 7,
                    // before 4108 at 8. A new column therefore needs matching changes in the SQL,
                    // the indexes, this method's parameters and saveScanFunc.
                    s.setTimestamp(0, c3014List);
                    s.setTimestamp(1, cTimeList);
                    s.setByte(2, cParamsList);
                    s.setByte(3, c2601List);
                    s.setDouble(4, c2602List);
                    s.setDouble(5, c2603List);
                    s.setDouble(6, c2205List);
                    s.setDouble(7, c4101List);
                    s.setDouble(8, c4108List);
                    s.setDouble(9, c4174List);
                    s.setDouble(10, c4175List);
                    s.setInt(11, c4319List);
                    s.setDouble(12, c4181List);
                    s.setDouble(13, c4023List);
                    s.setDouble(14, c4592List);
                    s.setDouble(15, c4617List);
                    s.setDouble(16, c4118List);
                    s.setDouble(17, c4163List);
                    s.setDouble(18, c4177List);
                    s.setDouble(19, c4247List);
                    s.setByte(20, c3020List);
                });
        // The lists are cleared in place because saveScanFunc keeps the same list instances across
        // flushes and dids.
        c3014List.clear();
        cTimeList.clear();
        cParamsList.clear();
        c2601List.clear();
        c2602List.clear();
        c2603List.clear();
        c2205List.clear();
        c4108List.clear();
        c4174List.clear();
        c4175List.clear();
        c4319List.clear();
        c4181List.clear();
        c4023List.clear();
        c4592List.clear();
        c4617List.clear();
        c4101List.clear();
        c4118List.clear();
        c4163List.clear();
        c4177List.clear();
        c4247List.clear();
        c3020List.clear();
    }

}
