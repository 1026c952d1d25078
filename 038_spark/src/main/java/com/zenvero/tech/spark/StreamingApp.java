/*
 * Runs a Spark Streaming job that reads Kafka records and stores the valid ones as command rows.
 * Each record becomes a (topic, message) pair. A message is kept only if it has five '$'-separated
 * fields, a well-formed device id and a recent TIME: stamp. It is then tagged as request or
 * response and grouped by device id. For each batch, the driver collects the device ids, fetches
 * their relation JSON from the Redis cluster and broadcasts it. Each partition then writes rows to
 * the vehicle_command and gateway_command tables through taosUtil. The end offsets of the batch
 * are written through kafkaOffsetTool only after that write returns. The static clients are built
 * when the class is first loaded in each JVM, so executors create their own.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zenvero.tech.domain.Relation;
import com.zenvero.tech.util.TaosUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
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

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * @apiNote: 从Kafka中获取数据，解析数据
 */
@SuppressWarnings("unchecked")
public class StreamingApp {

    /**
     * Marker before a message's timestamp; the 14 characters after its first occurrence are read
     * as yyyyMMddHHmmss, both in the filter and when rows are built.
     */
    private static final String TIME = "TIME:";

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingApp.class);

    public static Props props = new Props("application.properties");

    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");

    /**
     * Chooses the starting offsets at startup and records each batch's end offsets, for the
     * configured topics and consumer group.
     */
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    public static TaosUtil taosUtil = applicationContext.getBean(TaosUtil.class);

    /**
     * Used only on the driver, to fetch relation info for every device id in a batch with one
     * multi-key get.
     */
    public static StringRedisTemplateExt cluster = new RedisSDK().cluster(props.getStr("spring.redis.cluster.nodes"));

    public static void main(String[] args) throws InterruptedException {

        SparkConf sparkConf = new SparkConf();

        // With no arguments the job runs locally with testArgs and a cap of 10000 records per
        // partition per second; otherwise exactly four arguments are required.
        if (args == null || args.length == 0) {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");
        } else if (args.length != 4) {
            StaticLog.error("请输入正确参数：<durations>");
            System.exit(1);
        }

        // args[0] is the batch interval in seconds, args[1] the row threshold that triggers a
        // flush, and args[3] the partition count used by reduceByKey.
        Duration durations = Durations.seconds(Long.parseLong(args[0]));
        int batch = Integer.parseInt(args[1]);
        int partition = Integer.parseInt(args[3]);

        String offset = args[2];

        Map<String, String> kafkaParams = new HashMap<>(2);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        // The job starts from the group's stored offsets by default; "0" switches to the earliest
        // offsets, "1" to the latest, and any other value keeps the group offsets.
        Map<TopicAndPartition, Long> fromOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        if (StrUtil.equals(offset, "0")) {
            fromOffsets = kafkaOffsetTool.getEarliestOffset();
        }
        if (StrUtil.equals(offset, "1")) {
            fromOffsets = kafkaOffsetTool.getLatestOffset();
        }
        kafkaOffsetTool.fixToopicAndPartitionOffsets(fromOffsets);

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);
        JavaSparkContext javaSparkContext = jsc.sparkContext();

        // Keeping the topic next to the message lets mapToPair tag each message by topic.
        JavaInputDStream<Tuple2<String, String>> directStream =
                // Simple Consumer API, is able to specify partition, offset and read data;
                KafkaUtils.createDirectStream(
                        jsc,
                        String.class,
                        String.class,
                        StringDecoder.class,
                        StringDecoder.class,
                        (Class<Tuple2<String, String>>) (Class<?>) Tuple2.class,
                        kafkaParams,
                        fromOffsets,
                        (Function<MessageAndMetadata<String, String>, Tuple2<String, String>> & Serializable)
                                item -> new Tuple2(item.topic(), item.message())
                );
        // Each batch is filtered, keyed, merged, enriched, written and then committed; if the
        // write throws, the offset loop below is not reached.
        directStream.foreachRDD((VoidFunction<JavaRDD<Tuple2<String, String>>> & Serializable) rdd -> {
            JavaRDD<Tuple2<String, String>> kafkaRDD = rdd;
            JavaPairRDD<String, String[]> cache = kafkaRDD
                    // 1.过滤
                    .filter(((Function<Tuple2<String, String>, Boolean> & Serializable) item -> {

                        Tuple2<String, String> tup = item;
                        // 内容
                        String line = tup._2.toString();
                        // 判断和过滤
                        try {
                            if (StrUtil.isNotBlank(line)) {
                                // Overlong lines are dropped; 2000 is also the content width used
                                // in both inserts.
                                if (line.length() > 2000) {
                                    LOGGER.error("error_line:{}", line);
                                    return false;
                                }
                                // String.split drops trailing empty fields, so a line that ends in
                                // '$' yields fewer than five parts and is rejected.
                                String[] split = line.split("\\$");
                                if (split.length == 5) {
                                    String did = split[2];
                                    // The pattern allows letters and digits with at most one
                                    // whitespace character between two runs of them; isNotBlank
                                    // rejects the empty id that the pattern would accept.
                                    if (StrUtil.isNotBlank(did) && ReUtil.isMatch("^[a-zA-Z0-9]*\\s?[a-zA-Z0-9]*$", did) && line.contains(TIME)) {
                                        // If fewer than 14 characters follow TIME:, substring
                                        // throws, and the catch below turns that into a rejection.
                                        String time = line.split(TIME)[1].substring(0, 14);
                                        DateTime dateTime = DateUtil.parse(time, "yyyyMMddHHmmss");
                                        // The window is inclusive: from five years before now to
                                        // one day after now.
                                        DateTime before = new DateTime().offset(DateField.YEAR, -5);
                                        DateTime now = DateTime.now().offset(DateField.DAY_OF_YEAR, 1);
                                        return before.isBeforeOrEquals(dateTime) && dateTime.isBeforeOrEquals(now);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure drops the line instead of failing the batch.
                            e.printStackTrace();
                        }
                        return false;
                    }))
                    // KEY   did
                    // VALUE  [ arrays ]
                    .mapToPair(((PairFunction<Tuple2<String, String>, String, String[]> & Serializable) item -> {

                        Tuple2<String, String> tup = item; // 内容

                        String topic = tup._1.toString();
                        String message = tup._2.toString();

                        // The prefix becomes the type byte later: 0 for REQUEST topics and 1 for
                        // RESPONSE topics; a topic containing both words gets "1_0_".
                        if (topic.contains("REQUEST")) {
                            message = "0_" + message;
                        }
                        if (topic.contains("RESPONSE")) {
                            message = "1_" + message;
                        }
                        // The prefix contains no '$', so index 2 is still the device id that the
                        // filter checked.
                        String[] split = message.split("\\$");
                        String did = split[2];
                        // The value is wrapped in an array so reduceByKey can concatenate all
                        // messages for one device into a single array.
                        return new Tuple2(did, new String[]{message});
                    }))
                    // 相同key 进行合并
                    .reduceByKey(((Function2<String[], String[], String[]> & Serializable) (v1, v2) ->
                            ArrayUtil.addAll(v1, v2)), partition)
                    .cache();

            // The cached pair RDD is used by two actions, this collect and foreachPartition, so
            // filtering and merging run only once.
            List<String> keys = cache.keys().map(((Function<String, String> & Serializable) (did) -> "device:relation:" + did)).collect();

            Map<String, String> keyValues = new HashMap<>();
            // Splitting on ':' and taking index 2 recovers the device id; this works because the
            // filter already ruled out colons in ids.
            cluster.mgetByKeys(keys).forEach((k, v) -> keyValues.put(k.split(":")[2], v));

            // Broadcasting ships the lookup map to each executor once per batch instead of once
            // with every task.
            Broadcast<Map<String, String>> broadcast = javaSparkContext.broadcast(keyValues);

            cache.foreachPartition(saveCommandFunc(broadcast, batch));

            // The cache is released once both actions have finished, so cached batches do not pile
            // up.
            cache.unpersist();

            // 更新消费偏移量
            OffsetRange[] offsetRanges = ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges();
            // untilOffset is the exclusive end of the batch, so storing it makes the next run
            // start right after the last record processed.
            for (OffsetRange offsetRange : offsetRanges) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(),
                        offsetRange.untilOffset());
            }
        });

        jsc.start();
        jsc.awaitTermination();
    }

    /**
     * Builds the per-partition writer. For each device key it adds rows to per-table vehicle
     * buffers and to shared gateway lists. Both are flushed when the gateway lists pass the batch
     * threshold, and again at the end of each key, so every gateway insert holds rows of a single
     * device.
     */
    private static VoidFunction<Iterator<Tuple2<String, String[]>>> saveCommandFunc(Broadcast<Map<String, String>> broadcast, int batch) {
        return ((VoidFunction<Iterator<Tuple2<String, String[]>>> & Serializable) input -> {

            Iterator<Tuple2<String, String[]>> partition = input;
            // 按车辆表名缓存数据
            Map<String, ArrayList<String>> didMap = Maps.newHashMap();
            // The four maps are parallel and keyed by table name: the same index in each list
            // belongs to the same message.
            Map<String, ArrayList<Byte>> typeMap = Maps.newHashMap();
            Map<String, ArrayList<String>> commandMap = Maps.newHashMap();
            Map<String, ArrayList<Long>> timeMap = Maps.newHashMap();

            // 缓存数据给最后批次
            ArrayList<Byte> typeList = Lists.newArrayList();
            ArrayList<String> commandList = Lists.newArrayList();
            ArrayList<Long> timeList = Lists.newArrayList();

            partition.forEachRemaining(tup -> {

                List<String> dataList = CollUtil.newArrayList(tup._2);
                // 网关did
                String did = tup._1;
                // 设备关联信息
                Map<String, String> vinDidMap = broadcast.value();
                // info is a JSON array of relation entries with start time, end time and id, as
                // read by getTbNameByDid.
                String info = vinDidMap.get(did);
                for (String line : dataList) {

                    String timeStr = line.split(TIME)[1].substring(0, 14);
                    // The limit of 2 splits only at the first '_', so split[0] is the type prefix
                    // and split[1] is the whole original message, underscores included.
                    String[] split = line.split("_", 2);
                    // 构造命令表
                    if (vinDidMap.containsKey(did) && StrUtil.isNotBlank(info)) {

                        // The table is the relation whose time span contains this message's
                        // timestamp, so one device can feed different tables over time.
                        String tbName = getTbNameByDid(info, timeStr);

                        if (StrUtil.isNotBlank(tbName)) {
                            if (timeMap.containsKey(tbName)) {
                                timeMap.get(tbName).add(DateUtil.parse(timeStr).getTime());
                                commandMap.get(tbName).add(split[1]);
                                typeMap.get(tbName).add(Byte.valueOf(split[0]));
                                didMap.get(tbName).add(did);
                            } else {
                                timeMap.put(tbName, CollUtil.newArrayList(DateUtil.parse(timeStr).getTime()));
                                commandMap.put(tbName, CollUtil.newArrayList(split[1]));
                                typeMap.put(tbName, CollUtil.newArrayList(Byte.valueOf(split[0])));
                                didMap.put(tbName, CollUtil.newArrayList(did));
                            }
                        }
                    }
                    // 网关NB 上传表
                    typeList.add(Byte.valueOf(split[0]));
                    commandList.add(split[1]);
                    timeList.add(DateUtil.parse(timeStr).getTime());

                    // The flush happens once the size exceeds batch, so with batch 100 it writes
                    // 101 rows; the vehicle buffers are flushed at the same moment whatever their
                    // size.
                    if (timeList.size() > batch) {
                        if(!timeMap.isEmpty()){
                            saveToVehicleCommand(timeMap, commandMap, typeMap, didMap);
                        }
                        extracted(line, typeList, commandList, timeList, did);
                    }
                }
                // Writes what is left for this device so that rows of different devices never
                // share one gateway insert.
                if(!timeList.isEmpty()){
                    if(!timeMap.isEmpty()){
                        saveToVehicleCommand(timeMap, commandMap, typeMap, didMap);
                    }
                    extracted(dataList.get(0), typeList, commandList, timeList, did);
                }
            });
        });
    }

    /**
     * Runs one insert per vehicle table, binding whole column lists, then clears all four maps.
     * The clearing happens after forEach finishes, so timeMap is not changed while it is being
     * iterated.
     */
    private static void saveToVehicleCommand(Map<String, ArrayList<Long>> timeMap, Map<String,
            ArrayList<String>> commandMap, Map<String, ArrayList<Byte>> typeMap, Map<String, ArrayList<String>> didMap) {
        timeMap.forEach((k, v) -> taosUtil.execute(k, "insert into ? using vehicle_command.t (vin) tags (?) (`TIME`,`type`,`content`,did) values (?,?,?,?)", s -> {
            s.execute("use vehicle_command");
            s.setTableName(StrUtil.format("`{}`", k));
            s.setTagNull(0, 8);
            s.setTimestamp(0, v);
            s.setByte(1, typeMap.get(k));
            s.setString(2, commandMap.get(k), 2000);
            s.setString(3, didMap.get(k), 32);
        }));
        timeMap.clear();
        commandMap.clear();
        didMap.clear();
        typeMap.clear();
    }

    /**
     * Returns the id of the first relation whose start and end strictly bracket the timestamp. The
     * comparison is of strings, so ordering is lexicographic. It returns null when nothing
     * matches, and the caller skips that message.
     */
    private static String getTbNameByDid(String info, String gpsTime) {

        JSONArray jsonArray = new JSONArray(info);
        Iterator<Object> iterator = jsonArray.iterator();

        while (iterator.hasNext()) {

            Relation relationInfo = JSONUtil.toBean(JSONUtil.toJsonStr(iterator.next()), Relation.class);

            // a<b < 0
            // a>b > 0
            // a=b = 0
            if (StrUtil.compare(gpsTime, relationInfo.getStartTime(), true) > 0
                    && StrUtil.compare(gpsTime, relationInfo.getEndTime(), true) < 0) {
                return relationInfo.getId();
            }
        }
        return null;
    }

    /**
     * Writes the buffered gateway rows into the table named after the device, with the device id
     * as its tag, and then clears the three lists for the next flush.
     */
    private static void extracted(String line, ArrayList<Byte> typeList, ArrayList<String> hexList, ArrayList<Long> timeList, String did) {

        taosUtil.execute(did, "insert into ? using gateway_command.t (did) tags (?) (`TIME`,`type`,`content`) values (?,?,?)", s -> {
            s.execute("use gateway_command");
            s.setTableName(StrUtil.format("`{}`", did));
            s.setTagString(0, did);
            s.setTimestamp(0, timeList);
            s.setByte(1, typeList);
            s.setString(2, hexList, 2000);
        });

        timeList.clear();
        typeList.clear();
        hexList.clear();
    }

    /**
     * Local defaults: a 10-second interval, batch 100, start from the latest offsets, and 8 reduce
     * partitions.
     */
    private static String[] testArgs() {
        String durations = "10";
        String batch = "100";
        String offset = "1";
        String partition = "8";
        return new String[]{durations, batch, offset, partition};
    }
}
