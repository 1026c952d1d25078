/*
 * Runs a Spark streaming job over Kafka records that carry farm-work messages, and stores each
 * qualifying job's trail, outline and totals in HBase and in the relational farm service. main
 * keeps only records whose parsed "4040" field is "1" or "2". It rejects records with bad
 * start/end times, then sends each job down the history path or the real-time path depending on
 * farmService.selectRepeatJob. Both paths build a FarmWorkBean through getOutline, which also
 * writes derived values back into the shared msgMap before that map is saved to HBase. Only the
 * real-time path refreshes the day, month, year and total statistics, as four parallel tasks on a
 * fixed pool.
 */
package com.zenvero.tech;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ExecutorBuilder;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.bean.FarmWorkBean;
import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.service.bigdata.BigDataService;
import com.zenvero.tech.service.farm.FarmService;
import com.zenvero.tech.sparkTool.SparkSession;
import com.zenvero.tech.util.HbaseUtil;
import com.zenvero.tech.util.MailUtil;
import com.zenvero.tech.util.OutlineCalculationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class SparkApp {

    /**
     * Static fields are built when the class loads, once per JVM, so each Spark executor that runs
     * the lambdas below builds its own SDK, Spring context and thread pool.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(SparkSession.props.getStr("config.url"), SparkSession.props.getStr("cache.core"));

    private static final ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private static final ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-mysql-*.xml");

    public static final FarmService farmService = applicationContext.getBean(FarmService.class);

    public static final BigDataService bigDataService = applicationContext.getBean(BigDataService.class);

    /**
     * Four fixed threads match the four statistics tasks that updateBigDataStatistics submits at
     * once; the threads are non-daemon.
     */
    public static final ThreadPoolExecutor threadPool = ExecutorBuilder.create()
            .setMaxPoolSize(4).setCorePoolSize(4)
            .setThreadFactory(ThreadUtil.newNamedThreadFactory("hbase-work-pool-", false))
            .build();

    public static void main(String[] args) {
        HbaseUtil.checkTable();
        // The intersection casts with Serializable let Spark serialize the lambdas and ship them
        // to executors; a record parsed here is parsed again in foreach.
        new SparkSession().execute(args, () -> new String[]{"5", "curr", "<durations:seconds>"}, kafkaRDD -> kafkaRDD.filter((Function<ConsumerRecord<String, String>, Boolean> & Serializable) item -> {
            ConsumerRecord record = (ConsumerRecord) item;
            String message = (String) record.value();
            try {
                Map<String, String> msgMap = protocolSdk.parseProtocolString(message);
                // An empty or missing parse result drops the record, and any parse exception is
                // logged, mailed and also drops it, so one bad message never stops the batch.
                if (MapUtil.isNotEmpty(msgMap)) {
                    String containsWorkAreaInfo = msgMap.get("4040");
                    return "1".equals(containsWorkAreaInfo) || "2".equals(containsWorkAreaInfo);
                }
                return false;
            } catch (Exception e) {
                StaticLog.error(e);
                MailUtil.sendMessage("hbase-work,作业数据过滤异常", StrUtil.format("message: {}\n{}", message, e.getMessage()));
                return false;
            }
        }).foreach((VoidFunction<ConsumerRecord<String, String>> & Serializable) item -> {
            ConsumerRecord record = (ConsumerRecord) item;
            String message = (String) record.value();
            try {
                Map<String, String> trailMap = new HashMap<>();
                String id = null;
                Map<String, String> msgMap = protocolSdk.parseProtocolString(message);
                // checkJobStartEndTime returns true for invalid times, so such records are mailed
                // and skipped before any lookup or write.
                if (checkJobStartEndTime(msgMap)) {
                    MailUtil.sendMessage("hbase-work,作业开始结束时间异常", "message: " + message);
                    return;
                }
                String did = msgMap.get("did");
                String jobStartTime = msgMap.get("4036");
                String jobEndTime = msgMap.get("4037");
                // A true result sends the job through the history path with totalFlag set, which
                // updates the existing farm-work row and skips the statistics refresh; false
                // inserts a new row and refreshes the statistics.
                boolean isSelectTotalPoints = farmService.selectRepeatJob(did, jobStartTime, jobEndTime);
                if (isSelectTotalPoints) {
                    //老历史作业数据
                    id = dealHistoryOutline(message, trailMap, msgMap, true);
                } else {
                    //正常作业数据
                    id = dealRealTimeOutline(message, trailMap, msgMap);
                }
                // id is the "UUID" key that getOutline placed in msgMap, so trail rows share the
                // key of the farm-work row; trailMap is filled inside getOutline by
                // OutlineCalculationUtil.
                HbaseUtil.saveTrail(id, trailMap);
            } catch (Exception e) {
                StaticLog.error(e);
                MailUtil.sendMessage("hbase-work,作业保存过滤异常", StrUtil.format("message: {}\n{}", message, e.getMessage()));
            }
        }));

    }

    /**
     * 历史数据处理
     *
     * @param message   原始数据
     * @param trailMap  轨迹map
     * @param msgMap    其他值map
     * @param totalFlag 是否重新计算面积等
     */
    private static String dealHistoryOutline(String message, Map<String, String> trailMap, Map<String, String> msgMap, boolean totalFlag) {
        // getOutline must run before saveFarmWork because it sets "UUID", removes "id" and adds
        // derived keys such as jobTime and totalPoints to msgMap, which HBase then stores.
        FarmWorkBean farmWorkBean = getOutline(msgMap, trailMap, message, totalFlag);
        String id = msgMap.get("UUID");
        HbaseUtil.saveFarmWork(msgMap);
        farmService.updateFarmWork(farmWorkBean);
        return id;
    }

    /**
     * 正常数据处理
     *
     * @param message  原始数据
     * @param trailMap 轨迹map
     * @param msgMap   其他值map
     */
    private static String dealRealTimeOutline(String message, Map<String, String> trailMap, Map<String, String> msgMap) {
        FarmWorkBean farmWorkBean = getOutline(msgMap, trailMap, message, false);
        String id = msgMap.get("UUID");
        String did = msgMap.get("did");
        String jobEndTime = msgMap.get("4037");
        HbaseUtil.saveFarmWork(msgMap);
        farmService.saveFarmWork(farmWorkBean);
        updateBigDataStatistics(did, jobEndTime, message);
        return id;
    }

    /**
     * 更新大数据统计
     */
    public static void updateBigDataStatistics(String did, String jobEndTime, String message) {
        // Nothing happens unless both did and jobEndTime are non-blank. The first eight characters
        // are taken as yyyyMMdd, so jobEndTime needs at least eight characters.
        if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(jobEndTime)) {
            String finalJobEndTime = jobEndTime.substring(0, 8);
            // Fixed-width digit strings compare lexicographically in date order, so any end day
            // before "20190101" is mailed and ignored.
            if (finalJobEndTime.compareTo("20190101") < 0) {
                MailUtil.sendMessage("hbase-work,作业结束时间异常", StrUtil.format("did:{},jobEndTime:{},{}", did, finalJobEndTime, message));
                return;
            }
            DateTime jobEndDate = DateUtil.parse(finalJobEndTime, DatePattern.PURE_DATE_FORMAT);
            DateTime todayDate = new DateTime();
            String today = todayDate.toString(DatePattern.PURE_DATE_FORMAT);
            //更新日、月、年、总统计表
            if (finalJobEndTime.compareTo(today) < 0) {
                DateTime dateTime = new DateTime(finalJobEndTime, DatePattern.PURE_DATE_FORMAT);
                List<CompletableFuture<Void>> taskList = new ArrayList<>();
                taskList.add(CompletableFuture.runAsync(() -> {
                    try {
                        UpdateBean selectBean = new UpdateBean();
                        selectBean.setDid(did);
                        // The day window starts on the end day and runs to the following day, and
                        // the result is written to a table named "farm_day_" plus the end day.
                        String endDay = DateUtil.offsetDay(jobEndDate, 1).toString(DatePattern.PURE_DATE_FORMAT);
                        selectBean.setStartDay(finalJobEndTime);
                        selectBean.setEndDay(endDay);
                        UpdateBean resultBean = farmService.selectTotalStatus(selectBean);
                        bigDataService.updateBigDataStatistics("farm_day_" + finalJobEndTime, resultBean);
                    } catch (Exception e) {
                        StaticLog.error("更新日统计表失败，异常信息：{}", e.getMessage());
                        MailUtil.sendMessage("hbase-work,更新日统计表异常", StrUtil.format("did:{},jobEndTime:{},{}\n{}", did, finalJobEndTime, message, e.getMessage()));
                    }
                }, threadPool));

                taskList.add(CompletableFuture.runAsync(() -> {
                    try {
                        UpdateBean selectBean = new UpdateBean();
                        selectBean.setDid(did);
                        String startDay = DateUtil.beginOfMonth(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                        // endOfMonth gives the month's last instant, and one more day moves into
                        // the next month, so the window ends on the next month's first day. If
                        // that instant lies after now, the window ends today instead. The table
                        // suffix is the month's yyyyMM.
                        DateTime endDate = DateUtil.endOfMonth(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                        String endDay;
                        if (endDate.isAfter(todayDate)) {
                            endDay = today;
                        } else {
                            endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                        }
                        selectBean.setStartDay(startDay);
                        selectBean.setEndDay(endDay);
                        UpdateBean resultBean = farmService.selectTotalStatus(selectBean);
                        bigDataService.updateBigDataStatistics("farm_month_" + startDay.substring(0, 6), resultBean);
                    } catch (Exception e) {
                        StaticLog.error("更新月统计表失败，异常信息：{}", e.getMessage());
                        MailUtil.sendMessage("hbase-work,更新月统计表异常", StrUtil.format("did:{},jobEndTime:{},{}\n{}", did, finalJobEndTime, message, e.getMessage()));
                    }
                }, threadPool));

                taskList.add(CompletableFuture.runAsync(() -> {
                    try {
                        UpdateBean selectBean = new UpdateBean();
                        selectBean.setDid(did);
                        String startDay = DateUtil.beginOfYear(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                        // Same clamping as the month task, but over the whole year: from its first
                        // day up to the next year's first day or today, whichever comes first,
                        // written to "farm_year_" plus yyyy.
                        DateTime endDate = DateUtil.endOfYear(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                        String endDay;
                        if (endDate.isAfter(todayDate)) {
                            endDay = today;
                        } else {
                            endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                        }
                        selectBean.setStartDay(startDay);
                        selectBean.setEndDay(endDay);
                        UpdateBean resultBean = farmService.selectTotalStatus(selectBean);
                        bigDataService.updateBigDataStatistics("farm_year_" + startDay.substring(0, 4), resultBean);
                    } catch (Exception e) {
                        StaticLog.error("更新年统计表失败，异常信息：{}", e.getMessage());
                        MailUtil.sendMessage("hbase-work,更新年统计表异常", StrUtil.format("did:{},jobEndTime:{},{}\n{}", did, finalJobEndTime, message, e.getMessage()));
                    }
                }, threadPool));

                taskList.add(CompletableFuture.runAsync(() -> {
                    try {
                        UpdateBean selectBean = new UpdateBean();
                        selectBean.setDid(did);
                        // The total window always starts at "20190101", the same cut-off used
                        // above, and ends today. It is written only when the query returns a row.
                        selectBean.setStartDay("20190101");
                        selectBean.setEndDay(today);
                        UpdateBean resultBean = farmService.selectTotalStatus(selectBean);
                        if (null != resultBean) {
                            bigDataService.updateStatistics("farm_statistics", resultBean);
                        }
                    } catch (Exception e) {
                        StaticLog.error("更新汇总统计表失败，farm_statistics，异常信息：{}", e.getMessage());
                        MailUtil.sendMessage("hbase-work,更新汇总统计表异常", StrUtil.format("did:{},jobEndTime:{},{}\n{}", did, finalJobEndTime, message, e.getMessage()));
                    }
                }, threadPool));

                // join blocks the streaming task until all four updates finish; each task catches
                // its own exception, so a failed update is mailed but does not stop the others.
                CompletableFuture.allOf(taskList.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    /**
     * 获取轮廓点
     *
     * @param msgMap   其他值map
     * @param trailMap 轨迹map
     * @param message  原始数据
     */
    private static FarmWorkBean getOutline(Map<String, String> msgMap, Map<String, String> trailMap, String message, boolean totalPoints) {
        String did = msgMap.get("did");
        String jobStartTime = msgMap.get("4036");
        String jobEndTime = msgMap.get("4037");
        String jobArea = msgMap.get("4035");
        String id = msgMap.get("id");
        // A blank or missing "id" is replaced by a random UUID, so every job gets a key; the value
        // then moves from "id" to "UUID" in msgMap.
        if (StrUtil.isBlank(id)) {
            id = UUID.randomUUID().toString();
        }
        msgMap.put("UUID", id);
        msgMap.remove("id");
        String[] coordinatesAndOutline = null;
        boolean isCalculatedMileage = true;
        // Times are 14-digit yyyyMMddHHmmss strings, so this string comparison orders them by
        // time. Equal or reversed times skip outline calculation, leave the array null, and only
        // send a mail.
        if (jobEndTime.compareTo(jobStartTime) > 0) {
            String jobType = msgMap.get("4025");
            String jobEquipment = msgMap.get("4026");
            // An existing "4188" value is kept; otherwise it is looked up from HBase only when
            // "4025" is "2" and "4026" is "2" or "4".
            if (!msgMap.containsKey("4188")) {
                if ("2".equals(jobType) && ("2".equals(jobEquipment) || "4".equals(jobEquipment))) {
                    String depth = HbaseUtil.getDepth(did, jobEndTime);
                    msgMap.put("4188", depth);
                }
            }
            // isCalculatedMileage decides whether the mileage from the outline calculation
            // replaces the record's own. On the history path the farm service decides. On the
            // real-time path a numeric "4426" above zero keeps the reported mileage; a value of
            // "0" or text keeps the calculation.
            if (totalPoints) {
                isCalculatedMileage = farmService.selectJobMileageType(did, jobStartTime, jobEndTime);
            } else if (msgMap.containsKey("4426")) {
                String jobMileage = msgMap.get("4426");
                if (NumberUtil.isNumber(jobMileage) && NumberUtil.parseNumber(jobMileage).doubleValue() > 0) {
                    isCalculatedMileage = false;
                }
            }
            coordinatesAndOutline = OutlineCalculationUtil.getCoordinatesAndOutline(trailMap, did, jobStartTime, jobEndTime, jobArea, totalPoints, isCalculatedMileage);
        } else {
            MailUtil.sendMessage("hbase-work,开始结束时间先后异常", message);
        }
        // Runs even when the outline was skipped; a null array then leaves only the Jackson-mapped
        // fields and jobTime.
        return convertMapTpFarmWork(msgMap, isCalculatedMileage, coordinatesAndOutline);
    }

    /**
     * Any exception, including a result array shorter than six entries, is logged and rethrown.
     */
    private static FarmWorkBean convertMapTpFarmWork(Map<String, String> msgMap, boolean isCalculatedMileage, String[] coordinatesAndOutline) {
        try {
            // Jackson maps msgMap's string entries onto FarmWorkBean properties by name; the
            // derived values below are set on both the bean and msgMap so the HBase copy matches
            // the database row.
            FarmWorkBean farmWorkBean = objectMapper.convertValue(msgMap, FarmWorkBean.class);
            String jobStartTime = msgMap.get("4036");
            String jobEndTime = msgMap.get("4037");
            if (jobStartTime.compareTo(jobEndTime) < 0) {
                // Duration in whole seconds: a start of 080000 and end of 093000 on the same day
                // give 5400.
                long jobTime = DateUtil.between(DateUtil.parse(jobStartTime, "yyyyMMddHHmmss"), DateUtil.parse(jobEndTime, "yyyyMMddHHmmss"), DateUnit.SECOND);
                farmWorkBean.setJobTime((int) jobTime);
                msgMap.put("jobTime", String.valueOf(jobTime));
            }
            // Array slots in order: total point count, lk text, WKT polygon, centre longitude,
            // centre latitude, calculated mileage. Blank slots are left unset, but a non-blank
            // value that is not a number makes the parse throw.
            if (null != coordinatesAndOutline) {
                if (StrUtil.isNotBlank(coordinatesAndOutline[0])) {
                    farmWorkBean.setTotalPoints(Integer.parseInt(coordinatesAndOutline[0]));
                    msgMap.put("totalPoints", coordinatesAndOutline[0]);
                }
                if (StrUtil.isNotBlank(coordinatesAndOutline[1])) {
                    farmWorkBean.setLk(coordinatesAndOutline[1].getBytes());
                    msgMap.put("lk", coordinatesAndOutline[1]);
                }
                if (StrUtil.isNotBlank(coordinatesAndOutline[2])) {
                    farmWorkBean.setWktPoly(coordinatesAndOutline[2].getBytes());
                    msgMap.put("wktPoly", coordinatesAndOutline[2]);
                }
                if (StrUtil.isNotBlank(coordinatesAndOutline[3])) {
                    farmWorkBean.setCenterLon(Double.parseDouble(coordinatesAndOutline[3]));
                    msgMap.put("centerLon", coordinatesAndOutline[3]);
                }
                if (StrUtil.isNotBlank(coordinatesAndOutline[4])) {
                    farmWorkBean.setCenterLat(Double.parseDouble(coordinatesAndOutline[4]));
                    msgMap.put("centerLat", coordinatesAndOutline[4]);
                }
                // A calculated mileage overwrites "4426" and marks jobMileageType 1. A kept
                // reported mileage marks type 0. A calculated but blank slot sets no type at all.
                if (isCalculatedMileage) {
                    if (StrUtil.isNotBlank(coordinatesAndOutline[5])) {
                        farmWorkBean.setJobMileage(Double.parseDouble(coordinatesAndOutline[5]));
                        farmWorkBean.setJobMileageType(1);
                        msgMap.put("4426", coordinatesAndOutline[5]);
                        msgMap.put("jobMileageType", "1");
                    }
                } else {
                    farmWorkBean.setJobMileageType(0);
                    msgMap.put("jobMileageType", "0");
                }
            }
            return farmWorkBean;
        } catch (Exception e) {
            StaticLog.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the job is invalid: either time is blank or not 14 characters long, later
     * than the "TIME" field, or earlier than "19700101000000". Equal-length digit strings make
     * these string comparisons follow time order.
     */
    private static boolean checkJobStartEndTime(Map<String, String> msgMap) {
        String gateway = msgMap.get("TIME");
        String jobStartTime = msgMap.get("4036");
        String jobEndTime = msgMap.get("4037");
        return StrUtil.isBlank(jobStartTime) || StrUtil.isBlank(jobEndTime) ||
                jobStartTime.length() != 14 || jobEndTime.length() != 14 ||
                jobStartTime.compareTo(gateway) > 0 || jobEndTime.compareTo(gateway) > 0 ||
                jobStartTime.compareTo("19700101000000") < 0 || jobEndTime.compareTo("19700101000000") < 0;
    }
}
