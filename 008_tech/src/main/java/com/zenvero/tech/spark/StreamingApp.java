/*
 * Spark Streaming job that reads Kafka messages from group offsets kept by KafkaOffsetTool, parses
 * each with ProtocolSdk and writes the results to HBase through buffers held per partition. Each
 * valid message becomes a gateway-log row. Reply messages (those carrying params3) are matched to
 * the latest command row for that device and day, and the reply fields are merged into that row.
 * Image-capture REPORT replies instead update a status through PhoneGraphService and trigger an
 * image sync over HTTP. Buffers flush once they pass 5000 entries and again at the end of each
 * partition, and offsets are written only after every partition of the batch has finished.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.service.PhoneGraphService;
import com.zenvero.tech.util.SyncPhoneUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

import static com.zenvero.tech.util.Constants.DATE_TYPE;
import static com.zenvero.tech.util.Constants.DID;
import static com.zenvero.tech.util.Constants.HEX;
import static com.zenvero.tech.util.Constants.P1;
import static com.zenvero.tech.util.Constants.REPLY_COMMAND;
import static com.zenvero.tech.util.Constants.RESPONSE_TIME;
import static com.zenvero.tech.util.Constants.RESULT;
import static com.zenvero.tech.util.Constants.SERIAL_NUMBER;
import static com.zenvero.tech.util.Constants.STATUS;
import static com.zenvero.tech.util.Constants.TIME;
import static com.zenvero.tech.util.Constants.TRANSFORM;

public class StreamingApp {


    //命令表
    private static final String COMMAND_TABLE = "farm_command";

    //命令表列族
    private static final String COMMAND_FAMILY = "command";

    //网关日志数据表
    private static final String GATEWAY_TABLE = "farm_gateway";

    //网关日志列族
    private static final String GATEWAY_FAMILY = "log";

    //缓冲批次阈值
    private static final int BATCH = 5000;

    //配置文件信息
    public static Props props = new Props("application.properties");

    //kafka offset 工具类
    private static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));

    //hbase 操作工具类
    private static HbaseTool hbaseTool = new HbaseTool(props.getStr("zookeeper"), props.getStr("zookeeper.znode.parent"), 10);

    //协议解析工具类
    private static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));

    /**
     * Built from every spring-*.xml on the classpath when the class loads. Static initializers run
     * in each JVM that loads StreamingApp, so executors running the partition lambdas build their
     * own context and tools.
     */
    private static final ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");

    /**
     * Looked up once during class initialization, so a missing bean makes the class fail to load.
     */
    public static final PhoneGraphService phoneGraphService = applicationContext.getBean(PhoneGraphService.class);


    /**
     * Expects exactly one argument, the batch interval in milliseconds; with no arguments it
     * switches to a local test setup.
     */
    public static void main(String[] args) throws InterruptedException {

        SparkConf sparkConf = new SparkConf();

        //本地测试
        if (args.length == 0) {
            // testArgs supplies "5000", so local runs use 5-second batches.
            args = testArgs();
            sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            // The setting is records per second per partition, so a 5000 ms local batch reads at
            // most 50 messages from each partition.
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");

        //参数个数错误
        } else if (args.length != 1) {
            // Any count other than 0 or 1 exits with status 1. With one argument, no master or app
            // name is set here, so they come from the launcher's configuration.
            StaticLog.error("请输入正确参数：<durations>");
            System.exit(1);
        }

        //解析传入参数
        Duration durations = Durations.milliseconds(Long.parseLong(args[0]));

        //Kafka 信息
        Map<String, String> kafkaParams = new HashMap<>();
        // The same kafka property also feeds KafkaOffsetTool, so the stream and the offset store
        // point at the same brokers.
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        //kafka 偏移量
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        // The stream starts from whatever values this map holds after the fix call, not
        // necessarily the raw stored group offsets.
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);

        //设置streamingContext
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, durations);

        //获取数据流
        KafkaUtils.createDirectStream(jsc, String.class, String.class, StringDecoder.class,
                StringDecoder.class, String.class, kafkaParams, offset,
                (Function<MessageAndMetadata<String, String>, String> & Serializable) MessageAndMetadata::message)
                .foreachRDD((VoidFunction<JavaRDD<String>> & Serializable) kafkaRDD -> {
                    // Runs once per Kafka partition on an executor; both buffers live only inside
                    // this task, so tasks share no buffered rows.
                    kafkaRDD.foreachPartition((VoidFunction<Iterator<String>> & Serializable) rows -> {

                            //批量插入数据的map
                            Map<String, Map<String, String>> commandMap = new HashMap<>();
                            // Keyed by HBase row key; each value maps column names to values
                            // within one column family.
                            Map<String, Map<String, String>> gatewayMap = new HashMap<>();

                            rows.forEachRemaining(message -> {
                                //解析协议
                                Map<String, String> map = protocolSdk.parseProtocolStringIncludeEnKey(message);
                                // Messages that parse to nothing or lack did or TIME are dropped
                                // without a log entry.
                                if (MapUtil.isNotEmpty(map) && map.containsKey(DID) && map.containsKey(TIME)) {
                                    // The did is trimmed before the format check, but spaces and
                                    // commas inside it are still allowed by the pattern.
                                    String did = map.get(DID).trim();
                                    //DID修复问题数据处理
                                    if (ReUtil.isMatch("[ ,\\w]+", did)) {
                                        // TIME is used whole in gateway row keys, and its first
                                        // eight characters are used as the day in command lookups;
                                        // a value shorter than eight characters throws there and
                                        // fails the task.
                                        String gateWayTime = map.get(TIME);
                                        //协议内容存入map
                                        Map<String, String> putMap;
                                        // Packet messages keep only the hex of the Base64 payload
                                        // between the last ",2:" and the last ",3:". Without both
                                        // markers, in that order, the message is logged and no row
                                        // is written for it.
                                        if (message.contains("$PACKET$")) {
                                            putMap = new HashMap<>(2);
                                            int start = message.lastIndexOf(",2:");
                                            int end = message.lastIndexOf(",3:");
                                            // Example: for "P,2:AAAA,3:x", start is 1 and end is
                                            // 8, so "AAAA" is decoded. If the last ",3:" comes
                                            // before the last ",2:", end is below start+3 and the
                                            // message is logged instead; adjacent markers give an
                                            // empty payload.
                                            if (start < 0 || end < start + 3) {
                                                StaticLog.error("数据解析异常：" + message);
                                            } else {
                                                String base64 = message.substring(start + 3, end);
                                                putMap.put(HEX, HexUtil.encodeHexStr(Base64.decode(base64)));
                                            }
                                        } else {
                                            // Non-packet rows keep every parsed field plus the raw
                                            // message under TRANSFORM.
                                            putMap = new HashMap<>(map);
                                            putMap.put(TRANSFORM, message);
                                        }
                                        //获取网关日志业务类型
                                        String type = map.get(SERIAL_NUMBER);
                                        // Only a packet message that failed the marker check
                                        // leaves putMap empty; a copied parse map is never empty
                                        // here.
                                        if (!putMap.isEmpty()) {
                                            // A later message in the same partition with the same
                                            // did, TIME and params1 replaces the buffered entry. A
                                            // missing params1 yields a key ending in "_null".
                                            gatewayMap.put(SecureUtil.md5(did) + "_" + gateWayTime + "_" + type, putMap);
                                        }
                                        //大于一定数量向网关日志插入数据
                                        if (gatewayMap.size() > BATCH) {
                                            // The flush fires at 5001 entries, and saveHbase
                                            // clears the map, so the final flush writes only the
                                            // remainder.
                                            saveHbase(GATEWAY_TABLE, GATEWAY_FAMILY, gatewayMap);
                                        }
                                        //判断是否是指令回复作业上传开始停止数据
                                        //判断是否是app图像数据命令
                                        if (map.containsKey(DATE_TYPE)) {
                                            //REPORT 数据
                                            if (message.startsWith("REPORT")) {
                                                //app图像拍照作业结果
                                                if (map.containsKey("181") && map.containsKey("180")) {
                                                    String commandNo = map.get("181");
                                                    String imageName = map.get("180");
                                                    String result = map.get(RESULT);
                                                    // All three values must be non-empty. A result of
                                                    // "0" becomes status 3 and any other value becomes
                                                    // 4, so "1" gives 4.
                                                    if (StrUtil.isNotEmpty(result) && StrUtil.isNotEmpty(commandNo) && StrUtil.isNotEmpty(imageName)) {
                                                        //更新自动采集图片
                                                        try {
                                                            // The image sync runs only if the status update
                                                            // returned normally. Any exception is printed and
                                                            // rethrown, so the task fails and the batch's
                                                            // offsets are not recorded.
                                                            phoneGraphService.updateStatus(did, commandNo, imageName, result.equals("0") ? 3 : 4,message);
                                                            //同步图片到Hbase
                                                            SyncPhoneUtil.syncPhoneToHbase(imageName);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            // An exception also skips the end-of-partition
                                                            // flushes, so rows still buffered in this task are
                                                            // not written on this attempt.
                                                            throw new RuntimeException(e);
                                                        }
                                                    }
                                                } else {
                                                    Map<String, String> res;
                                                    //按命令类型查找
                                                    if (!P1.equals(type)) {
                                                        // Any params1 other than "1", including a missing
                                                        // one, restricts the lookup to commands built as
                                                        // SUBMIT$type$did; "1" takes the device's latest
                                                        // command of that day regardless of type.
                                                        res = getDataFromHbase(did, gateWayTime, type);
                                                    } else {
                                                        //取当天最后一条命令
                                                        res = getDataFromHbase(did, gateWayTime);
                                                    }
                                                    // With no matching command, the reply is still in
                                                    // the gateway log but adds nothing to the command
                                                    // table.
                                                    if (MapUtil.isNotEmpty(res)) {
                                                        Map<String, String> updateMap = new HashMap<>(4);
                                                        // Status and responseTime are written only when a
                                                        // result is present; replyCommand is always written.
                                                        if (StrUtil.isNotBlank(map.get(RESULT))) {
                                                            updateMap.put(STATUS, map.get(RESULT));
                                                            updateMap.put(RESPONSE_TIME, gateWayTime);
                                                        }
                                                        // Two replies to one command in the same partition
                                                        // share a row key, so the later update map wholly
                                                        // replaces the earlier one in the buffer.
                                                        updateMap.put(REPLY_COMMAND, message);
                                                        //防止覆盖其他属性值
                                                        commandMap.put(res.get("rowKey"), updateMap);
                                                    }
                                                }
                                            }
                                            //GATEWAY 数据
                                            else if (message.startsWith("GATEWAY") && StrUtil.isNotBlank(map.get(HEX))) {
                                                //回复命令
                                                Map<String, String> res = getDataFromHbase(did, gateWayTime);
                                                // GATEWAY replies need a non-blank parsed hex value
                                                // and always attach it to the device's latest
                                                // command of that day.
                                                if (MapUtil.isNotEmpty(res)) {
                                                    Map<String, String> updateMap = new HashMap<>(2);
                                                    updateMap.put(HEX, map.get(HEX));
                                                    //防止覆盖其他属性值
                                                    commandMap.put(res.get("rowKey"), updateMap);
                                                }
                                            }
                                            // The command buffer is checked only inside the
                                            // params3 branch; anything left over goes out in the
                                            // end-of-partition flush.
                                            if (commandMap.size() > BATCH){
                                                saveHbase(COMMAND_TABLE, COMMAND_FAMILY, commandMap);
                                            }
                                        }
                                    } else {
                                        // An invalid did is logged with its full message, and no
                                        // gateway or command row is buffered for it.
                                        StaticLog.error("数据解析异常：" + message);
                                    }
                                }

                            });


                            // These final flushes run only if no exception escaped the loop; the
                            // gateway table is written before the command table.
                            saveHbase(GATEWAY_TABLE, GATEWAY_FAMILY, gatewayMap);
                            saveHbase(COMMAND_TABLE, COMMAND_FAMILY, commandMap);
                        });

                    //处理完后，记录该批次offset
                    for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                        // Runs on the driver after foreachPartition has returned for the whole
                        // RDD. untilOffset is the exclusive end of the range just read, and a
                        // failure earlier in the batch skips this loop, leaving the stored offsets
                        // unchanged.
                        kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
                    }

                });

        //开始处理任务
        jsc.start();
        //等待停止
        jsc.awaitTermination();

    }

    /**
     * 获取最后一条命令数据
     *
     * @param did  did
     * @param time 回复时间
     * @param type 命令类型
     * @return 数据
     */
    public static Map<String, String> getDataFromHbase(String did, String time, String type) {
        // A quote or backslash in any value would break the single-quoted literals, so such input
        // returns an empty map, as if nothing had matched.
        if (!fitsInLiteral(did, time, type)) {
            return new HashMap<>(4);
        }
        //命令表Rowkey以 down_did_日期 开头
        String sql = StrUtil.format("select rowKey from farm_command#command " +
                        "where startRowKey = '{}' and stopRowKey = '{}' and command like '{}' order by rowKey desc limit 1",
                "down_" + did + "_" + time.substring(0, 8) + "~", "down_" + did + "_" + time.substring(0, 8), "SUBMIT$" + type + "$" + did);
        // The range runs from "down_did_day~" down to "down_did_day", and '~' sorts after letters,
        // digits and '_'. For did A1 and a TIME starting 12345678, the bounds are
        // down_A1_12345678~ and down_A1_12345678, the type filter is SUBMIT$2$A1 for type 2, and
        // descending order with limit 1 picks the day's last matching command.
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            // The first row is a column map; callers read its "rowKey" entry as the row to update.
            return select.get(0);
        } else {
            // An empty map rather than null, so callers only need the isNotEmpty check.
            return new HashMap<>(4);
        }
    }

    /**
     * 获取最后一个命令的数据
     *
     * @param did  did
     * @param time 回复时间
     * @return 数据
     */
    public static Map<String, String> getDataFromHbase(String did, String time) {
        // Same guard as the typed lookup: unsafe characters mean an empty result.
        if (!fitsInLiteral(did, time)) {
            return new HashMap<>(4);
        }
        // Same day-range scan as the typed lookup but with no command filter, so the day's last
        // command of any type is returned.
        String sql = StrUtil.format("select rowKey from farm_command#command " +
                        "where startRowKey = '{}' and stopRowKey = '{}' order by rowKey desc limit 1",
                "down_" + did + "_" + time.substring(0, 8) + "~", "down_" + did + "_" + time.substring(0, 8));
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            return select.get(0);
        } else {
            return new HashMap<>(4);
        }
    }


    /**
     * 判断取值能否放入单引号字符串常量
     *
     * @param values 取值
     * @return 不含单引号与反斜杠时为 true
     */
    private static boolean fitsInLiteral(String... values) {
        for (String value : values) {
            // Null values pass this check and are left for the caller to handle.
            if (value != null && (value.indexOf('\'') >= 0 || value.indexOf('\\') >= 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 插入hbase
     *
     * @param tableName 表名
     * @param columnFamily 列族
     * @param infoMap 缓冲
     */
    private static void saveHbase(String tableName, String columnFamily, Map<String, Map<String, String>> infoMap) {
        //插入数据
        if (MapUtil.isNotEmpty(infoMap)) {
            // If put throws, the map is not cleared and the exception propagates into the
            // partition task.
            hbaseTool.put(tableName, columnFamily, infoMap);
            //插入后，进行map 清空
            infoMap.clear();
        }
    }

    /**
     * 测试参数
     *
     * @return 默认批次间隔参数
     */
    private static String[] testArgs() {
        // Milliseconds, read by main as the batch interval.
        String durations = "5000";
        return new String[]{durations};
    }
}
