/*
 * Runs a Spark Streaming job that reads Kafka messages through a direct stream, keeps those
 * passing checkHexString, groups them by the device id in '$'-field 2, and writes each message's
 * Base64 payload as hex into a per-device child table through TdUtil. Each batch runs filter,
 * mapToPair, reduceByKey and foreachPartition; only after that action returns are the batch's end
 * offsets written back through KafkaOffsetTool. Properties, the Spring context, the offset tool
 * and the DataSource are static and built when the class loads.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.comparator.CompareUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.domain.HexRow;
import com.zenvero.tech.domain.TdTable;
import com.zenvero.tech.util.TdUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.sql.DataSource;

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
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

public class StreamingApp {


    private static final String TIME = "TIME:";
    private static final String GPS_TIME = ",4:";

    static Log log = LogFactory.get();

    /**
     * Static fields are not serialized with the closures; every JVM that loads this class runs
     * these initializers itself and needs the properties file and spring-*.xml on its classpath.
     */
    public static Props props = new Props("application.properties");
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    public static KafkaOffsetTool kafkaOffsetTool  =  new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
    static DataSource dataSource = applicationContext.getBean(DataSource.class);

    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        // Without arguments the job runs locally on all cores with testArgs and at most 10000
        // messages per second per partition.
        if (args == null || args.length == 0) {
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10000");

        } else {
            // The four arguments are batch seconds, SQL queue size, offset mode and reduce
            // partition count.
            if (args.length != 4) {
                StaticLog.error("请输入正确参数：<durations>");
                System.exit(1);
            }
        }

        Duration durations = Durations.seconds(Long.parseLong(args[0]));
        int batch = Integer.parseInt(args[1]);
        int partition = Integer.parseInt(args[3]);
        String offsetStr = args[2];


        Map kafkaParams = new HashMap(2);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));


        // current group offset
        Map<TopicAndPartition, Long> offset  = kafkaOffsetTool.getCurrentGroupOffset();

        // from use default earliest offset
        if (StrUtil.equals(offsetStr, "0")) {
            // Mode "0" starts from the earliest offsets, "1" from the latest; any other value
            // resumes from the group's stored offsets.
            offset = kafkaOffsetTool.getEarliestOffset();
        }
        // from use default latest offset
        if (StrUtil.equals(offsetStr, "1")) {
            offset = kafkaOffsetTool.getLatestOffset();
        }

        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);
        JavaInputDStream<Tuple2> messages = KafkaUtils.createDirectStream(
                jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                Tuple2.class,
                kafkaParams,
                offset,
                (Function<MessageAndMetadata<String, String>, Tuple2> & Serializable) kafkaMessage -> new Tuple2(kafkaMessage.topic(), kafkaMessage.message())
        );
        messages.foreachRDD((VoidFunction & Serializable) rawRdd -> {
            // This is the untransformed RDD of the direct stream, which is why the HasOffsetRanges
            // cast below works; the chain is built on it without changing it.
            JavaRDD<Tuple2> kafkaRDD = (JavaRDD<Tuple2>) rawRdd;
            kafkaRDD
                    .filter( (Function & Serializable) element -> {
                        Tuple2 tuple2 =  (Tuple2)element;
                        return checkHexString(tuple2._2.toString());
                    })
                    // gatewayId -> message
                    .mapToPair(   (PairFunction<Tuple2, String, String[]> & Serializable) r -> {
                        Tuple2 tuple = (Tuple2) r;
                        String message = tuple._2.toString();
                        String[] split = message.split("\\$");
                        String did = split[2];
                        // Wrapping each message in a one-element array lets reduceByKey
                        // concatenate arrays, so each device ends up with all its batch messages
                        // in one array, over args[3] partitions.
                        return new Tuple2<String, String[]>(did, new String[]{message});
                    })
                    // 按gatewayId 的 hex原始报文数组聚合
                    .reduceByKey((Function2) (Serializable & Function2<String[], String[], String[]>) (m1, m2) -> ArrayUtil.addAll(m1, m2), partition)
                    .foreachPartition( (VoidFunction & Serializable) rawPart -> {
                        Iterator partition1 = (Iterator) rawPart;
                        // One TdUtil serves every device in the partition, with the batch argument
                        // as queue size and 16384 as maximum SQL length; exec runs once after all
                        // devices are handed to it.
                        TdUtil tdUtil = TdUtil.build().setDataSource(dataSource).setSqlQueueSize(batch).setSqlMaxLen(16 * 1024);
                        partition1.forEachRemaining((Consumer<Tuple2>) o -> {
                            String did = (String) o._1;
                            String[] messageArr = (String[]) o._2;
                            List<HexRow> list = new ArrayList<>();
                            for (String s : messageArr) {
                                // The payload between the last ",2:" and the last ",3:" is
                                // Base64-decoded and hex-encoded, doubling its length, so the
                                // 2000-character cap allows at most 1000 decoded bytes.
                                if (s.contains(",2:") && s.contains(",3:")) {
                                    String base64 = s.substring(s.lastIndexOf(",2:") + 3, s.lastIndexOf(",3:"));
                                    String s1 = HexUtil.encodeHexStr(Base64.decode(base64));
                                    if (StrUtil.length(s1) > 2000) {
                                        log.error("hexStr is too long :{}", s1);
                                    } else {
                                        String time = s.split(TIME)[1].substring(0, 14);
                                        list.add(new HexRow(time, s1));
                                    }
                                }
                            }
                            if (list.size() > 0) {
                                saveGatewayHex(tdUtil, did, list);
                            }
                        });
                        tdUtil.exec();
                    });
            // Reached only if the chain above completed without throwing; untilOffset is the
            // exclusive end of the batch, so reading resumes right after it.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(),offsetRange.partition(),offsetRange.untilOffset());
            }
        });

        jsc.start();
        jsc.awaitTermination();

    }


    private static Boolean checkHexString(String hexString) {
        //一小时后的时间
        String nowDateTime = DateTime.now().offset(DateField.HOUR, 1).toString("yyyyMMddHHmmss");
        //5年前的时间
        String fiveYearsAgo = DateTime.now().offset(DateField.YEAR, -5).toString(DatePattern.PURE_DATETIME_FORMAT);

        if (StrUtil.isBlank(hexString)) {
            return false;
        }
        if (hexString.length() > 2000) {
            log.error("hexStr is too long:{}", hexString);
            return false;
        }
        String[] params = hexString.split("\\$");
        // Accepts exactly five fields, or at least four when the fourth is PACKET; the empty
        // branch falls through.
        if (params.length >= 4 && (params.length == 5 || params[3].equals("PACKET"))) {
        } else {
            return false;
        }
        String did = params[2];
        // Only printable ASCII without the backtick is allowed, since the id ends up in the
        // backtick-quoted table name d_h_<did>.
        if (!ReUtil.isMatch("[\\x20-\\x5f\\x61-\\x7e]*", did)) {
            return false;
        }
        String[] timeParts = hexString.split(TIME);
        if (timeParts.length < 2 || timeParts[1].length() < 14) {
            return false;
        }
        String time = timeParts[1].substring(0, 14);
        // Both bounds use the same 14-digit yyyyMMddHHmmss pattern, so string order matches time
        // order: the window runs from five years ago to one hour ahead.
        if (NumberUtil.isNumber(time)) {
            if (CompareUtil.compare(time, fiveYearsAgo) < 0) {
                return false;
            }
            if (CompareUtil.compare(time, nowDateTime) > 0) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    private static void saveGatewayHex(TdUtil tdUtil, String did, List<HexRow> list) {
        // Sorting the fixed-width time strings is chronological and puts equal seconds next to
        // each other, which the offset loop below relies on.
        ListUtil.sort(list, (o1, o2) -> CompareUtil.compare((o1).getTime(), (o2).getTime()));
        tdUtil.defineTable(new TdTable("frequent", "d_h", StrUtil.format("d_h_{}", did)) {
            {
                defineTag("did", did);
                defineColumnName("TIME");
                defineColumnName("hex");
            }
        });
        long s = 1;
        long preTime = 0;

        for (HexRow hexRow : list) {
            // Second-resolution milliseconds times 1000 give microseconds; rows in one second get
            // +1, +2, ... so three rows at second T become T, T+1, T+2, and a new second resets s
            // to 1.
            long t = DateUtil.parse(hexRow.getTime(), "yyyyMMddHHmmss").getTime() * 1000;
            if (preTime == t) {
                t += s++;
            } else {
                preTime = t;
                s = 1;
            }
            long finalT = t;
            tdUtil.insertRow(new HashMap<String, Object>() {
                {
                    put("TIME", finalT);
                    put("hex", hexRow.getContent());
                }
            });
        }

    }


    private static String[] testArgs() {
        String durations = "10";
        String batch = "100";
        String offset = "1";
        String partition = "8";
        return new String[]{durations, batch, offset, partition};
    }
}
