/*
 * A Spark Streaming job that reads raw device lines from Kafka, keeps the well-formed PACKET
 * lines, and groups them by device id. Each batch, the driver fetches each device's business
 * record from the Redis cluster and broadcasts the records to the executors. Each partition then
 * rebuilds every frame with the device's vin in place of 17 bytes and a new XOR check byte. It
 * writes the frames as hex, in chunks, to TDengine subtables of forward_proto.t. Kafka offsets are
 * written back only after that output has finished.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.UtilException;
import cn.hutool.core.io.BufferUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.google.common.collect.Lists;
import com.taosdata.jdbc.TSDBPreparedStatement;
import com.zenvero.tech.domain.BusinessInfoEntity;
import com.zenvero.tech.util.TaosUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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
 * 导入协议
 */
public class StreamingApp {

    /**
     * The 14 characters after the first "TIME:" are read as a yyyyMMddHHmmss timestamp, both in
     * the filter and when rows are built.
     */
    private static final String TIME = "TIME:";
    private static final String GPS_TIME = ",4:";

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingApp.class);

    /**
     * 配置项
     */
    public static Props props = new Props("application.properties");
    /**
     * Static initializers run in textual order: props must exist before the offset tool and the
     * Redis client read it, and taosUtil is taken from this Spring context.
     */
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
    public static TaosUtil taosUtil = applicationContext.getBean(TaosUtil.class);
    public static StringRedisTemplateExt cluster = new RedisSDK().cluster(props.getStr("spring.redis.cluster.nodes"));

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws InterruptedException {

        SparkConf sparkConf = new SparkConf();
        // With no arguments the job runs locally on testArgs: 10-second batches, batch size 100,
        // offset mode "1" and 8 partitions. It is also capped at 10000 records per second per
        // Kafka partition.
        if (args == null || args.length == 0) {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");
        } else if (args.length != 4) {
            StaticLog.error("请输入正确参数：<durations>");
            System.exit(1);
        }
        Duration seconds = Durations.seconds(Long.parseLong(args[0]));
        int batch = Integer.parseInt(args[1]);
        int partition = Integer.parseInt(args[3]);
        String offsetStr = args[2];
        Map<String, String> kafkaParams = new HashMap<>(2);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // Offset mode "0" starts from the earliest offsets and "1" from the latest; any other
        // value resumes from the group's saved offsets.
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        if (StrUtil.equals(offsetStr, "0")) {
            offset = kafkaOffsetTool.getEarliestOffset();
        }
        if (StrUtil.equals(offsetStr, "1")) {
            offset = kafkaOffsetTool.getLatestOffset();
        }
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, seconds);
        JavaSparkContext javaSparkContext = jsc.sparkContext();
        // The direct stream starts exactly at the chosen offsets; each record becomes (topic,
        // message), so the key is the topic, not the device.
        KafkaUtils.createDirectStream(jsc, String.class, String.class, StringDecoder.class, StringDecoder.class, (Class<Tuple2<String, String>>) (Class<?>) Tuple2.class,
                        kafkaParams, offset, (Function<MessageAndMetadata<String, String>, Tuple2<String, String>> & Serializable) record -> new Tuple2<>(record.topic(), record.message()))
                .foreachRDD((VoidFunction<JavaRDD<Tuple2<String, String>>> & Serializable) record -> {
                    JavaRDD<Tuple2<String, String>> kafkaRDD = record;
                    // did为key的RDD
                    JavaPairRDD<String, String[]> cache = kafkaRDD.filter((Function<Tuple2<String, String>, Boolean> & Serializable) item -> {
                                Tuple2<String, String> tup = item;
                                String line = tup._2.toString();
                                try {
                                    if (StrUtil.isNotBlank(line)) {
                                        if (line.length() > 2000) {
                                            LOGGER.error("error_line:{}", line);
                                            return false;
                                        }
                                        String[] split = line.split("\\$");
                                        if (split.length == 5 && split[3].equals("PACKET")) {
                                            String did = split[2];
                                            if (StrUtil.isNotBlank(did) && ReUtil.isMatch("^[a-zA-Z0-9]*\\s?[a-zA-Z0-9]*$", did)) {
                                                if (line.contains(TIME)) {
                                                    // Fewer than 14 characters after the marker, or an
                                                    // unparsable time, throws here and the line is
                                                    // filtered out.
                                                    String time = line.split(TIME)[1].substring(0, 14);
                                                    DateTime yyyyMMddHHmmss = DateUtil.parse(time, "yyyyMMddHHmmss");
                                                    DateTime fiveYearsAgo = new DateTime().offset(DateField.YEAR, -5);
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
                            }).mapToPair((PairFunction<Tuple2<String, String>, String, String[]> & Serializable) item -> {
                                Tuple2<String, String> tup = item;
                                String message = tup._2.toString();
                                String[] split = message.split("\\$");
                                String did = split[2];
                                return new Tuple2<>(did, new String[]{message});
                            }).reduceByKey((Function2<String[], String[], String[]> & Serializable)  (left, right) -> (String[]) ArrayUtil.addAll(left, right), partition)
                            .cache();
                    // Collects one Redis key per device to the driver, so each batch costs a
                    // single multi-get.
                    List<String> dids =
                            cache.keys().map((Function<String, String> & Serializable) did -> "ne:relation:" + did).collect();
                    Map<String, String> didInfoMap = new HashMap<>();
                    // The id regex admits no ':', so the third ':'-separated field of
                    // "ne:relation:<did>" is the whole device id.
                    cluster.mgetByKeys(dids).forEach((k, v) -> didInfoMap.put(k.split(":")[2], v));
                    // The broadcast ships the lookup map to each executor once per batch instead
                    // of once per task.
                    Broadcast<Map<String, String>> broadcast = javaSparkContext.broadcast(didInfoMap);
                    cache.foreachPartition(saveHexFunc(broadcast, batch));
                    cache.unpersist();
                    // some time later, after outputs have completed
                    for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                        kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
                    }
                });
        jsc.start();
        jsc.awaitTermination();
    }

    /**
     * The three buffer lists live for one partition and are shared by its devices. They are
     * emptied after every flush, and each device's remainder is flushed before the next device
     * starts, so one insert never mixes devices.
     */
    private static VoidFunction<Iterator<Tuple2<String, String[]>>> saveHexFunc(Broadcast<Map<String, String>> broadcast, int batch) {
        return (VoidFunction<Iterator<Tuple2<String, String[]>>> & Serializable) given0 -> {
            Iterator<Tuple2<String, String[]>> part = given0;
            List<BusinessInfoEntity> businessInfoList = Lists.newArrayList();
            ArrayList<String> didList = Lists.newArrayList();
            ArrayList<String> hexList = Lists.newArrayList();
            ArrayList<Long> timeList = Lists.newArrayList();
            part.forEachRemaining((Consumer<Tuple2<String, String[]>>) tup -> {
                List<String> dataList = CollUtil.newArrayList(tup._2);
                String did = tup._1;
                Map<String, String> vinDidMap = broadcast.value();
                String info = vinDidMap.get(did);
                BusinessInfoEntity businessInfo = new BusinessInfoEntity();
                // A missing or blank record leaves an empty entity whose vin is blank, so none of
                // that device's frames are buffered.
                if (StrUtil.isNotBlank(info)) {
                    businessInfo = JSONUtil.toBean(info, BusinessInfoEntity.class);
                }
                String vin = businessInfo.getVin();

                for (String line : dataList) {
                    String timeStr = line.split(TIME)[1].substring(0, 14);
                    // The Base64 payload sits between the last ",2:" and the last ",3:". A line
                    // whose payload cannot be located or decoded is logged and skipped.
                    ByteBuffer bf = null;
                    try {
                        // The Base64 payload sits between the last ",2:" and the last ",3:".
                        String base64 = line.substring(line.lastIndexOf(",2:") + 3, line.lastIndexOf(",3:"));
                        String hexStr = HexUtil.encodeHexStr(Base64.decode(base64));
                        bf = ByteBuffer.wrap(HexUtil.decodeHex(hexStr));
                        int oldHexLength = bf.array().length;
                        // Frames shorter than 25 bytes are skipped. Layout: bytes 0-1 start, 2
                        // command, 3 answer flag, 4-20 replaced, 21 one byte, 22-23 two bytes,
                        // then the body, then one check byte. For a 30-byte frame, b24 takes bytes
                        // 24-28.
                        if (oldHexLength >= 25) {
                            byte[] b0 = BufferUtil.readBytes(bf, 2);// 0:2 起始位
                            byte[] b2 = BufferUtil.readBytes(bf, 1);// 命令标识
                            byte[] b3 = BufferUtil.readBytes(bf, 1);// 应答标志
                            BufferUtil.readBytes(bf, 17);// 原报文中的17字节，由业务信息中的vin替换
                            byte[] b21 = BufferUtil.readBytes(bf, 1);
                            byte[] b22 = BufferUtil.readBytes(bf, 2);
                            byte[] b24 = BufferUtil.readBytes(bf, oldHexLength - 1 - 24);
                            // Consumes and discards the trailing check byte; a new one is computed
                            // below.
                            BufferUtil.readBytes(bf, oldHexLength - 1);// 校验码
                            if (StrUtil.isNotBlank(vin)) {
                                // The vin bytes are inserted as they are, so the rebuilt frame's
                                // length follows the vin's encoded length.
                                byte[] bytes = ArrayUtil.addAll(b2, b3, StrUtil.bytes(vin), b21, b22, b24);
                                // The check byte covers everything after the two start bytes and
                                // is appended last: start + body + check.
                                byte[] bccBytes = getBCC(bytes);
                                byte[] protocolBytes = ArrayUtil.addAll(b0, bytes, bccBytes);
                                hexList.add(HexUtil.encodeHexStr(protocolBytes));
                                timeList.add(DateUtil.parse(timeStr, "yyyyMMddHHmmss").getTime());
                            }
                        }
                    } catch (UtilException | IndexOutOfBoundsException | IllegalArgumentException e) {
                        LOGGER.error("hex解析错误, line:{}", line);
                    }
                    // The flush fires once buffered rows exceed batch, so with batch 100 each full
                    // insert carries 101 rows.
                    if (timeList.size() > batch) {
                        extracted(businessInfo, didList, hexList, timeList, did);
                    }
                }
                // Flushes the device's remaining rows; nothing is written when none were built.
                if (!timeList.isEmpty()) {
                    extracted(businessInfo, didList, hexList, timeList, did);
                }
            });
        };
    }

    /**
     * XOR of all bytes, e.g. {0x02, 0x03} gives {0x01}. The caller always passes at least the
     * command and flag bytes, so datas[0] exists.
     */
    public static byte[] getBCC(byte[] datas) {
        byte bcc = datas[0];
        for (int i = 1; i < datas.length; i++) {
            bcc ^= datas[i];
        }
        return new byte[]{bcc};
    }

    /**
     * Binds the buffered columns to one TDengine statement. It writes into a backtick-quoted
     * subtable named by the business id, created from forward_proto.t with did and vin tags, and
     * then clears the buffers for the next chunk.
     */
    private static void extracted(BusinessInfoEntity businessInfo, ArrayList<String> didList, ArrayList<String> hexList, ArrayList<Long> timeList, String did) {
        taosUtil.execute("insert into ? using forward_proto.t (did, vin) tags (?, ?) (`TIME`,`hex`) values (?,?)",
                s -> {
                    s.setTableName(StrUtil.format("`{}`", businessInfo.getId()));
                    s.setTagString(0, did);
                    if (StrUtil.isNotBlank(businessInfo.getVin())) {
                        s.setTagString(1, businessInfo.getVin());
                    } else {
                        s.setTagString(1, "");
                    }
                    s.setTimestamp(0, timeList);
                    // 2000 is the bound length given for the hex column values.
                    s.setString(1, hexList, 2000);
                });
        timeList.clear();
        didList.clear();
        hexList.clear();
    }

    /**
     * Local defaults in the positional order main expects.
     */
    private static String[] testArgs() {
        String durations = "10";
        String batch = "100";
        String offset = "1";
        String partition = "8";
        return new String[]{durations, batch, offset, partition};
    }
}
