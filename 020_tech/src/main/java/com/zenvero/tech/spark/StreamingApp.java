/*
 * Runs a Spark Streaming job that reads messages from Kafka and keeps those whose device field is
 * printable ASCII and whose TIME stamp lies between five years ago and one hour ahead. It then
 * groups the kept messages by device. For each device it takes the text after "errhex:", orders
 * the rows by time and writes them to one subtable per device through TaosUtil. Start offsets are
 * chosen on the driver from a command-line mode, and each batch's ending offsets are written back
 * after that batch's inserts finish. Static fields hold the configuration, the Spring context, the
 * offset tool and the database helper.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.comparator.CompareUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.domain.HexRow;
import com.zenvero.tech.domain.TdColumn;
import com.zenvero.tech.domain.TdRows;
import com.zenvero.tech.util.TaosUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

public class StreamingApp {
    private static final String TIME = "TIME:";
    static Log log = LogFactory.get();

    /**
     * Closures read static fields rather than capturing them, so each JVM that loads this class
     * runs these initializers itself. That includes the driver and any executor, and each one
     * loads the properties and builds its own Spring context and TaosUtil.
     */
    public static Props props = new Props("application.properties");
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(
            props.getStr("zookeeper"), props.getStr("kafka"),
            props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
    public static TaosUtil taosUtil = applicationContext.getBean(TaosUtil.class);
    
    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        // With no arguments the job runs locally on all cores, using built-in test arguments and a
        // Kafka rate limit of 10000 records per second per partition. Otherwise exactly four
        // arguments are required.
        if (args == null || args.length == 0) {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");
        } else {
            if (args.length != 4) {
                StaticLog.error("请输入正确参数：<durations>");
                System.exit(1);
            }
        }
        
        // The arguments are, in order: the batch interval in seconds, the rows per insert page,
        // the offset mode, and the partition count for the per-device reduce. For example, the
        // test arguments 10, 100, 0, 8 give 10-second batches, pages of 100 rows, earliest offsets
        // and 8 reduce partitions.
        Duration durations = Durations.seconds(Long.parseLong(args[0]));
        int batch = Integer.parseInt(args[1]);
        int partition = Integer.parseInt(args[3]);
        String offsetStr = args[2];
        
        Map<String, String> kafkaParams = new HashMap<>(2);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // Offset mode "0" starts from the earliest offsets and "1" starts from the latest. Any
        // other value keeps the group's stored offsets read here.
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        
        if (StrUtil.equals(offsetStr, "0")) {
            offset = kafkaOffsetTool.getEarliestOffset();
        }
        if (StrUtil.equals(offsetStr, "1")) {
            offset = kafkaOffsetTool.getLatestOffset();
        }
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);
        
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);
        
        // Each record becomes a (topic, message) pair, and the Kafka record key is not kept.
        JavaInputDStream<Tuple2<String, String>> streams = KafkaUtils.createDirectStream(
                jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                (Class) Tuple2.class,
                kafkaParams,
                offset,
                (Function < MessageAndMetadata < String, String >, Tuple2 < String, String >> & Serializable)
                        stringKafkaStream -> new Tuple2<>(stringKafkaStream.topic(), stringKafkaStream.message()));

        streams.foreachRDD((VoidFunction<JavaRDD<Tuple2<String, String>>> & Serializable) given -> {
            JavaRDD<Tuple2<String, String>> kafkaRDD = given;

            // Both bounds are 14-digit strings of the same layout, so string comparison in
            // checkHexString follows time order. They are recomputed on the driver for each batch
            // and captured by the filter, so the window moves while the job runs.
            String nowDateTime = DateTime.now().offset(DateField.HOUR, 1).toString("yyyyMMddHHmmss");
            String fiveYearsAgo = DateTime.now().offset(DateField.YEAR, -5).toString(DatePattern.PURE_DATETIME_FORMAT);
            
            // The filter runs once per message, with the two bounds captured from the driver.
            kafkaRDD.filter((Function<Tuple2<String, String>, Boolean> & Serializable)topicAndString-> checkHexString(nowDateTime, fiveYearsAgo, topicAndString._2.toString()))
                    .mapToPair((PairFunction<Tuple2<String, String>, String, String[]> & Serializable) topicAndString -> {
                        String message = topicAndString._2.toString();
                        // Messages are split on "$", and the third field is the device id used as
                        // the grouping key. checkHexString has already ensured that there are at
                        // least three fields.
                        String[] split = message.split("\\$");
                        String did = split[2];
                        return new Tuple2<>(did, new String[]{message});
                    }).reduceByKey((Function2<String[], String[], String[]> & Serializable)(x, y) -> ArrayUtil.addAll(new String[][]{x, y}), partition)
                    .foreach((VoidFunction<Tuple2<String, String[]>> & Serializable) input -> {
                        Tuple2<String, String[]> deviceTuple = (Tuple2<String, String[]>) input;
                        String did = deviceTuple._1;
                        String[] rows = deviceTuple._2;
                        // This body runs on the executors, so each device's whole group is logged
                        // and inserted there in one call.
                        log.info("准备处理 {} {}条", did, rows.length);

                        List<HexRow> list = new ArrayList<>();
                        for (String row : rows) {
                            String[] hexParts = row.split("errhex:");
                            // Messages without an "errhex:" marker are dropped. The payload kept
                            // is the text after the first marker, up to any second one.
                            if (hexParts.length < 2) {
                                continue;
                            }
                            String hexStr = hexParts[1];
                            // The filter guaranteed at least 14 characters after the first
                            // "TIME:", so this substring cannot fail. For example,
                            // "...TIME:20240101120000..." gives "20240101120000".
                            list.add(new HexRow(row.split(TIME)[1].substring(0, 14), hexStr));
                        }
                        saveGatewayHex(did, list, batch);
                    });
        
            // The HasOffsetRanges cast only holds for the RDD handed in by the direct stream,
            // which is why kafkaRDD keeps that reference apart from the transformed chain. Offsets
            // are written after foreach has finished. A failed insert fails the batch, so its
            // offsets are not written.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        
        jsc.start();
        jsc.awaitTermination();
    }

    /**
     * Accepts only non-blank messages of at most 2000 characters that meet all of these: the field
     * count rule, a printable-ASCII device id, and a numeric 14-character stamp after the first
     * "TIME:" that lies inside the window.
     */
    private static Boolean checkHexString(String nowDateTime, String fiveYearsAgo, String commandString) {
        if (StrUtil.isBlank(commandString)) {
            return false;
        }
        
        if (commandString.length() > 2000) {
            log.error("commandStr is too long:{}", commandString);
            return false;
        }
        
        String[] params = commandString.split("\\$");
        // A message passes if it has exactly five fields, or at least three fields when the first
        // is "ERRDATA". For example, "ERRDATA$x$dev1" passes, while "X$x$dev1" is rejected.
        if ((params.length != 5 && !params[0].equals("ERRDATA")) || params.length < 3) {
            return false;
        }
    
        // did确保ASCII可打印字符
        String did = params[2];
        // The range 0x20 to 0x7e runs from space to tilde. Because the pattern uses "*", an empty
        // id also matches.
        if (!ReUtil.isMatch("[\\x20-\\x7e]*", did)) {
            return false;
        }
        
        String[] timeParts = commandString.split(TIME);
        if (timeParts.length < 2 || timeParts[1].length() < 14) {
            return false;
        }
        String time = timeParts[1].substring(0, 14);
        // Compared as strings, a later stamp is greater. For example, with an upper bound of
        // "20240101130000", the stamp "20240101140000" compares greater and is rejected.
        if (NumberUtil.isNumber(time)) {
            if (CompareUtil.compare(time, fiveYearsAgo) < 0) {
                //时间太老
                return false;
            }
            if (CompareUtil.compare(time, nowDateTime) > 0) {
                //时间太超前
                return false;
            }
            return true;
        }
        return false;
    }

    private static void saveGatewayHex(String did, List<HexRow> list, int batch) {
        // Sorting by the 14-character stamp string puts the rows in time order. The sort is
        // stable, so rows in the same second keep their merged order.
        ListUtil.sort(list, (o1, o2) -> CompareUtil.compare(o1.getTime(), o2.getTime()));
    
        TdRows tdRows = new TdRows();
        // Each device gets its own subtable, named after its id, under super table "t" in database
        // "gateway_err", with the id as its only tag. TaosUtil binds type code 8 as a string and 9
        // as a timestamp. Its quoting rejects an id that contains a backtick, so such an insert
        // fails.
        tdRows.setDbName("gateway_err");
        tdRows.setSuperTableName("t");
        tdRows.setTableName(did);
        tdRows.setTags(Arrays.asList(new TdColumn("did", did, 8)));
        long preTime = 0;
        long ms = 1;
        // For example, stamps of 12:00:00, 12:00:00, 12:00:00 and 12:00:01 become t, t+1, t+2 and
        // then the next second's value. preTime stays at the start of the second, so each repeat
        // is compared with it, and ms resets when a new second begins.
        for (HexRow row : list) {
            long t = DateUtil.parse(row.getTime(), "yyyyMMddHHmmss").getTime();
            // 同一秒内的多条数据依次加毫秒,避免时间戳重复
            if (preTime == t) {
                t += ms;
                ms++;
            } else {
                preTime = t;
                ms = 1;
            }
            tdRows.addRow(Arrays.asList(
                    new TdColumn("TIME", t, 9),
                    new TdColumn("hex", row.getContent(), 8)
            ));
        }
        
        // batch sets how many rows are bound and executed together. A failure here throws, which
        // fails the task.
        taosUtil.insertRows(tdRows, batch);
    }
    
    /**
     * Test arguments for local runs, in the order that main reads them.
     */
    private static String[] testArgs() {
        String durations = "10";
        String batch = "100";
        String offset = "0";
        String partition = "8";
        return new String[]{durations, batch, offset, partition};
    }
}
