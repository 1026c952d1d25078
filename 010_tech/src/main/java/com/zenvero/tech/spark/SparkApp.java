/*
 * Spark batch job that reprocesses one day of history, reading lines of the form did_yyyyMMdd from
 * that day's directory and handling each distinct line on the executors. Per line it may store
 * location data in HBase, recount the device's day statistics and carry growth into past week,
 * month and year tables, and recheck work results, by posting to a calculation URL for devices in
 * the Redis set or by comparing stored point counts with HBase and sending large gaps to Kafka.
 * The static fields are built when the class is first used in a JVM, so each executor builds its
 * own context, producer and pool.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.thread.ExecutorBuilder;
import cn.hutool.core.thread.RejectPolicy;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.njMapper.FarmWorkNjMapper;
import com.zenvero.tech.service.NeService;
import com.zenvero.tech.util.FormatDirUtil;
import com.zenvero.tech.util.HbaseUtil;
import com.zenvero.tech.util.RedisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import sunyu.toolkit.kafka.producer.KafkaProducerTool;

/**
 * @description: 重新计算实时作业
 */
public class SparkApp {

    public static Props props = new Props("application.properties");

    private static final KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));

    /**
     * Loads every spring-*.xml on the classpath; getBean by type below needs exactly one matching
     * bean of each type.
     */
    private static final ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");

    private static final FarmWorkNjMapper farmWorkNjMapper = applicationContext.getBean(FarmWorkNjMapper.class);

    private static final NeService neService = applicationContext.getBean(NeService.class);

    /**
     * Null FarmWork fields are left out of the JSON sent to Kafka.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Core and max are both thead.pool.size, so the size is fixed; with the unbounded queue extra
     * tasks wait instead of being rejected, and caller-runs applies only after shutdown.
     */
    public static final ThreadPoolExecutor threadPool = ExecutorBuilder.create()
            .setMaxPoolSize(props.getInt("thead.pool.size"))
            .setCorePoolSize(props.getInt("thead.pool.size"))
            .setThreadFactory(ThreadUtil.newNamedThreadFactory("hbase-work-pool-", false))
            .setHandler(RejectPolicy.CALLER_RUNS.getValue())
            .setWorkQueue(new LinkedBlockingQueue<Runnable>()).build();

    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf();
        // No arguments means a local test run on fixed values; any count other than 0 or 2 exits
        // with status 1.
        args = checkArgs(args, sparkConf);
        String dealDay = args[0];
        int numPartitions = Integer.parseInt(args[1]);

        // 1. 平台作业设备列表数据
        Set<String> didSet = RedisUtil.getDidSet();
        // An empty or missing set is replaced by an empty one, so every device takes the
        // stored-record path below.
        if(CollUtil.isEmpty(didSet)) {
            StaticLog.error("平台计亩设备列表为空。");
            didSet = new HashSet<>(4);
        }

        // 2. spark context
        JavaSparkContext jsc = new JavaSparkContext(sparkConf);
        // Broadcast so each executor holds one read-only copy of the set.
        Broadcast<Set<String>> didSetRef = jsc.broadcast(didSet);

        // 3. 获取dealDay 那天的数据
        String historyDir = FormatDirUtil.getHistoryDir(dealDay);
        // coalesce only lowers the partition count, without a shuffle, and distinct keeps that
        // count while removing repeated lines, so each did_day pair is handled once.
        jsc.textFile(historyDir).coalesce(numPartitions).distinct().foreachPartition(new VoidFunction<Iterator<String>>() {
            @Override
            public void call(Iterator<String> partition) throws Exception {
                List<CompletableFuture<Void>> taskList = new ArrayList<>();
                // Fixed once per partition so all its tasks compare against, and stamp, the same
                // moment.
                DateTime today = new DateTime();
                partition.forEachRemaining(line -> {
                    // A line without an underscore makes split[1] throw and fails the partition;
                    // anything after a second underscore is ignored.
                    String[] split = line.split("_");
                    String did = split[0];
                    String dayTime = split[1];
                    // 非地块点
                    if (dayTime.compareTo("20200604") > 0) {
                        taskList.add(CompletableFuture.runAsync(() -> HbaseUtil.saveNrmvLocation(did, dayTime), threadPool));
                    }

                    // 计数
                    if (dayTime.compareTo("20190101") >= 0) {
                        taskList.add(CompletableFuture.runAsync(() -> dealFarmStatistics(today, did, dayTime), threadPool));
                    }

                    // 重新计算作业时间
                    String startTime = dayTime + "000000";
                    String endTime = dayTime + "235959";
                    if (didSetRef.value().contains(did)) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("did", did);
                        params.put("startTime", startTime);
                        params.put("endTime", endTime);
                        // 计算接口
                        String url = props.getStr("calculated.url");
                        // With no URL configured, devices in the set get no recalculation; the
                        // post runs on the partition thread with a 5000 ms timeout.
                        if(StrUtil.isNotBlank(url)) {
                            HttpUtil.post(url, params, 5000);
                        }
                    } else {
                        // This query runs on the partition thread; only the per-record checks go
                        // to the pool.
                        List<FarmWork> farmWorks = farmWorkNjMapper.selectHistoryData(did, startTime, endTime);
                        if (CollUtil.isNotEmpty(farmWorks)) {
                            for (FarmWork farmWork : farmWorks) {
                                String jobStartTime = farmWork.getJobStartTime();
                                String jobEndTime = farmWork.getJobEndTime();
                                // Equal times are skipped too, so only records whose start is
                                // strictly before their end are checked.
                                if (jobStartTime.compareTo(jobEndTime) >= 0) {
                                    StaticLog.error("设备号:{},作业开始时间:{},作业结束时间:{},作业开始时间比作业结束时间大.", did, jobStartTime, jobEndTime);
                                    continue;
                                }
                                taskList.add(CompletableFuture.runAsync(() -> dealRecalculateOutline(today, did, farmWork, jobStartTime, jobEndTime), threadPool));
                            }
                        }
                    }
                });
                // Waits for every task of this partition; join rethrows, wrapped, any exception a
                // task let escape.
                CompletableFuture.allOf(taskList.toArray(new CompletableFuture[0])).join();
            }
        });

        // 4. 关闭sparkContext
        jsc.stop();
        StaticLog.error("非道路每日重计算完成！！！");
        // Ends the driver JVM, including its non-daemon pool threads.
        System.exit(0);
    }

    /**
     * Counts HBase rows between did_start and did_end and resends the record when that count and
     * the stored one differ by 50 or more: 0 stored and 60 found sends, 120 stored and 100 found
     * does not. TIME is set on the record before serializing, only a successful send is logged,
     * and any exception is logged here instead of reaching join.
     */
    private static void dealRecalculateOutline(DateTime today, String did, FarmWork farmWork, String jobStartTime, String jobEndTime) {
        try {
            // hbase 作业点数据条数
            long size = HbaseUtil.getAllCoordinateSize(did + "_" + jobStartTime, did + "_" + jobEndTime);
            Integer totalPoints = farmWork.getTotalPoints();
            if (Math.abs(totalPoints - size) >= 50) {
                farmWork.setTIME(today.toString(DatePattern.PURE_DATETIME_FORMAT));
                final String msg = objectMapper.writeValueAsString(farmWork);
                kafkaProducerTool.send("FARM_WORK_OUTLINE", msg, new ListenableFutureCallback<SendResult<String, String>>() {
                    @Override
                    public void onFailure(Throwable throwable) {

                    }

                    @Override
                    public void onSuccess(SendResult<String, String> stringStringSendResult) {
                        StaticLog.warn("发送重新计算轮廓数据:{},原轮廓点位数:{},现查询点位数:{}", msg, totalPoints, size);
                    }
                });
            }
        } catch (Exception e) {
            StaticLog.error(e);
        }
    }

    /**
     * Only growth in the day counts is passed on, and only to past periods. Example: today
     * 2020-07-01, dayTime 20200624: that week starts 2020-06-22, before this week's start, so
     * farm_week_20200622 is updated; 202006 < 202007, so farm_month_202006 is updated; 2020 is not
     * before 2020, so no year table.
     */
    private static void dealFarmStatistics(DateTime today, String did, String dayTime){
        int[] sub = updateDayStatistics(did, dayTime);
        if (sub[0] > 0 || sub[1] > 0) {
            // 每周每月每年，往前的周月年记录
            DateTime mondayOfMsg = DateUtil.beginOfWeek(DateUtil.parse(dayTime, DatePattern.PURE_DATE_FORMAT));
            if (mondayOfMsg.isBefore(DateUtil.beginOfWeek(today))) {
                String monday = mondayOfMsg.toString(DatePattern.PURE_DATE_FORMAT);
                updateStatistics(did, sub, "farm_week_" + monday);
            }

            //接收到往前推的月份
            String month = today.toString("yyyyMM");
            if (dayTime.substring(0, 6).compareTo(month) < 0) {
                String monthTableName = "farm_month_" + dayTime.substring(0, 6);
                updateStatistics(did, sub, monthTableName);

                // The year test sits inside the month test, since an earlier year always means an
                // earlier month.
                if (dayTime.substring(0, 4).compareTo(month.substring(0, 4)) < 0) {
                    String yearTableName = "farm_year_" + dayTime.substring(0, 4);
                    updateStatistics(did, sub, yearTableName);
                }
            }
        }
    }

    /**
     * 更新每日的消息数量
     */
    private static int[] updateDayStatistics(String did, String dayTime) {
        // Returns {0, 0}, so nothing is propagated, when HBase has no rows for the day, the day
        // table doesn't exist or any step throws; day tables are never created here.
        try {
            int dataCount = HbaseUtil.getDidCount(did, dayTime);
            if(dataCount > 0) {
                int regularCount = HbaseUtil.getRegularCount(did, dayTime);
                String dayTableName = "farm_day_" + dayTime;
                boolean tableExist = neService.checkTableExist(dayTableName);
                if (!tableExist) {
                    return new int[]{0, 0};
                }
                return neService.updateDayStatisticsSafe(dayTableName, did, dataCount, regularCount);
            }
            return new int[]{0, 0};
        } catch (Exception e) {
            StaticLog.error(e);
        }
        return new int[]{0, 0};
    }

    /**
     * 更新 周、月、年的消息
     */
    private static void updateStatistics(String did, int[] sub, String tableName) {
        try {
            // farm_statistics is taken as existing without a check; any other missing table is
            // created with the day-table layout before the write.
            boolean tableExist = "farm_statistics".equals(tableName) ? true : neService.checkTableExist(tableName);
            if (!tableExist) {
                neService.creatDayTable(tableName);
            }
            neService.updateStatisticsSafe(tableName, did, sub[0], sub[1]);
        } catch (Exception e) {
            StaticLog.error(e);
        }
    }

    /**
     * Returns the arguments to use, substituting test values and a local master when none are
     * given.
     */
    private static String[] checkArgs(String[] args, SparkConf sparkConf) {
        if (args.length == 0) {
            args = argsForTest();
            sparkConf.setAppName("SparkApp").setMaster("local[*]");
        } else if (args.length != 2) {
            StaticLog.error("请输入正确参数：<startTime> <numPartitions>");
            System.exit(1);
        }
        return args;
    }

    /**
     * Test values: day 20200630 and 18 partitions.
     */
    private static String[] argsForTest() {
        String startTime = "20200630";
        String numPartitions = "18";
        return new String[]{startTime, numPartitions};
    }
}
