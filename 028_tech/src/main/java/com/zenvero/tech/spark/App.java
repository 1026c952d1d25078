/*
 * A Spark Streaming job that reads protocol messages from Kafka and rebuilds split farm-work
 * records once every part of a parent job has been calculated. Each batch keeps only five-field
 * messages and parses them with the protocol SDK. Each message updates its auto-split part. When
 * no part of the parent remains uncalculated, the parts are reloaded and their time, trail,
 * geometry and mileage are computed by dealSplitData, then stored by saveSplitData. A summary JSON
 * keyed by did and end time is written to Hadoop files. Consumer offsets are then saved, so the
 * next start resumes after the last written batch.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.bean.AutoSplitInfo;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.calculate.MyCalculate2;
import com.zenvero.tech.njService.FarmWorkNjService;
import com.zenvero.tech.njhyService.FarmWorkNjhyService;
import com.zenvero.tech.service.FarmWorkService;
import com.zenvero.tech.sparkUtil.HistoryDataFormat;
import com.zenvero.tech.util.HbaseUtil;
import com.zenvero.tech.util.MailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kafka.common.TopicAndPartition;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mail.javamail.JavaMailSender;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class App {
    static Log log = LogFactory.get();
    /**
     * 读取基础配置文件
     */
    public static final Props props = new Props("application.properties");
    /**
     * kafka offset 工具类，用于读取和写入消费组的offset
     */
    private static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topics"), props.getStr("kafka.group.id"));
    /**
     * Built from config.url and cache.core, and used to turn each raw message into a TreeMap of
     * field codes to values.
     */
    private static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));
    /**
     * Loads every classpath spring-*.xml when the class initializes; the services and mail sender
     * below are taken from it, so a missing bean fails class initialization before main runs.
     */
    private static final ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    public static final FarmWorkService farmWorkService = applicationContext.getBean(FarmWorkService.class);
    public static final FarmWorkNjService farmWorkNjService = applicationContext.getBean(FarmWorkNjService.class);
    public static final FarmWorkNjhyService farmWorkNjhyService = applicationContext.getBean(FarmWorkNjhyService.class);
    /**
     * NON_EMPTY drops null and empty values when serializing, so the summary JSON and debug output
     * omit blank fields; the same mapper also converts between maps and beans.
     */
    public static final ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    public static JavaMailSender mailSender = applicationContext.getBean(JavaMailSender.class);

    /**
     * Takes either no arguments, which runs locally, or exactly two: the batch interval in
     * milliseconds and the output directory.
     */
    public static void main(String[] args) throws InterruptedException {
        SparkConf sparkConf = new SparkConf();
        // With no arguments it runs on a single local thread with a 5000 ms batch and
        // /spark/farm_fix. It also points hadoop.home.dir at the working directory and creates an
        // empty bin/winutils.exe there, so Hadoop's Windows lookup finds the file.
        if (args == null || args.length == 0) {
            sparkConf.setAppName("SparkDemo").setMaster("local[1]");
            try {
                File workaround = new File(".");
                System.getProperties().put("hadoop.home.dir", workaround.getAbsolutePath());
                new File("." + File.separator + "bin").mkdirs();
                new File("." + File.separator + "bin" + File.separator + "winutils.exe").createNewFile();
            } catch (Exception e) {
                log.error(e);
            }
            args = new String[]{"5000", "/spark/farm_fix"};
        } else {
            // Any argument count other than two exits with status 1.
            if (args.length != 2) {
                StaticLog.error("请输入正确参数：<durations> <infoDir>");
                System.exit(1);
            }
        }
        long durations = Long.parseLong(args[0]);
        String infoDir = args[1];
        // 读取当前消费组的offset
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));
        Map<String, String> kafkaParams = new HashMap<>(4);
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // A direct stream that starts each partition at its stored offset; the message handler
        // keeps only the message value.
        KafkaUtils.createDirectStream(jsc, String.class, String.class, StringDecoder.class,
                        StringDecoder.class, String.class, kafkaParams, consumerOffsets,
                        messageAndMetadata -> messageAndMetadata.message())
                .foreachRDD(rdd -> {
                    // Keeps the untouched Kafka RDD, because only that RDD can be cast to
                    // HasOffsetRanges. The filtered and mapped RDDs derived from it cannot.
                    JavaRDD kafkaRDD = rdd;
                    JavaPairRDD<String, String> resultRDD = kafkaRDD.filter(record -> {
                        String msg = (String) record;
                        // Splits on a literal dollar sign. For example "a$b$c$d$e" gives 5 and is
                        // kept, while "a$b$c$d$" gives 4, because split drops trailing empty
                        // fields.
                        if (msg.split("\\$").length == 5) {
                            return true;
                        }
                        return false;
                    }).mapPartitionsToPair(partitionInput -> {
                        Iterator part = (Iterator) partitionInput;
                        List<Tuple2<String, String>> tempList = new ArrayList<>();
                        // 存储后续需要保存到hbase中的轨迹信息
                        Map<String, Map<String, String>> trailInfoMap = new HashMap<>();
                        Map<String, Map<String, String>> taskInfoMap = new HashMap<>();
                        part.forEachRemaining(line -> {
                            try {
                                System.out.println("接收数据:" + line);
                                TreeMap<String, String> treeMap = protocolSdk.parseProtocolString((String) line);
                                objectMapper.writeValueAsString(treeMap);
                                // params1 is the auto-split part id. 4035, 4038 and 4039 are the
                                // same codes that getSplitMapList mirrors as jobArea, jobStartLat
                                // and jobStartLon.
                                String id = treeMap.get("params1");
                                System.out.println("id" + id);
                                String jobArea = treeMap.get("4035");
                                String jobStartlat = treeMap.get("4038");
                                String jobStartlon = treeMap.get("4039");
                                // A missing did throws here, and the outer catch then mails the
                                // line.
                                String did = treeMap.get("did").replace("'", "");
                                String gateWayTime = treeMap.get("TIME");
                                // Messages without did or a gateway TIME are skipped with no
                                // output.
                                if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(gateWayTime)) {
                                    // Returns the parent row key only when the part exists; in
                                    // that case its area and start point have already been
                                    // updated.
                                    String parentRowKey = updateAutoSplitInfo(id, jobArea, jobStartlat, jobStartlon);
                                    System.out.println("更新并查询prowkey:" + parentRowKey);
                                    if (StrUtil.isNotEmpty(parentRowKey)) {
                                        // The rebuild runs only once no part of this parent is
                                        // still uncalculated, so only the message that completes
                                        // the set produces output.
                                        boolean flag = checkSplitInfo(parentRowKey);
                                        if (flag) {
                                            System.out.println("全部处理完成");
                                            Map<String, String> farmWork = HbaseUtil.getFarmWork("farm_work", parentRowKey);
                                            if (CollUtil.isNotEmpty(farmWork)) {
                                                System.out.println("hbase" + farmWork);
                                                // Prefers codes 4036 and 4037 and falls back to the
                                                // named fields; the result is null if neither is
                                                // present.
                                                String startTime = farmWork.getOrDefault("4036", farmWork.get("jobStartTime"));
                                                String endTime = farmWork.getOrDefault("4037", farmWork.get("jobEndTime"));
                                                Map<String, String> splitInfo = new HashMap<>();
                                                splitInfo.put("starttime", startTime);
                                                splitInfo.put("endtime", endTime);
                                                splitInfo.put("did", did);
                                                splitInfo.put("updateType", "split");
                                                splitInfo.put("TIME", farmWork.get("TIME"));
                                                splitInfo.put("updateTime", DateUtil.date().toString("yyyyMMddHHmmss"));
                                                System.out.println("拆分记录:" + splitInfo);
                                                List<Map<String, String>> splitMapList = getSplitMapList(parentRowKey);
                                                Map<String, Map<String, String>> workSplitMap = new HashMap<>();
                                                List<NjWorkInfo> farmWorkSplitList = new ArrayList<>();
                                                if (CollUtil.isNotEmpty(splitMapList)) {
                                                    // Fills workSplitMap, trailInfoMap and
                                                    // farmWorkSplitList, and returns the summed area of
                                                    // the parts, which becomes the area of the parent
                                                    // record.
                                                    double effectiveJobArea = dealSplitData(workSplitMap, taskInfoMap, trailInfoMap,
                                                            farmWorkSplitList, splitMapList, did, endTime);
                                                    NjWorkInfo farmWorkUpdateBean = new NjWorkInfo(did, startTime, endTime, effectiveJobArea);
                                                    // Failures inside saveSplitData are mailed there and
                                                    // not rethrown, so the summary tuple below is still
                                                    // emitted.
                                                    saveSplitData((String) line, farmWorkUpdateBean, farmWorkSplitList, workSplitMap);
                                                    try {
                                                        // Serialized after dealSplitData, so each entry also
                                                        // carries the jobTime, UUID, jobMileageType and
                                                        // calculated fields added to it.
                                                        splitInfo.put("list", objectMapper.writeValueAsString(splitMapList));
                                                        tempList.add(new Tuple2(did + "_" + endTime, objectMapper.writeValueAsString(splitInfo)));
                                                    } catch (JsonProcessingException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    // Sent when the parent has no part whose content
                                                    // parsed.
                                                    MailUtil.sendMail("auto-split项目更新数据列表为空", "数据信息：" + (String) line, false);
                                                }
                                            }
                                        } else {
                                            System.out.println("未全部计算完成");
                                        }
                                    }else{
                                        System.out.println("parentRowKey为空");
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                                MailUtil.sendMail("work-alter项目序列化数据异常", "数据信息：" + (String) line, false);
                            }
                        });
                        // Trail maps of the whole partition are written in a single call, even
                        // when the map is empty.
                        HbaseUtil.saveHbase("nrmv_work_trail_test", "f", trailInfoMap);
                        return tempList.iterator();
                    });
                    // Output is written before offsets are saved. If the write throws, the offsets
                    // stay where they were and the batch is read again after a restart.
                    resultRDD.saveAsHadoopFile(infoDir, String.class, String.class, HistoryDataFormat.class);
                    for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                        // untilOffset is exclusive, so the stored value is the first message not
                        // yet processed.
                        kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
                    }
                });
        jsc.start();
        jsc.awaitTermination();
        jsc.close();
    }

    /**
     * Replaces the stored splits of one parent. updateFarmWork returns the previous splits; their
     * trail rows (by UUID) and split rows (by did_endTime) are deleted. Only then are the new
     * split rows and the parent row written. The deletes must come first because a new split can
     * reuse an old did_endTime key, and deleting afterwards would remove the new row.
     */
    public static void saveSplitData(String line, NjWorkInfo farmWorkUpdateBean, List<NjWorkInfo> addList, Map<String, Map<String, String>> workSplitMap) {
        try {
            List<NjWorkInfo> oldSplitData = farmWorkNjService.updateFarmWork(farmWorkUpdateBean, addList);
            if (CollUtil.isNotEmpty(oldSplitData)) {
                List<String> deleteRowKeyList = new ArrayList<>(oldSplitData.size());
                List<String> deleteIdList = new ArrayList<>(oldSplitData.size());
                for (NjWorkInfo oldSplit : oldSplitData) {
                    deleteIdList.add(oldSplit.getUuid());
                    deleteRowKeyList.add(oldSplit.getDid() + "_" + oldSplit.getJobEndTime());
                }
                HbaseUtil.delete("nrmv_work_trail_test", deleteIdList);
                HbaseUtil.delete("nrmv_work_split_test", deleteRowKeyList);
                // Both lists are cleared after use; addList is the caller's farmWorkSplitList, so
                // the caller sees it emptied.
                oldSplitData.clear();
            }
            HbaseUtil.saveHbase("nrmv_work_split_test", "f", workSplitMap);
            // Flattens the parent bean into string values for the farm_work_test row.
            Map<String, String> saveMap = objectMapper.convertValue(farmWorkUpdateBean, new TypeReference<Map<String, String>>() {
            });
            HbaseUtil.saveHbase("farm_work_test", "work", farmWorkUpdateBean.getParentRowKey(), saveMap);
            addList.clear();
        } catch (Exception e) {
            // Any failure is mailed with the message line and not rethrown.
            MailUtil.sendMail("auto-split项目split地块失败", "数据信息：" + line + "异常信息：" + e.getMessage(), false);
        }
    }

    /**
     * Returns the part's parent row key read before the update, or null when no part has this id.
     * A null or non-numeric area or coordinate throws while parsing, and the caller's catch
     * handles it.
     */
    public static String updateAutoSplitInfo(String id, String jobArea, String jobStartLat, String jobStartLon) {
        AutoSplitInfo autoSplitInfo = farmWorkNjService.selectAutoSplitInfo(id);
        try {
            System.out.println("拆分明细:" + objectMapper.writeValueAsString(autoSplitInfo));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        if (ObjectUtil.isNotNull(autoSplitInfo)) {
            farmWorkNjService.updateAutoSplitInfo(id, Double.parseDouble(jobArea), Double.parseDouble(jobStartLat), Double.parseDouble(jobStartLon));
            return autoSplitInfo.getParentRowKey();
        }
        return null;
    }

    public static boolean checkSplitInfo(String parentRowKey) {
        // The parent counts as complete when this count is zero or below.
        int i = farmWorkNjService.selectNotCalcCount(parentRowKey);
        if (i > 0) {
            return false;
        }
        return true;
    }

    /**
     * Reloads all parts of a parent as maps. The content JSON of each part is parsed, and the
     * stored area, start longitude and start latitude overwrite it under both the numeric code and
     * the named key. Parts whose content fails to parse are left out.
     */
    public static List<Map<String, String>> getSplitMapList(String parentRowKey) {
        List<Map<String, String>> splitMapList = new ArrayList<>();
        List<AutoSplitInfo> autoSplitInfos = farmWorkNjService.selectAllSplitInfo(parentRowKey);
        for (AutoSplitInfo autoSplitInfo : autoSplitInfos) {
            String content = autoSplitInfo.getContent();
            try {
                Map<String, String> detailMap = objectMapper.readValue(content, new TypeReference<Map<String, String>>() {
                });
                detailMap.put("4035", String.valueOf(autoSplitInfo.getJobArea()));
                detailMap.put("jobArea", detailMap.get("4035"));
                detailMap.put("4039", String.valueOf(autoSplitInfo.getJobStartLon()));
                detailMap.put("jobStartLon", detailMap.get("4039"));
                detailMap.put("4038", String.valueOf(autoSplitInfo.getJobStartLat()));
                detailMap.put("jobStartLat", detailMap.get("4038"));
                splitMapList.add(detailMap);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return splitMapList;
    }

    /**
     * For each part map: computes duration and mileage mode, runs the trail calculation, and
     * assigns a fresh UUID. The trail goes into trailInfoMap, the updated map into workSplitMap
     * under did_endTime, and the bean into farmWorkSplitList. Returns the sum of the parts' areas.
     */
    public static double dealSplitData(Map<String, Map<String, String>> workSplitMap, Map<String, Map<String, String>> taskInfoMap,
                                       Map<String, Map<String, String>> trailInfoMap, List<NjWorkInfo> farmWorkSplitList,
                                       List<Map<String, String>> splitMapList, String did, String oldEndTime) {
        double effectiveJobArea = 0;
        for (Map<String, String> addMap : splitMapList) {
            // 计算耗时
            NjWorkInfo njWorkInfo = objectMapper.convertValue(addMap, new TypeReference<NjWorkInfo>() {
            });
            String newStartTime = njWorkInfo.getJobStartTime();
            String newEndTime = njWorkInfo.getJobEndTime();
            // Signed seconds between start and end, both parsed as yyyyMMddHHmmss; for example
            // 08:00:00 to 08:30:00 on the same day gives 1800, and an end before the start gives a
            // negative value.
            int jobTime = Integer.parseInt(DateUtil.between(DateUtil.parse(newStartTime, "yyyyMMddHHmmss"),
                    DateUtil.parse(newEndTime, "yyyyMMddHHmmss"), DateUnit.SECOND, false) + "");
            njWorkInfo.setJobTime(jobTime);
            addMap.put("jobTime", String.valueOf(jobTime));
            effectiveJobArea += njWorkInfo.getJobArea();
            String jobArea = String.valueOf(njWorkInfo.getJobArea());
            String jobType = String.valueOf(njWorkInfo.getJobType());
            String jobEquipment = String.valueOf(njWorkInfo.getJobEquipment());
            String currentBlockNumber = null;
            // A block number is passed only for job type 2 with equipment 3 or 4; otherwise null
            // goes to the calculation.
            if ("2".equals(jobType) && ("3".equals(jobEquipment) || "4".equals(jobEquipment))) {
                currentBlockNumber = njWorkInfo.getCurrentBlockNumber();
            }
            boolean isCalculatedMileage = true; // 是否需要计算作业里程
            Double jobMileage = njWorkInfo.getJobMileage();
            // A positive mileage already in the data is kept and marked type 0; otherwise the map
            // is marked type 1 and the calculation is asked to compute mileage.
            if (null != jobMileage && jobMileage > 0) { // 数据中已有作业里程时不再计算
                isCalculatedMileage = false;
                njWorkInfo.setJobMileageType(0);
                addMap.put("jobMileageType", "0");
            } else {
                addMap.put("jobMileageType", "1");
            }
            Map<String, String> trailMap = new HashMap<>(4);
            // Fills trailMap and returns the result array, or null when the calculation fails.
            String[] coorAndLk = MyCalculate2.getCoordinateAndLk(trailMap, did, newStartTime, newEndTime, currentBlockNumber, jobArea, false, isCalculatedMileage);
            // Each run gives new UUIDs, so the trail rows of earlier runs are reached only through
            // the old UUIDs that saveSplitData deletes.
            String uuid = UUID.randomUUID().toString();
            njWorkInfo.setUuid(uuid);
            addMap.put("UUID", uuid);

            if (trailMap.size() > 0) {
                trailInfoMap.put(uuid, trailMap);
            }
            if (null != coorAndLk) { // 计算成功
                setPutAndFarmWork(coorAndLk, njWorkInfo, addMap, isCalculatedMileage);
            }
            // Two parts with the same end time share this key, so the later part replaces the
            // earlier one.
            workSplitMap.put(did + "_" + newEndTime, addMap);

            farmWorkSplitList.add(njWorkInfo);
        }
        return effectiveJobArea;
    }

    /**
     * 封装计算结果（只管farmWorkInfo和infoMap的封装，其他的靠上层方法处理）
     *
     * @param coorAndLk
     * @param farmWorkInfo
     * @param infoMap
     * @param isCalculatedMileage
     */
    public static void setPutAndFarmWork(String[] coorAndLk, NjWorkInfo farmWorkInfo, Map<String, String> infoMap,boolean isCalculatedMileage) {
        // Reads indexes 1 to 8 of the result: point count, lk, polygon WKT, two longitudes, two
        // latitudes and mileage. Each value is copied into the bean and the map only when it is
        // not blank. The centre is the midpoint of each pair; for example longitudes 116.0 and
        // 117.0 give 116.5.
        if (coorAndLk != null) { // 计算成功
            if (StrUtil.isNotBlank(coorAndLk[1])) {
                farmWorkInfo.setTotalPoints(Integer.parseInt(coorAndLk[1]));
                infoMap.put("totalPoints", coorAndLk[1]);
            }
            if (StrUtil.isNotBlank(coorAndLk[2])) {
                // getBytes uses the platform default charset.
                farmWorkInfo.setLk(coorAndLk[2].getBytes());
                infoMap.put("lk", coorAndLk[2]);
            }
            if (StrUtil.isNotBlank(coorAndLk[3])) {
                farmWorkInfo.setWktPoly(coorAndLk[3].getBytes());
                infoMap.put("wktPoly", coorAndLk[3]);
            }
            if (StrUtil.isNotBlank(coorAndLk[4]) && StrUtil.isNotBlank(coorAndLk[5])) {
                double centerLon = (Double.parseDouble(coorAndLk[4]) + Double.parseDouble(coorAndLk[5])) / 2;
                farmWorkInfo.setCenterLon(centerLon);
                infoMap.put("centerLon", centerLon + "");
            }
            if (StrUtil.isNotBlank(coorAndLk[6]) && StrUtil.isNotBlank(coorAndLk[7])) {
                double centerLat = (Double.parseDouble(coorAndLk[6]) + Double.parseDouble(coorAndLk[7])) / 2;
                farmWorkInfo.setCenterLat(centerLat);
                infoMap.put("centerLat", centerLat + "");
            }
            // Mileage is overwritten only when it was requested and computed. If it was requested
            // but index 8 is blank, the map keeps the type 1 set by dealSplitData and the bean's
            // mileage type is not changed here.
            if(isCalculatedMileage){ // 需要计算时才更新作业里程及类型
                if (StrUtil.isNotBlank(coorAndLk[8])) { // 作业里程计算成功才修改且修改作业里程类型
                    farmWorkInfo.setJobMileage(Double.parseDouble(coorAndLk[8]));
                    farmWorkInfo.setJobMileageType(1);
                    // Code 4426 carries the calculated mileage in the info map.
                    infoMap.put("4426", coorAndLk[8]);
                    infoMap.put("jobMileageType", "1");
                }
            }else{
                farmWorkInfo.setJobMileageType(0);
                infoMap.put("jobMileageType","0");
            }
        }
    }
}
