/*
 * Builds yearly aggregates with Spark from per-month MySQL tables for three data sets: general
 * per-device records, alarms keyed by device and code, and car alarms keyed by device. Each entry
 * point follows the same path. It checks the dayTime argument, lists the yyyyMM suffixes of the
 * months to read, and loads every row of the month tables that exist into (key, JSON) pairs on the
 * driver. It then creates the year table, merges values per key with MsgCompute, batch-inserts
 * each partition's merged rows into the year table and writes the same pairs to HDFS as one file
 * named by the year. props and the mappers are inherited from SparkApp; args[1] is a yyyyMMdd
 * date, args[2] the partition count and args[3] either "1" or "0".
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.Alarm;
import com.zenvero.tech.bean.Month;
import com.zenvero.tech.bean.Year;
import com.zenvero.tech.spark.SparkApp;
import com.zenvero.tech.sparkUtil.MsgCompute;
import com.zenvero.tech.sparkUtil.SparkOutputFormat;
import com.zenvero.tech.util.MysqlUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;

import scala.Tuple2;

public class YearCalculate extends SparkApp {

    /**
     * Produces the year_yyyy table and its HDFS output from month_yyyyMM tables, with one merged
     * row per did. With totalYear "1" it takes every month of the year up to yesterday's month, or
     * all twelve for a past year; with "0" it takes January through the month of dayTime.
     */
    public static void yearCalculate(JavaSparkContext jsc, String[] args) throws SQLException, IOException {
        String dayTime = args[1];
        String outputDir = props.getStr("hdfs.year.fileDir");
        // numPartitions only sets the parallelism of the reduce and insert stage; the saved output
        // is still collapsed to one file.
        int numPartitions = Integer.parseInt(args[2]);
        String totalYear = args[3];

        String monthPre = "month_";
        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        // DateUtil.yesterday() is the current moment minus one day, while todayDate is midnight of
        // dayTime, so yesterday's calendar date passes and today's or any later date exits with
        // status 1.
        if (todayDate.getTime() - yesterday.getTime() > 0) {
            StaticLog.error("输入日期超时：" + dayTime);
            System.exit(1);
        }

        DateTime yearStart = DateUtil.beginOfYear(todayDate);
        String yearTname = "year_" + yearStart.toString("yyyy");

        ArrayList<String> monthTnameList = new ArrayList<>();
        // January is always listed first; the loops below append each following month by advancing
        // yearStart in place.
        monthTnameList.add(yearStart.toString("yyyyMM"));

        if (totalYear.equals("1")) {
            DateTime yearEnd = DateUtil.endOfYear(todayDate);
            // The whole year is taken only when its last moment is already no later than
            // yesterday, that is for a past year; otherwise the months stop at yesterday's month.
            // Example: if yesterday falls in May of the same year, the list ends with that May
            // suffix.
            if (DateUtil.isIn(yearEnd, yearStart, yesterday)) {
                // betweenMonth is measured from the moving yearStart, so each pass adds one month
                // and the loop ends once yearStart reaches the month of yearEnd.
                while (DateUtil.betweenMonth(yearStart, yearEnd, false) > 0) {
                    yearStart.offset(DateField.MONTH, 1);
                    monthTnameList.add(yearStart.toString("yyyyMM"));
                }
            } else {
                while (DateUtil.betweenMonth(yearStart, yesterday, false) > 0) {
                    yearStart.offset(DateField.MONTH, 1);
                    monthTnameList.add(yearStart.toString("yyyyMM"));
                }
            }
        } else if (totalYear.equals("0")) {
            // Example: a dayTime in March gives betweenMonth 2 on the first check, so two passes
            // add the February and March suffixes after January.
            while (DateUtil.betweenMonth(yearStart, todayDate, false) > 0) {
                yearStart.offset(DateField.MONTH, 1);
                monthTnameList.add(yearStart.toString("yyyyMM"));
            }
        } else {
            // Any totalYear other than "1" or "0" stops the run with status 1.
            StaticLog.error("参数<total>输入格式异常：" + totalYear);
            System.exit(1);
        }

        JobConf jobConf = new JobConf();
        // yearStart has moved forward but never leaves its year, so this still yields the
        // four-digit year, handed to SparkOutputFormat through the job configuration under
        // fileName.
        jobConf.set("fileName", yearStart.toString("yyyy"));

        ArrayList<Tuple2<String, String>> dayDataList = new ArrayList<>();
        for (String monthTname: monthTnameList) {
            // Months whose table does not exist are skipped, so a year with missing months still
            // aggregates from the months present.
            if (StrUtil.isBlank(monthMapper.checkTnameExist(monthPre + monthTname))) {
                continue;
            }
            List<Month> months = monthMapper.selectAll(monthPre + monthTname);
            for (Month month: months) {
                // The bean is round-tripped through JSON so its month suffix can be added as
                // tableNameTime alongside its own fields before it becomes the value keyed by did.
                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(month));
                jsonObject.put("tableNameTime", monthTname);
                dayDataList.add(new Tuple2<>(month.getDid(), jsonObject.toJSONString()));
            }
        }

        // The year table is created before the Spark job runs because the partition tasks insert
        // into it.
        MysqlUtil.createYearTables(props, yearTname);

        // reduceByKey folds all month JSON strings of one did into one string with
        // MsgCompute.addAll, pairwise and in no fixed order.
        jsc.parallelizePairs(dayDataList, numPartitions).reduceByKey((Function2<String, String, String>) (s, s2) -> {
            return MsgCompute.addAll(s, s2);
        }).mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>) part -> {
            List<Tuple2<String, String>> result = new ArrayList<>();
            List<Year> years = new ArrayList<>();
            // The key is written into the JSON so both the Year bean and the output record carry
            // did; setAvgFlag runs before conversion so the bean receives what it sets.
            part.forEachRemaining(tp -> {
                String did = tp._1;
                JSONObject dataJson = JSONObject.parseObject(tp._2);
                dataJson.put("did", did);
                MsgCompute.setAvgFlag(dataJson);
                Year year = JSON.toJavaObject(dataJson, Year.class);
                years.add(year);
                result.add(new Tuple2<>(did, dataJson.toJSONString()));
            });
            // The insert runs once per partition as a batch inside the task; partitions that
            // received no keys skip it.
            if (years.size() > 0) {
                yearMapper.insertFromList(yearTname, years);
            }
            // After this, repartition(1) collapses output to a single file, and saveAsHadoopFile
            // is the action that runs the whole chain, including the inserts.
            return result.iterator();
        }).repartition(1).saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class, jobConf);
    }

    /**
     * Same month selection as yearCalculate, reading alarm_month_yyyyMM tables into
     * alarm_year_yyyy, but keyed by did and code joined with an underscore, so each device and
     * alarm code pair gets one yearly row.
     */
    public static void alarmYearCalculate(JavaSparkContext jsc, String[] args) throws SQLException {
        String dayTime = args[1];
        String outputDir = props.getStr("hdfs.alarmYear.fileDir");
        int numPartitions = Integer.parseInt(args[2]);
        String totalYear = args[3];

        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        if (todayDate.getTime() - yesterday.getTime() > 0) {
            StaticLog.error("输入日期超时：" + dayTime);
            System.exit(1);
        }

        DateTime yearStart = DateUtil.beginOfYear(todayDate);
        String yearTname = "alarm_year_" + yearStart.toString("yyyy");

        ArrayList<String> monthTnameList = new ArrayList<>();
        monthTnameList.add(yearStart.toString("yyyyMM"));

        if (totalYear.equals("1")) {
            DateTime yearEnd = DateUtil.endOfYear(todayDate);
            if (DateUtil.isIn(yearEnd, yearStart, yesterday)) {
                while (DateUtil.betweenMonth(yearStart, yearEnd, false) > 0) {
                    yearStart.offset(DateField.MONTH, 1);
                    monthTnameList.add(yearStart.toString("yyyyMM"));
                }
            } else {
                while (DateUtil.betweenMonth(yearStart, yesterday, false) > 0) {
                    yearStart.offset(DateField.MONTH, 1);
                    monthTnameList.add(yearStart.toString("yyyyMM"));
                }
            }
        } else if (totalYear.equals("0")) {
            while (DateUtil.betweenMonth(yearStart, todayDate, false) > 0) {
                yearStart.offset(DateField.MONTH, 1);
                monthTnameList.add(yearStart.toString("yyyyMM"));
            }
        } else {
            StaticLog.error("参数<totalYear>输入格式异常：" + totalYear);
            System.exit(1);
        }

        JobConf jobConf = new JobConf();
        jobConf.set("fileName", yearStart.toString("yyyy"));

        ArrayList<Tuple2<String, String>> monthDataList = new ArrayList<>();
        for (String monthTname: monthTnameList) {
            if (StrUtil.isBlank(alarmMapper.checkTnameExist("alarm_month_" + monthTname))) {
                continue;
            }
            List<Alarm> months = alarmMapper.selectAll("alarm_month_" + monthTname);
            for (Alarm alarm: months) {
                String did = alarm.getDid();
                String code = alarm.getCode();
                // Example: did A1 with code 12 gives the key A1_12.
                String key = did + "_" + code;
                monthDataList.add(new Tuple2<>(key, JSONObject.toJSONString(alarm)));
            }
        }

        // Unlike yearCalculate, empty input ends the run with status 1 before the table is created
        // or any Spark job starts.
        if (monthDataList.size() == 0) {
            StaticLog.error("年数据处理输入为空，处理日期：" + dayTime);
            System.exit(1);
        }

        MysqlUtil.createAlarmYearTable(props, yearTname);

        jsc.parallelizePairs(monthDataList, numPartitions)
                .reduceByKey((Function2<String, String, String>) MsgCompute::alarmAddAll)
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>) part -> {
                    List<Tuple2<String, String>> result = new ArrayList<>();
                    List<Alarm> years = new ArrayList<>();
                    part.forEachRemaining(tp -> {
                        // The pair passes to the output unchanged; parsing only builds the Alarm
                        // beans for the batch insert.
                        Alarm alarmMonth = JSONObject.parseObject(tp._2, Alarm.class);
                        years.add(alarmMonth);
                        result.add(tp);
                    });
                    if (years.size() > 0) {
                        // One batch insert per non-empty partition into the alarm year table.
                        alarmMapper.insertAlarmFromList(yearTname, years);
                    }

                    return result.iterator();
                }).repartition(1).saveAsHadoopFile(outputDir, String.class, String.class,
                SparkOutputFormat.class, jobConf);
    }

    /**
     * Same flow over car_alarm_month_yyyyMM tables into car_alarm_year_yyyy, but keyed by did
     * alone, so alarmAddAll merges every alarm of a device in the year into one row; rows are read
     * with selectCarAll and written with insertCarAlarmFromList.
     */
    public static void carAlarmYearCalculate(JavaSparkContext jsc, String[] args) throws SQLException {
        String dayTime = args[1];
        String outputDir = props.getStr("hdfs.carAlarmYear.fileDir");
        int numPartitions = Integer.parseInt(args[2]);
        String totalYear = args[3];

        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        if (todayDate.getTime() - yesterday.getTime() > 0) {
            StaticLog.error("输入日期超时：" + dayTime);
            System.exit(1);
        }

        DateTime yearStart = DateUtil.beginOfYear(todayDate);
        String yearTname = "car_alarm_year_" + yearStart.toString("yyyy");

        ArrayList<String> monthTnameList = new ArrayList<>();
        monthTnameList.add(yearStart.toString("yyyyMM"));

        if (totalYear.equals("1")) {
            DateTime yearEnd = DateUtil.endOfYear(todayDate);
            if (DateUtil.isIn(yearEnd, yearStart, yesterday)) {
                while (DateUtil.betweenMonth(yearStart, yearEnd, false) > 0) {
                    yearStart.offset(DateField.MONTH, 1);
                    monthTnameList.add(yearStart.toString("yyyyMM"));
                }
            } else {
                while (DateUtil.betweenMonth(yearStart, yesterday, false) > 0) {
                    yearStart.offset(DateField.MONTH, 1);
                    monthTnameList.add(yearStart.toString("yyyyMM"));
                }
            }
        } else if (totalYear.equals("0")) {
            while (DateUtil.betweenMonth(yearStart, todayDate, false) > 0) {
                yearStart.offset(DateField.MONTH, 1);
                monthTnameList.add(yearStart.toString("yyyyMM"));
            }
        } else {
            StaticLog.error("参数<totalYear>输入格式异常：" + totalYear);
            System.exit(1);
        }

        JobConf jobConf = new JobConf();
        jobConf.set("fileName", yearStart.toString("yyyy"));

        ArrayList<Tuple2<String, String>> monthDataList = new ArrayList<>();
        for (String monthTname: monthTnameList) {
            if (StrUtil.isBlank(alarmMapper.checkTnameExist("car_alarm_month_" + monthTname))) {
                continue;
            }
            List<Alarm> months = alarmMapper.selectCarAll("car_alarm_month_" + monthTname);
            for (Alarm alarm: months) {
                monthDataList.add(new Tuple2<>(alarm.getDid(), JSONObject.toJSONString(alarm)));
            }
        }

        // Empty input exits with status 1, as in alarmYearCalculate.
        if (monthDataList.size() == 0) {
            StaticLog.error("年数据处理输入为空，处理日期：" + dayTime);
            System.exit(1);
        }

        MysqlUtil.createCarAlarmYearTable(props, yearTname);

        jsc.parallelizePairs(monthDataList, numPartitions)
                .reduceByKey(MsgCompute::alarmAddAll)
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>) part -> {
                    List<Tuple2<String, String>> result = new ArrayList<>();
                    List<Alarm> years = new ArrayList<>();
                    part.forEachRemaining(tp -> {
                        Alarm alarmMonth = JSONObject.parseObject(tp._2, Alarm.class);
                        years.add(alarmMonth);
                        result.add(tp);
                    });
                    if (years.size() > 0) {
                        // One batch insert per non-empty partition into the car alarm year table.
                        alarmMapper.insertCarAlarmFromList(yearTname, years);
                    }

                    // The single-file save triggers the job; the output pairs are the merged (did,
                    // JSON) tuples.
                    return result.iterator();
                }).repartition(1).saveAsHadoopFile(outputDir, String.class, String.class,
                SparkOutputFormat.class, jobConf);
    }
}
