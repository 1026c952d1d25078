/*
 * Spark Streaming job that reads Kafka messages, parses each one into a field map, and tracks work
 * sessions per device id. Split-topic records call the area-calculation HTTP service at once.
 * Other qualifying realtime records are grouped by device, sorted by N3014 and replayed against
 * the session hash in Redis: status "1" opens a session with its start time, and status "0" closes
 * it, posts the calculation request and deletes the entry. Failed calculation responses trigger an
 * alert mail. Kafka offsets are written back after each batch's work has run.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.Constant;
import com.zenvero.tech.util.EnvCode;
import com.zenvero.tech.util.MailUtil;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mail.javamail.JavaMailSender;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingApp.class);

    /**
     * 配置文件
     */
    public static Props props = new Props("application.properties");

    /**
     * applicationContext
     */
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");


    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(
            props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topics"),
            props.getStr("kafka.group.id"));


    /**
     * Static, so it is not shipped inside the Spark closures; each JVM that loads this class
     * builds its own parser from config.url.
     */
    private final static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"));

    public static JavaMailSender mailSender = (JavaMailSender) applicationContext.getBean(JavaMailSender.class);

    /**
     * 程序入口，参数: 小批次时间(秒) offset值(0 从最早开始取, 1 从最新开始取, 其他 上次取数结束的地方)
     *
     * @param args args
     */
    public static void main(String[] args) throws InterruptedException {
        // 初始化sparkconf
        SparkConf sparkConf = new SparkConf();
        // 无参数时使用本地调试参数
        if (args == null || args.length == 0) {
            args = testArgs();
            // The app name and master are set only for local runs; with command-line arguments
            // they must come from the submit command.
            sparkConf.setAppName("StreamingApp");
            // setMaster本地模式运行，本地模式
            sparkConf.setMaster("local[1]");
            // 设置Kafka的消费速率，也就是说每个分区1s只能消费1000条消息。
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "1000");
        } else {
            // 命令行提交需要两个参数
            if (args.length != 2) {
                StaticLog.error("请输入正确参数：<durations>");
                // Any count other than two stops the job before the Spark context is created.
                System.exit(1);
            }
        }

        // 批次间隔
        Duration duration = Durations.seconds(Long.parseLong(args[0]));
        // offset
        String offsetStr = args[1];
        // kafka参数
        Map<String, String> kafkaParams = new HashMap<>();
        // broker列表
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        // kafka消费者组ID
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // offset
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        // 从topic最早的offset开始消费数据
        if (StrUtil.equals(offsetStr, "0")) {
            // "0" and "1" replace the stored group offsets; any other value, such as "2", keeps
            // the offsets read just above.
            offset = kafkaOffsetTool.getEarliestOffset();
        }
        // 从topic最新offset开始消费数据
        if (StrUtil.equals(offsetStr, "1")) {
            offset = kafkaOffsetTool.getLatestOffset();
        }
        //修复不合法的偏移量
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);
        // 切分批次
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, duration);
        // 创建Kafka直连流，元素为(topic, message)
        JavaInputDStream<Tuple2<String, String>> kafkaMessageStream = KafkaUtils.createDirectStream(jsc, String.class, String.class,
                StringDecoder.class, StringDecoder.class,
                (Class<Tuple2<String, String>>) (Class<?>) Tuple2.class, kafkaParams, offset,
                (Function<MessageAndMetadata<String, String>, Tuple2<String, String>> & Serializable) msg -> new Tuple2<>(msg.topic(), (String) msg.message()));

        // 处理每个批次
        kafkaMessageStream.foreachRDD((VoidFunction<JavaRDD<Tuple2<String, String>>> & Serializable) kafkaRDD -> {
            // Runs on executors; every record returns either a (did, one-element array) pair or
            // null, and the nulls are removed by the filter below.
            kafkaRDD.mapToPair(
                    (PairFunction<Tuple2<String, String>, String, Map<String, String>[]> & Serializable) tup -> {
                        String topic = tup._1.toString();
                        String line = tup._2.toString();
                        Map<String, String> dataMap = protocolSdk.parseProtocolString(line);
                        // A null parse result skips this branch and then fails the isNotEmpty
                        // check below, so that record is dropped.
                        if (Constant.SPLIT_TOPIC.equals(topic) && dataMap != null) {
                            // Only this path sends parentId; start and end times come from N4036
                            // and N4037 of the same record.
                            Map<String, Object> requestMap = new HashMap<>(5);
                            requestMap.put(Constant.DID, dataMap.get(Constant.DID));
                            requestMap.put("startTime", dataMap.get(Constant.N4036));
                            requestMap.put("endTime", dataMap.get(Constant.N4037));
                            requestMap.put("points", 0);
                            requestMap.put("requestType", 2);
                            requestMap.put("parentId", dataMap.get("parentId"));
                            requestCalcArea(requestMap);
                            return null;
                        }
                        // A record is kept only if it has both N5095 and N5096, PARAMS3 is
                        // "REALTIME", N5095 is neither "0" nor "255", and N4043 is "1".
                        if (MapUtil.isNotEmpty(dataMap) && dataMap.containsKey(Constant.N5095)
                                && dataMap.containsKey(Constant.N5096)
                                && (StrUtil.equals(dataMap.getOrDefault(Constant.PARAMS3, null), "REALTIME"))
                                && (!StrUtil.equals(dataMap.getOrDefault(Constant.N5095, null), "0"))
                                && (!StrUtil.equals(dataMap.getOrDefault(Constant.N5095, null), "255"))
                                && StrUtil.equals(dataMap.getOrDefault(Constant.N4043, null), "1")) {
                            // Each record is wrapped in an array so that reduceByKey can join the
                            // arrays of one device into a single array.
                            return new Tuple2<>(dataMap.get(Constant.DID), new Map[]{dataMap});
                        }else{
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .reduceByKey((Function2<Map<String, String>[], Map<String, String>[], Map<String, String>[]> & Serializable) (first, second) -> ArrayUtil.addAll(first, second))
                    .foreachPartition((VoidFunction<Iterator<Tuple2<String, Map<String, String>[]>>> & Serializable) t -> {
                        // The session hash is read once per partition. After reduceByKey each did
                        // occurs once per batch, so this snapshot only has to stay in step with
                        // the partition's own writes, which the puts and removes on it do.
                        Map<Object, Object> all = RedisUtil.getAll();
                        t.forEachRemaining((Consumer<Tuple2<String, Map<String, String>[]>>) iter -> {
                            String did = iter._1;
                            ArrayList<Map<String, String>> dataList = CollUtil.newArrayList(iter._2);
                            // Records are ordered by a plain string comparison of N3014. The
                            // values must share one fixed-width format, and a record without N3014
                            // sorts first.
                            dataList.sort((o1, o2) -> {
                                String gpsTime1 = o1.get(Constant.N3014);
                                String gpsTime2 = o2.get(Constant.N3014);
                                return StrUtil.compare(gpsTime1, gpsTime2, true);
                            });
                            // Each did's records are replayed in time order. For times t1 (status
                            // "1", N2601 "0"), t2 (status "1") and t3 (status "0"), t1 opens the
                            // session, t2 is ignored because an entry exists, and t3 requests the
                            // range t1 to t3 and closes it. A "0" with no open entry and any other
                            // status do nothing.
                            for (Map<String, String> map : dataList) {
                                //作业状态
                                String jobStatus = map.get(Constant.N5096);
                                String gpsTime = map.get(Constant.N3014);
                                if (jobStatus.equals("1")
                                        && (StrUtil.equals(map.getOrDefault(Constant.N2601, null), "0"))
                                        && (MapUtil.isEmpty(all) || !all.containsKey(did))) {
                                    // putIfAbsent keeps a start time that is already in Redis,
                                    // even one the snapshot did not show.
                                    RedisUtil.hSetNx(Constant.PLATFORM, did, gpsTime);
                                    all.put(did, gpsTime);
                                }
                                if (jobStatus.equals("0")) {
                                    if (all.containsKey(did)) {
                                        Map<String, Object> requestMap = new HashMap<>(5);
                                        requestMap.put(Constant.DID, did);
                                        // The start time comes from the local map, which holds
                                        // either the Redis value or one set earlier in this loop.
                                        requestMap.put("startTime", all.get(did).toString());
                                        requestMap.put("endTime", gpsTime);
                                        requestMap.put("points", 0);
                                        requestMap.put("requestType", 2);
                                        requestCalcArea(requestMap);
                                        // The entry is removed in Redis and locally, so the
                                        // device's next status "1" opens a new session.
                                        RedisUtil.removeField(Constant.PLATFORM, did);
                                        all.remove(did);
                                    }
                                }
                            }
                        });
                    });
            // 提交offset
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                // untilOffset is the exclusive end of the batch's range, which is the next offset
                // to read; these are written only after the foreachPartition job above has
                // finished.
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });
        // 启动计算
        jsc.start();
        // Blocks the main thread until the streaming context stops or fails.
        jsc.awaitTermination();
    }

    /**
     * 请求计亩状态
     *
     * @param requestMap 请求参数
     */
    private static void requestCalcArea(Map<String, Object> requestMap) {
        String requestJson = JSONObject.toJSONString(requestMap);
        LOGGER.info("计亩接口请求参数: {}", requestJson);
        // The POST is made outside the try block, so only the parsing and status check below are
        // covered by the catch.
        String response = HttpUtil.post(props.getStr("calc.url"), requestJson);
        LOGGER.info("计亩接口响应参数: {}", response);
        try {
            JSONObject responseJson = JSONObject.parseObject(response);
            // Any status other than "0" counts as an error; a response that cannot be parsed, or
            // that has no status or message, ends in the catch and is only logged.
            if (!StrUtil.equals(responseJson.get("status").toString(), "0")) {
                LOGGER.error("计亩接口错误!:{}", responseJson.get("message"));
                // This exact message (duration under one minute) is logged but sends no alert
                // mail.
                boolean startTimeNULL = responseJson.get("message").equals("作业时长小于1分钟");
                if (!startTimeNULL) {
                    // 发送异常告警
                    sendMail(requestMap, responseJson);
                }
            }
        } catch (Exception e) {
            LOGGER.error("请求失败：request:{}, response:{}", requestJson, response);
        }
    }


    /**
     * 本地调试模式参数
     *
     * @return 参数数组
     */
    private static String[] testArgs() {
        // 小批次的 duration
        String durations = "10";
        // offset取值方式，1 从最新开始取
        String numPartitions = "1";
        // Local defaults: ten-second batches and offset mode "1", which starts from the latest
        // offsets.
        return new String[]{durations, numPartitions};
    }

    /**
     * 发送计亩错误邮件
     *
     * @param requestMap   请求json
     * @param responseJson 响应json
     */
    private static void sendMail(Map<String, Object> requestMap, JSONObject responseJson) {
        EnvCode envCode = EnvCode.INSTANCE;
        // The environment label from mail.env is put before the subject; recipients come from the
        // comma-separated mail.mailbox setting.
        String env = envCode.getName(props.getStr("mail.env"));
        String[] mailToList = props.getStr("mail.mailbox").split(",");
        MailUtil.sendMail(mailToList, env + "计亩易平台计亩接口错误报警！",
                "request: " + JSONObject.toJSONString(requestMap) + "</br> response:" + JSONObject.toJSONString(responseJson), true);
    }
}
