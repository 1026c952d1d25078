/*
 * Builds per-device statistics in three Spark batch jobs: daily stats, alarm counts per device and
 * code, and car alarm counts per device. Each job reads every matching year table on the driver,
 * turns rows into key/JSON pairs, and parallelizes them. It then merges values per key with a
 * MsgCompute function and writes each partition's merged rows to MySQL. Finally it gathers
 * everything into one partition and saves it to an HDFS directory taken from props. The daily job
 * also broadcasts the stored offline records so each task can detect long gaps between GPS fixes.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.Alarm;
import com.zenvero.tech.bean.OfflineStatistics;
import com.zenvero.tech.bean.Statistics;
import com.zenvero.tech.bean.Year;
import com.zenvero.tech.spark.SparkApp;
import com.zenvero.tech.sparkUtil.MsgCompute;
import com.zenvero.tech.sparkUtil.SparkOutputFormat;
import com.zenvero.tech.util.MysqlUtil;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class StatCalculate extends SparkApp {
    /**
     * Reads the partition count from args[2], so args needs at least three entries holding an
     * integer, or the parse throws before any work starts.
     */
    public static void statCalculate(JavaSparkContext jsc, String[] args) {
        String outputDir = props.getStr("hdfs.stat.fileDir");
        int numPartitions = Integer.parseInt(args[2]);

        // 表集合，用于区分获取不同年各自的表
        List<String> yearTnameList = yearMapper.selectTableName("year_2___");
        // With no year tables there is nothing to merge, so the driver exits with status 1 instead
        // of running an empty job.
        if (yearTnameList.size() == 0) {
            StaticLog.error("查询表集合为空，查询规则：year_2___");
            System.exit(1);
        }
        JobConf jobConf = new JobConf();
        jobConf.set("fileName", "statistics");
        // Gathers every row of every year table into driver memory before Spark sees it, keyed by
        // did, so one device can have many pairs across tables.
        ArrayList<Tuple2<String, String>> dayDataList = new ArrayList<>();
        for (String yearTname : yearTnameList) {
            List<Year> yearList = null;
            // Tables whose name ends in 2017 use the dedicated selectYear2017 query; all others
            // use the generic selectAll with the table name.
            if (yearTname.endsWith("2017")) {
                yearList = yearMapper.selectYear2017();
            } else {
                yearList = yearMapper.selectAll(yearTname);
            }
            for (Year y : yearList) {
                // Round-trips the bean through JSON to get a mutable JSONObject that can carry the
                // extra tableNameTime field.
                JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(y));
                // Takes the four characters after the first five, so a table named year_2018
                // yields "2018".
                json.put("tableNameTime", yearTname.substring(5, 9));
                dayDataList.add(new Tuple2(y.getDid(), json.toJSONString()));
            }
        }
        // 获取离线统计的did
        List<OfflineStatistics> offlineStatistics = offlineStatisticsMapper.selectAll();
        // Keyed by did; if several offline records share a did, the last one read wins.
        HashMap<String, String> offlineMap = new HashMap<>();
        for (OfflineStatistics o : offlineStatistics) {
            offlineMap.put(o.getDid(), JSONObject.toJSONString(o));
        }

        // Broadcasting ships the map once per executor rather than inside every task closure;
        // tasks only read it.
        Broadcast<HashMap<String, String>> offlineRef = jsc.broadcast(offlineMap);//广播离线did集合
        // The chain merges rows per did, inserts results per partition, then repartitions to one
        // partition so the saved output comes from a single task.
        jsc
                .parallelizePairs(dayDataList, numPartitions)
                .reduceByKey((Function2<String, String, String>& Serializable) (s1, s2) -> {
                    return MsgCompute.addAll(s1, s2);
                })
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>& Serializable) part -> {
                    ArrayList<Tuple2<String, String>> result = new ArrayList<>();
                    ArrayList<Statistics> StatisticsList = new ArrayList<>();
                    ArrayList<OfflineStatistics> offlineStatList = new ArrayList<>();
                    // Reads the broadcast copy; it is never written, so all tasks see the same
                    // driver snapshot.
                    HashMap<String, String> offlineMapInTask = offlineRef.value();//离线did
                    part.forEachRemaining(tp -> {
                        // key：did value：数据
                        String did = tp._1;
                        JSONObject dataJson = JSONObject.parseObject(tp._2);
                        dataJson.put("did", did);
                        // MsgCompute.setAvgFlag adjusts the merged JSON in place before it is
                        // converted to a Statistics bean.
                        MsgCompute.setAvgFlag(dataJson);
                        // Rows lacking lastGpsTime or totalMileage are dropped entirely: no MySQL
                        // row, no offline check and no HDFS output.
                        if (StrUtil.isNotBlank(dataJson.getString("lastGpsTime")) && StrUtil.isNotBlank(dataJson.getString("totalMileage"))) {
                            Statistics statistics = JSON.toJavaObject(dataJson, Statistics.class);
                            StatisticsList.add(statistics);
                            result.add(new Tuple2<>(did, dataJson.toJSONString()));
                            //计算离线天数，若离线天数大于阈值则添加到offlineStatList
                            if (offlineMapInTask.containsKey(did)) {
                                OfflineStatistics stat = JSONObject.parseObject(offlineMapInTask.get(did), OfflineStatistics.class);
                                // An offline check needs a stored last GPS time and a positive
                                // threshold; a zero or negative threshold disables it for that
                                // did.
                                if (StrUtil.isNotBlank(stat.getLastGpsTime()) && stat.getOfflineDaysThreshold() > 0) {
                                    int offlineDaysThreshold = stat.getOfflineDaysThreshold();
                                    String newLastGpsTime = dataJson.getString("lastGpsTime");
                                    String oldLastGpsTime = stat.getLastGpsTime();
                                    DateTime d1 = DateUtil.parse(newLastGpsTime, "yyyyMMddHHmmss");
                                    DateTime d2 = DateUtil.parse(oldLastGpsTime, "yyyyMMddHHmmss");
                                    // Only a stored time strictly earlier than the new one counts
                                    // as a gap; equal or later stored times are ignored.
                                    if (d2.before(d1)) {
                                        // The true argument makes betweenDay compare whole days.
                                        // The minus one counts only the days fully between the two
                                        // fixes: stored fix on day 1 and new fix on day 10 give 9
                                        // - 1 = 8 offline days.
                                        Long x = DateUtil.betweenDay(d1, d2, true) - 1;
                                        if (x >= offlineDaysThreshold) {
                                            stat.setId(UUID.randomUUID().toString().replace("-", ""));
                                            stat.setOfflineDays(x);
                                            // Truncates the old fix to midnight by formatting as
                                            // yyyyMMdd and parsing back.
                                            stat.setLastDate(DateUtil.parse(d2.toString("yyyyMMdd"), "yyyyMMdd"));
                                            // With the old fix on day 1 and a threshold of 5, the
                                            // first stat date is day 1 + 6 = day 7, the first day
                                            // beyond the threshold.
                                            stat.setFirstStatDate(DateUtil.offsetDay(stat.getLastDate(), offlineDaysThreshold+1));
                                            stat.setEndStatDate(DateUtil.parse(d1.toString("yyyyMMdd"), "yyyyMMdd"));
                                            offlineStatList.add(stat);
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // Each partition issues at most one batch insert per table, and skips the call
                    // when it has nothing to write.
                    if (StatisticsList.size() > 0) {
                        statisticsMapper.insertFromList("statistics", StatisticsList);
                    }
                    if (offlineStatList.size() > 0) {
                        offlineStatisticsMapper.insertFromList("offline_statistics", offlineStatList);
                    }
                    // Returns the kept rows so the same data also reaches the HDFS save step.
                    return result.iterator();
                })
                .repartition(1) // 合并分区
                .saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class, jobConf);
    }

    /**
     * Same flow as statCalculate, but for alarm tables, merged with MsgCompute.alarmAddAll.
     */
    public static void alarmStatCalculate(JavaSparkContext jsc, String[] args) throws SQLException {
        String outputDir = props.getStr("hdfs.alarmStat.fileDir");
        int numPartitions = Integer.parseInt(args[2]);
        String statTname = "alarm_statistics";
        // 表集合，用于区分获取不同年各自的表
        List<String> yearTnameList = alarmMapper.selectTableName("alarm_year_2___");
        if (yearTnameList.size() == 0) {
            StaticLog.error("查询表集合为空，查询规则：alarm_year_2___");
            System.exit(1);
        }
        JobConf jobConf = new JobConf();
        jobConf.set("fileName", "statistics");
        ArrayList<Tuple2<String, String>> yearDataList = new ArrayList<>();
        for (String yearTname : yearTnameList) {
            List<Alarm> yearList = alarmMapper.selectAll(yearTname);
            for (Alarm y : yearList) {
                String did = y.getDid();
                String code = y.getCode();
                // Combining did and code means counts merge per device per alarm code; for example
                // did A with code 3 becomes key A_3.
                String key = did + "_" + code;
                yearDataList.add(new Tuple2(key, JSONObject.toJSONString(y)));
            }
        }
        // 创建表
        MysqlUtil.createAlarmStatTable(props, statTname);
        jsc.parallelizePairs(yearDataList, numPartitions)
                .reduceByKey((Function2<String, String, String>& Serializable) (s1, s2) -> {
                    return MsgCompute.alarmAddAll(s1, s2);
                })
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>& Serializable) part -> {
                    ArrayList<Tuple2<String, String>> result = new ArrayList<>();
                    ArrayList<Alarm> list = new ArrayList<>();
                    part.forEachRemaining(tp -> {
                        // Each merged value is parsed back into an Alarm for the batch insert,
                        // while the raw pair is kept for HDFS output.
                        Alarm alarm = JSONObject.parseObject(tp._2, Alarm.class);
                        list.add(alarm);
                        result.add(tp);
                    });
                    if (list.size() > 0) {
                        alarmMapper.insertAlarmFromList(statTname, list);
                    }
                    return result.iterator();
                })
                .repartition(1) // 合并分区
                .saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class, jobConf);

    }


    /**
     * Like alarmStatCalculate, but reads car alarm tables and keys by did alone, so all codes of
     * one device merge together.
     */
    public static void carAlarmStatCalculate(JavaSparkContext jsc, String[] args) throws SQLException {
        String outputDir = props.getStr("hdfs.carAlarmStat.fileDir");
        int numPartitions = Integer.parseInt(args[2]);

        // 表集合，用于区分获取不同年各自的表
        List<String> yearTnameList = alarmMapper.selectTableName("car_alarm_year_2___");
        if (yearTnameList.size() == 0) {
            StaticLog.error("查询表集合为空，查询规则：car_alarm_year_2___");
            System.exit(1);
        }
        JobConf jobConf = new JobConf();
        jobConf.set("fileName", "statistics");
        ArrayList<Tuple2<String, String>> yearDataList = new ArrayList<>();

        for (String yearTname : yearTnameList) {
            List<Alarm> yearList = alarmMapper.selectCarAll(yearTname);
            for (Alarm y : yearList) {
                yearDataList.add(new Tuple2(y.getDid(), JSONObject.toJSONString(y)));
            }
        }
        // Creates car_alarm_statistics before the job, since each partition inserts into it.
        MysqlUtil.createCarAlarmStatTable(props, "car_alarm_statistics"); // 创建表

        jsc
                .parallelizePairs(yearDataList, numPartitions)
                .reduceByKey(MsgCompute::alarmAddAll)
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>& Serializable) part -> {
                    List<Tuple2<String, String>> result = new ArrayList<>();
                    List<Alarm> list = new ArrayList<>();
                    part.forEachRemaining(tp -> {
                        Alarm alarm = JSONObject.parseObject(tp._2, Alarm.class);
                        list.add(alarm);
                        result.add(tp);
                    });
                    if (list.size() > 0) {
                        alarmMapper.insertCarAlarmFromList("car_alarm_statistics", list);
                    }
                    return result.iterator();
                })
                .repartition(1) // 合并分区
                .saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class, jobConf);


    }

}
