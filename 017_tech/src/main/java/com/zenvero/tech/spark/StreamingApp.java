/*
 * Spark Streaming job that reads protocol lines from Kafka, drops malformed or out-of-range lines,
 * groups the rest by the device id in their third `$` field, and writes them to TDengine through
 * TaosUtil. The fifth argument picks the path: gateway_internal keyed by device, or
 * vehicle_internal and vehicle_can keyed by vehicle ids looked up in Redis. All clients are static
 * fields built when the class loads, and the executor lambdas reach them through this class. After
 * each batch's writes, the end offsets of every Kafka partition are stored through
 * KafkaOffsetTool.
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
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.domain.Params3Enum;
import com.zenvero.tech.domain.ProtocolRow;
import com.zenvero.tech.domain.Relation;
import com.zenvero.tech.domain.TdColumn;
import com.zenvero.tech.domain.TdRows;
import com.zenvero.tech.util.TaosUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
    /**
     * Java runs these static initializers in every JVM that loads the class, so each Spark
     * executor builds its own Spring context, Kafka offset tool, protocol SDK, TaosUtil and Redis
     * cluster client from application.properties.
     */
    static Log log = LogFactory.get();
    public static Props      props                  = new Props("application.properties");
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    public static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),props.getStr("kafka"),
                                                                    props.getStr("kafka.topics"),props.getStr("kafka.group.id"));
    private static final ProtocolSdk     protocolSdk   = new ProtocolSdk(props.getStr("config.url"));
    public static TaosUtil        taosUtil       = applicationContext.getBean(TaosUtil.class);
    public static StringRedisTemplateExt cluster = (new RedisSDK()).cluster(props.getStr("spring.redis.cluster.nodes"));

    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        // With no arguments the job runs locally on all cores, using testArgs and a limit of 100
        // records per second per Kafka partition.
        if (ArrayUtil.isEmpty(args)) {
            args = testArgs();
             sparkConf.setAppName("StreamingApp").setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "100");
        }else {
            // Exactly five arguments are required in cluster mode; any other count exits with
            // status 1 before Spark starts.
            if (args.length != 5) {
                //第一个参数，时间窗口  第二个参数 批量数量 第三个参数 默认从哪里开始读取 第四个 分区数  第五个参数:启动模式 gateway vehicle all
                StaticLog.error("请输入正确参数：<durations>");
                System.exit(1);
            }
        }
        // Argument order: args[0] batch interval in seconds, args[1] batch size passed to
        // insertRows, args[2] start-offset mode, args[3] partition count for reduceByKey, args[4]
        // write mode.
        Duration seconds = Durations.seconds(Long.parseLong(args[0]));
        int batch = Integer.parseInt(args[1]);
        int partition = Integer.parseInt(args[3]);
        String offsetStr = args[2];
        String tag = args[4];
        Map<String,String> kafkaParams = new HashMap(2);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        //限制缓冲区最大为100M
        kafkaParams.put("fetch.max.bytes","104857600");
        // The group's stored offsets are the default; "0" switches to the earliest offsets and "1"
        // to the latest, and any other value keeps the stored ones.
        Map<TopicAndPartition, Long> offset = kafkaOffsetTool.getCurrentGroupOffset();
        if (StrUtil.equals(offsetStr,"0")){
            offset = kafkaOffsetTool.getEarliestOffset();
        }
        if (StrUtil.equals(offsetStr,"1")){
            offset = kafkaOffsetTool.getLatestOffset();
        }
        kafkaOffsetTool.fixToopicAndPartitionOffsets(offset);
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf,seconds);
        // The message handler turns each Kafka record into a (topic, message) pair, so later steps
        // read the protocol line from `_2`.
        KafkaUtils.createDirectStream(jsc,String.class, String.class, StringDecoder.class,
                        StringDecoder.class, Tuple2.class, kafkaParams,
                        offset, (Function &Serializable) message ->
                                new Tuple2<>(((MessageAndMetadata) message).topic(), ((MessageAndMetadata) message).message())
                ).foreachRDD((VoidFunction &Serializable) batchRdd -> {
                    JavaRDD kafkaRDD = (JavaRDD) batchRdd;
                    kafkaRDD
                            .filter((Function & Serializable) item -> checkProtocolString(((Tuple2<String, String>) item)._2.toString()))
                            .mapToPair((PairFunction & Serializable) item -> {
                                Tuple2<String, String> tup = (Tuple2<String, String>) item;
                                String line = tup._2.toString();
                                // splitPreserveAllTokens keeps empty fields, like the String.split in
                                // checkProtocolString. Here split[2] is the third field.
                                String[] split = StringUtils.splitPreserveAllTokens(line,"$");
                                String did = split[2];
                                // Each line goes into a one-element array so reduceByKey can merge
                                // a device's lines by concatenating arrays.
                                return new Tuple2<>(did, new String[] {line});
                            })
                            .reduceByKey((Function2 &Serializable) (left, right) ->
                                            (String[]) ArrayUtil.addAll(new String[][]{(String[]) left, (String[]) right}),partition)
                            .foreach((VoidFunction &Serializable) item ->{
                                Tuple2<String,String[]> deviceTuple = (Tuple2<String,String[]>) item;
                                String did = deviceTuple._1;
                                String[] rows = deviceTuple._2;
                                log.info("准备处理 {} {}条",did,rows.length);
                                List<ProtocolRow> list = new ArrayList<>();
                                for (String row : rows) {
                                    // Each line is parsed into a key-to-value map; ProtocolRow
                                    // keeps the TIME value, the 3014 value, the raw line and the
                                    // full map.
                                    TreeMap<String, String> data = protocolSdk.parseProtocolString(row);
                                    list.add(new ProtocolRow(data.get("TIME"),data.get("3014"),row,data));
                                }
                                // "all" runs the gateway path first, which sorts the shared list
                                // by TIME in place, and then the vehicle path re-sorts it by 3014.
                                // A mode other than the three names writes nothing.
                                if ("all".equals(tag)){
                                    saveGatewayInternal(did, list, batch);
                                    saveCanAndInternal(did, list, batch);
                                }
                                if ("gateway".equals(tag)){
                                    saveGatewayInternal(did, list, batch);
                                }
                                if ("vehicle".equals(tag)){
                                    saveCanAndInternal(did, list, batch);
                                }

                            });
                    // This loop runs only after the foreach action has finished every device's
                    // writes, so the stored offsets never move past records whose writes have not
                    // run.
                    for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                        kafkaOffsetTool.writeOffset(offsetRange.topic(),offsetRange.partition(),offsetRange.untilOffset());
                    }
                });
        // Starts the batches and blocks the main thread until the streaming context stops.
        jsc.start();
        jsc.awaitTermination();
    }


    /**
     * 存vehicle_internal和vehicle_can
     * @param did
     * @param list
     * @param batch
     */
    private static void saveCanAndInternal(String did, List<ProtocolRow> list, int batch) {
        /**1、根据did查询关系*/
        String relation = cluster.opsForValue().get("device:relation:" + did);
        // The Redis key is "device:relation:" plus the device id, and the value is expected to be
        // a JSON array of Relation objects.
        log.info("从redis查询 {} 对应关系 {}",did,relation);
        // A missing, blank or non-array value skips both vehicle tables for this device; the rows
        // are not saved there.
        if (StrUtil.isNotBlank(relation) && JSONUtil.isJsonArray(relation)) {
            List<Relation> relationList = JSONUtil.parseArray(relation).toList(Relation.class);
            // Both sides are 14-digit yyyyMMddHHmmss strings after the filter, so string order
            // here equals time order.
            ListUtil.sort(list,(o1,o2)-> CompareUtil.compare(o1.getP3014(),o2.getP3014()));
            //2、进行分组
            Map<String,List<ProtocolRow>> mp = new HashMap<>();
            for (ProtocolRow protocolRow : list) {
                String gpsTime = protocolRow.getP3014();
                for (Relation relItem : relationList) {
                    //第三步查询时间对应的区间
                    if(CompareUtil.compare(relItem.getStartTime(),gpsTime)<=0 && CompareUtil.compare(gpsTime,relItem.getEndTime())<=0){
                        // The relation id becomes the group key, and the save methods below use
                        // that key as the table name.
                        String vehicleId = String.valueOf(relItem.getId());
                        if (!mp.containsKey(vehicleId)){
                            mp.put(vehicleId,new ArrayList<>());
                        }
                        mp.get(vehicleId).add(protocolRow);
                        break;
                    }
                }
            }

            //3、开始插入
            if (MapUtil.isNotEmpty(mp)){
                // Each vehicle group is written to vehicle_internal first and then to vehicle_can,
                // one insertRows call each.
                for (Map.Entry<String,List<ProtocolRow>> e : mp.entrySet()) {
                    saveVehicleInternal(did,e,batch);
                    saveVehicleCan(did,e,batch);
                }
            }

        }
    }

    /**
     * vehicle_can
     * @param did
     * @param e
     * @param batch
     */
    private static void saveVehicleCan(String did, Map.Entry<String, List<ProtocolRow>> e, int batch) {
        // Table name is the relation id from the map key, under super table "t" in database
        // vehicle_can, with a single "vin" tag column.
        TdRows tdRows = new TdRows();
        tdRows.setDbName("vehicle_can");
        tdRows.setSuperTableName("t");
        String vin = e.getKey();
        tdRows.setTableName(vin);
        tdRows.setTags(Arrays.asList(new TdColumn("vin",0)));
        List<ProtocolRow> list = e.getValue();
        for (ProtocolRow protocolRow : list) {
            // One row per ProtocolRow. Both timestamps are parsed as yyyyMMddHHmmss into epoch
            // milliseconds. A params3 value that names no Params3Enum constant makes valueOf
            // throw, and keys absent from the map give null column values.
            List<TdColumn> valueList = Arrays.asList(                 //vehicle_can
                    new TdColumn("3014",DateUtil.parse(protocolRow.getP3014(),"yyyyMMddHHmmss").getTime(), 9),
                    new TdColumn("TIME",DateUtil.parse(protocolRow.getTime(),"yyyyMMddHHmmss").getTime(), 9),
                    new TdColumn("did",did, 8),
                    new TdColumn("params3", Params3Enum.valueOf(protocolRow.getData().getOrDefault("params3","ERROR")).getCode(), 2),
                    new TdColumn("2601",protocolRow.getData().get("2601"),2),
                    new TdColumn("2602",protocolRow.getData().get("2602"),7),
                    new TdColumn("2603",protocolRow.getData().get("2603"),7),
                    new TdColumn("2205",protocolRow.getData().get("2205"),7),
                    new TdColumn("4101",protocolRow.getData().get("4101"),7),
                    new TdColumn("4106",protocolRow.getData().get("4106"),4),
                    new TdColumn("4108",protocolRow.getData().get("4108"),7),
                    new TdColumn("4174",protocolRow.getData().get("4174"),7),
                    new TdColumn("4175",protocolRow.getData().get("4175"),7),
                    new TdColumn("4319",protocolRow.getData().get("4319"),4),
                    new TdColumn("4181",protocolRow.getData().get("4181"),7),
                    new TdColumn("4023",protocolRow.getData().get("4023"),7),
                    new TdColumn("4592",protocolRow.getData().get("4592"),7),
                    new TdColumn("4617",protocolRow.getData().get("4617"),7),
                    new TdColumn("4118",protocolRow.getData().get("4118"),7),
                    new TdColumn("4177",protocolRow.getData().get("4177"),4),
                    new TdColumn("4247",protocolRow.getData().get("4247"),4),
                    new TdColumn("4163",protocolRow.getData().get("4163"),4),
                    new TdColumn("3020",protocolRow.getData().get("3020"),2),
                    new TdColumn("4623",protocolRow.getData().get("4623"),4),
                    new TdColumn("4955",protocolRow.getData().get("4955"),7),
                    new TdColumn("4618",protocolRow.getData().get("4618"),7),
                    new TdColumn("4619",protocolRow.getData().get("4619"),4),
                    new TdColumn("4609",protocolRow.getData().get("4609"),7),
                    new TdColumn("2206",protocolRow.getData().get("2206"),4),

                    new TdColumn("4907",protocolRow.getData().get("4907"),7),
                    new TdColumn("4905",protocolRow.getData().get("4905"),7),
                    new TdColumn("4906",protocolRow.getData().get("4906"),7),
                    new TdColumn("4624",protocolRow.getData().get("4624"),4),
                    new TdColumn("4625",protocolRow.getData().get("4625"),4),
                    new TdColumn("4620",protocolRow.getData().get("4620"),4),
                    new TdColumn("4621",protocolRow.getData().get("4621"),4),
                    new TdColumn("4173",protocolRow.getData().get("4173"),4),
                    new TdColumn("4141",protocolRow.getData().get("4141"),4),
                    new TdColumn("4655",protocolRow.getData().get("4655"),4),
                    new TdColumn("3328",protocolRow.getData().get("3328"),7),
                    new TdColumn("4865",protocolRow.getData().get("4865"),7),

                    new TdColumn("5362",protocolRow.getData().get("5362"),7)
            );
            tdRows.addRow(valueList);
        }
        // All rows for this vehicle go out in one call, with the batch size taken from args[1].
        taosUtil.insertRows(tdRows,batch);

    }

    /**
     * vehicle_internal
     * @param did
     * @param e 准备要插入的数据
     * @param batch
     */
    private static void saveVehicleInternal(String did, Map.Entry<String, List<ProtocolRow>> e, int batch) {
        // Same target layout as vehicle_can, but in database vehicle_internal, storing only the
        // two timestamps, the device id and the raw protocol line.
        TdRows tdRows = new TdRows();
        tdRows.setDbName("vehicle_internal");
        tdRows.setSuperTableName("t");
        String vin = e.getKey();
        tdRows.setTableName(vin);
        tdRows.setTags(Arrays.asList(new TdColumn("vin",0)));
        List<ProtocolRow> list = e.getValue();
        for (ProtocolRow protocolRow : list) {
            List<TdColumn> valueList = Arrays.asList(                 //vehicle_internal
                    new TdColumn("3014",DateUtil.parse(protocolRow.getP3014(),"yyyyMMddHHmmss").getTime(), 9),
                    new TdColumn("did",did, 8),
                    new TdColumn("protocol",protocolRow.getProtocol(), 8),
                    new TdColumn("TIME",DateUtil.parse(protocolRow.getTime(),"yyyyMMddHHmmss").getTime(), 9)
            );
            tdRows.addRow(valueList);
        }
        taosUtil.insertRows(tdRows,batch);
    }


    /**
     * 保存gateway_internal
     * @param did
     * @param list
     */
    private static void saveGatewayInternal(String did, List<ProtocolRow> list, int batch) {
        //1、TIME升序排列
        ListUtil.sort(list,(o1, o2) -> CompareUtil.compare(o1.getTime(),o2.getTime()));
        //2、准备插入
        TdRows tdRows = new TdRows();
        // Gateway rows use the device id as the table name, so every device gets its own table.
        tdRows.setDbName("gateway_internal");
        tdRows.setSuperTableName("t");
        tdRows.setTableName(did);
        tdRows.setTags(Arrays.asList(new TdColumn("vin",0)));
        //TODO 需要注意onceTimeIndex一定要投递的设备在某一秒内没有重复发送
        long onceTimeIndex = 1;
        // Starts at 0, so the first row always takes the else branch and sets the baseline.
        long time = 0;
        for (ProtocolRow row : list) {
            //处理相同毫秒数的情况
            long putTime = DateUtil.parse(row.getTime(), "yyyyMMddHHmmss").getTime();
            // This comparison only catches repeats because the list was sorted by TIME just above;
            // unsorted rows with equal times would not be adjacent.
            if (time == putTime){
                putTime = putTime + onceTimeIndex;
                onceTimeIndex++;
            }else {
                time = putTime;
                onceTimeIndex = 1;
            }
            List<TdColumn> valueList = Arrays.asList(                 //gateway_internal
                    new TdColumn("TIME",putTime, 9),
                    new TdColumn("protocol",row.getProtocol(), 8)
            );
            tdRows.addRow(valueList);
        }
        taosUtil.insertRows(tdRows,batch);
    }


    private static Boolean checkProtocolString(String protocolString){
        // Both bounds use yyyyMMddHHmmss (PURE_DATETIME_FORMAT is that same pattern), so 14-digit
        // values compare chronologically as strings. They are rebuilt on every call, giving a
        // window from five years ago to one hour ahead of now.
        String nowDateTime = DateTime.now().offset(DateField.HOUR,1).toString("yyyyMMddHHmmss");
        String fiveYearsAgo = DateTime.now().offset(DateField.YEAR,-5).toString(DatePattern.PURE_DATETIME_FORMAT);
        if(StrUtil.isBlank(protocolString)){
            return false;
        }

        // Lines over 4000 characters are logged in full and rejected.
        if(protocolString.length() > 4000){
            log.error("protocolStr is too long:{}",protocolString);
            return false;
        }

        // String.split drops trailing empty fields, so "a$b$c$d$" yields 4 parts and is rejected;
        // a line needs exactly five parts.
        String[] params = protocolString.split("\\$");
        if(params.length != 5){
            return false;
        }

        String did = params[2];
        // The device id must fully match: at least two letters or digits, with at most one inner
        // space; "AB12" and "AB 12" pass, while "A" and "AB-12" fail.
        if(!ReUtil.isMatch("[a-zA-Z0-9]+[ ]?[a-zA-Z0-9]+",did)){
            return false;
        }

        String time = null;
        String p3014 = null;
        // The fifth field is a comma-separated list of key:value pairs. A pair that does not split
        // into exactly two parts, such as one whose value contains ':', is ignored, and the scan
        // stops once both TIME and 3014 are found.
        for (String kv : params[4].split(",")) {
            String[] keyValue = kv.split(":");
            if(keyValue.length == 2){
                String k = keyValue[0];
                String v = keyValue[1];
                if(k.equals("TIME")){
                    time = v;
                }else if(k.equals("3014")){
                    p3014 = v;
                }
                if(time !=null && p3014 != null){
                    break;
                }
            }
        }
        // The line passes only if both 3014 and TIME are exactly 14 digits and fall inside
        // [fiveYearsAgo, nowDateTime], bounds included.
        if(ReUtil.isMatch("\\d{14}",p3014)){
            if(CompareUtil.compare(p3014,fiveYearsAgo)<0){
                return false;
            }

            if(CompareUtil.compare(p3014,nowDateTime)>0){
                return false;
            }
            if(ReUtil.isMatch("\\d{14}",time)){
                if(CompareUtil.compare(time,fiveYearsAgo)<0){
                    return false;
                }

                if(CompareUtil.compare(time,nowDateTime)>0){
                    return false;
                }
                return true;
            }else {
                return false;
            }
        }else {
            return false;
        }
    }

    //TODO 使用前配置
    private static String[] testArgs() {
        // Local-run defaults in main's argument order: a 10-second batch interval, batch size 100,
        // offset mode "0" (earliest), 8 reduce partitions and mode "all".
        String durations = "10";
        String batch = "100";
        String offset = "0";
        String partition = "8";
        String tag = "all";
        return new String[]{durations,batch,offset,partition,tag};
    }
}
