/*
 * Builds weekly totals from daily MySQL tables for three kinds of data: device day statistics,
 * alarms keyed by device and code, and car alarms keyed by device. Each method takes the
 * Monday-based week that holds the input date and lists that week's days up to a cut-off. It reads
 * each day's table into key/JSON pairs, merges pairs with the same key in Spark, and batch-inserts
 * each partition's merged rows into a week table named after that Monday. It also saves the rows
 * under the Monday's yyyy/MM/yyyyMMdd path. props and the mappers are not declared here and come
 * through SparkApp.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.Alarm;
import com.zenvero.tech.bean.Day;
import com.zenvero.tech.bean.Week;
import com.zenvero.tech.spark.SparkApp;
import com.zenvero.tech.sparkUtil.MsgCompute;
import com.zenvero.tech.sparkUtil.SparkOutputFormat;
import com.zenvero.tech.util.CheckFileExist;
import com.zenvero.tech.util.MysqlUtil;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;

import scala.Tuple2;

/**
 * Only static entry points. Each reads args[1] as the yyyyMMdd date, args[2] as the Spark
 * partition count and args[3] as the range flag. The process exits with status 1 on a date after
 * yesterday, an unknown flag, or no input rows.
 */
public class WeekCalculate extends SparkApp {

    /**
     * 占内存，直接从MySQL拿天表的方式
     *
     * @param jsc
     */
    public static void weekCalculate(JavaSparkContext jsc, String[] args) throws SQLException, IOException {
        // Device week job: every row of each day_<date> table becomes a (did, JSON) pair tagged
        // with run/stop day counts, is merged per did, and is written to week_<monday> and to
        // HDFS.
        String dayTime = args[1];
        String outputDir = props.getStr("hdfs.week.fileDir");
        int numPartitions = Integer.parseInt(args[2]);
        String totalWeek = args[3];  // "1"统计整周（未结束则到昨天）      "0"统计到输入日期
        String dayPre = "day_";
        String weekPre = "week_";

        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        // Compares instants. The input is parsed at midnight, but yesterday is the current moment
        // minus one day. Run at 14:00, today's date (midnight today) is later than 14:00 yesterday
        // and is rejected, while yesterday's date passes.
        if (todayDate.getTime() - yesterday.getTime() > 0) {
            StaticLog.error("输入日期超时：" + dayTime);
            System.exit(1);
        }
        // mondayStr is taken here because the loops below move monday1 itself forward with offset,
        // whose return value is ignored. mondayStr must keep the week's first day.
        DateTime monday1 = DateUtil.beginOfWeek(todayDate);
        String mondayStr = monday1.toString("yyyyMMdd");
        String weekTname = weekPre + mondayStr;
        ArrayList<String> dayTnameList = new ArrayList<>();
        dayTnameList.add(monday1.toString("yyyyMMdd"));

        // "1" lists the whole week, or up to yesterday if the week is still running. "0" lists
        // Monday through the input date. Monday is already in the list, so each loop adds only the
        // following days.
        if (totalWeek.equals("1")) {
            DateTime sunday = DateUtil.endOfWeek(todayDate);
            // True only when the week's Sunday end lies between Monday and yesterday, meaning the
            // week is fully over.
            if (DateUtil.isIn(sunday, monday1, yesterday)) {
                // between counts whole days. Monday 00:00 to Sunday 23:59:59.999 gives 6, so the
                // loop adds Tuesday through Sunday and stops when monday1 reaches Sunday 00:00,
                // for 7 dates in all.
                while (DateUtil.between(monday1, sunday, DateUnit.DAY) > 0) {
                    monday1.offset(DateField.DAY_OF_WEEK, 1);
                    dayTnameList.add(monday1.toString("yyyyMMdd"));
                }
            } else {
                // yesterday carries the time of day, and whole days are counted. If yesterday is
                // Wednesday 14:00, the loop adds Tuesday and Wednesday, then stops.
                while (DateUtil.between(monday1, yesterday, DateUnit.DAY) > 0) {
                    monday1.offset(DateField.DAY_OF_WEEK, 1);
                    dayTnameList.add(monday1.toString("yyyyMMdd"));
                }
            }
        } else if (totalWeek.equals("0")) {
            // Both dates are at midnight, so the list ends exactly on the input date. An input
            // that is itself a Monday adds nothing.
            while (DateUtil.between(monday1, todayDate, DateUnit.DAY) > 0) {
                monday1.offset(DateField.DAY_OF_WEEK, 1);
                dayTnameList.add(monday1.toString("yyyyMMdd"));
            }
        } else {
            StaticLog.error("参数<total>输入格式异常：" + totalWeek);
            System.exit(1);
        }

        org.apache.hadoop.mapred.JobConf jobConf = new JobConf();
        // For a Monday string of the form yyyyMMdd this builds yyyy/MM/yyyyMMdd. It is handed to
        // SparkOutputFormat through the job configuration under the key fileName.
        String fileName = mondayStr.substring(0, 4) + "/" + mondayStr.substring(4, 6) + "/" + mondayStr;
        jobConf.set("fileName", fileName);

        ArrayList<Tuple2<String, String>> dayDataList = new ArrayList<>();

        for (String dayTname : dayTnameList) {
            // A blank answer means the day table is missing. checkDayTableFileExist is then
            // called, and only if it throws is the day skipped; otherwise the table is read as
            // usual.
            if (StrUtil.isBlank(dayMapper.checkTnameExist(dayPre + dayTname))) {
                try {
                    CheckFileExist.checkDayTableFileExist(jsc, dayTname);
                } catch (IOException | SQLException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            List<Day> days = dayMapper.selectAll(dayPre + dayTname);
            for (Day day : days) {
                // A round trip through JSON gives access to the fields by name and allows extra
                // keys to be added.
                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(day));
                // Blank values count as 0, and text that is not an integer makes parseInt throw. A
                // day with any positive total counts as one run day, otherwise as one stop day, so
                // merged records can count both.
                if (Integer.parseInt(StrUtil.blankToDefault(jsonObject.getString("totalLinkStatus"), "0")) > 0
                        || Integer.parseInt(StrUtil.blankToDefault(jsonObject.getString("totalRealtime"), "0")) > 0
                        || Integer.parseInt(StrUtil.blankToDefault(jsonObject.getString("totalTermin"), "0")) > 0
                        || Integer.parseInt(StrUtil.blankToDefault(jsonObject.getString("totalTermout"), "0")) > 0) {

                    jsonObject.put("runDays",1);
                    jsonObject.put("stopDays",0);
                }else {
                    jsonObject.put("runDays",0);
                    jsonObject.put("stopDays",1);
                }
                // Records which day table the row came from.
                jsonObject.put("tableNameTime",dayTname);
                dayDataList.add(new Tuple2<>(day.getDid(), jsonObject.toJSONString()));
            }
        }

        // 校验输入是否为空
        if (dayDataList.size() == 0) {
            StaticLog.error("周数据处理输入为空，处理日期：" + dayTime);
            System.exit(1);
        }
        // The week tables are created once on the driver, before any executor inserts into
        // weekTname.
        MysqlUtil.createWeekTables(props, mondayStr);
        // Spark transformations are lazy. Nothing below, including the MySQL inserts, runs until
        // saveAsHadoopFile starts the job. Pairs with the same did are combined two at a time by
        // MsgCompute.addAll.
        jsc.parallelizePairs(dayDataList, numPartitions)
                .reduceByKey((Function2<String, String, String> & Serializable) (s1, s2) ->
                        MsgCompute.addAll(s1, s2))
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String> & Serializable)
                        part -> {
                            ArrayList<Tuple2<String, String>> result = new ArrayList<>();
                            ArrayList<Week> weeks = new ArrayList<>();
                            part.forEachRemaining(tp -> {
                                String did = tp._1;
                                JSONObject dataJson = JSONObject.parseObject(tp._2);
                                // The device id lives only in the pair key, so it is written back
                                // into the JSON before conversion to Week.
                                dataJson.put("did", did);
                                MsgCompute.setAvgFlag(dataJson);

                                Week week = (Week) JSON.toJavaObject(dataJson, Week.class);
                                weeks.add(week);
                                result.add(new Tuple2<>(did, dataJson.toJSONString()));
                            });
                            if (weeks.size() > 0) {
                                // One batch insert per partition. Empty partitions skip the call.
                                weekMapper.insertFromList(weekTname, weeks);
                            }

                            // repartition(1) moves all rows into one partition before the save.
                            return result.iterator();
                        }).repartition(1)
                .saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class, jobConf);

    }

    /**
     * 占内存，直接从MySQL拿天报警表的方式
     *
     * @param jsc
     */
    public static void alarmWeekCalculate(JavaSparkContext jsc, String[] args) throws SQLException {
        // Alarm week job: rows of each alarm_day_<date> table are keyed by device and code, merged
        // with MsgCompute.alarmAddAll, and written to alarm_week_<monday> and to HDFS. The date
        // range logic is the same as in weekCalculate.
        String dayTime = args[1];
        String outputDir = props.getStr("hdfs.alarmWeek.fileDir");
        int numPartitions = Integer.parseInt(args[2]);
        String totalWeek = args[3];  // "1"统计整周（未结束则到昨天）      "0"统计到输入日期

        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        if (todayDate.getTime() - yesterday.getTime() > 0) {
            StaticLog.error("输入日期超时：" + dayTime);
            System.exit(1);
        }
        DateTime monday1 = DateUtil.beginOfWeek(todayDate);
        String mondayStr = monday1.toString("yyyyMMdd");
        String weekTname = "alarm_week_" + mondayStr;
        ArrayList<String> dayTnameList = new ArrayList<>();
        dayTnameList.add(monday1.toString("yyyyMMdd"));

        if (totalWeek.equals("1")) {
            DateTime sunday = DateUtil.endOfWeek(todayDate);
            if (DateUtil.isIn(sunday, monday1, yesterday)) {
                while (DateUtil.between(monday1, sunday, DateUnit.DAY) > 0) {
                    monday1.offset(DateField.DAY_OF_WEEK, 1);
                    dayTnameList.add(monday1.toString("yyyyMMdd"));
                }
            } else {
                while (DateUtil.between(monday1, yesterday, DateUnit.DAY) > 0) {
                    monday1.offset(DateField.DAY_OF_WEEK, 1);
                    dayTnameList.add(monday1.toString("yyyyMMdd"));
                }
            }
        } else if (totalWeek.equals("0")) {
            while (DateUtil.between(monday1, todayDate, DateUnit.DAY) > 0) {
                monday1.offset(DateField.DAY_OF_WEEK, 1);
                dayTnameList.add(monday1.toString("yyyyMMdd"));
            }
        } else {
            StaticLog.error("参数<total>输入格式异常：" + totalWeek);
            System.exit(1);
        }

        org.apache.hadoop.mapred.JobConf jobConf = new JobConf();
        String fileName = mondayStr.substring(0, 4) + "/" + mondayStr.substring(4, 6) + "/" + mondayStr;
        jobConf.set("fileName", fileName);

        ArrayList<Tuple2<String, String>> dayDataList = new ArrayList<>();

        for (String dayTname : dayTnameList) {
            // A missing alarm day table leads to checkAlarmDayFileExist. Any exception from it is
            // logged and that day is skipped.
            if (StrUtil.isBlank(alarmMapper.checkTnameExist("alarm_day_" + dayTname))) {
                try {
                    CheckFileExist.checkAlarmDayFileExist(jsc, dayTname);
                } catch (Exception e) {
                    StaticLog.error(e);
                    continue;
                }
            }
            List<Alarm> alarms = alarmMapper.selectAll("alarm_day_" + dayTname);
            for (Alarm alarm : alarms) {
                String did = alarm.getDid();
                String code = alarm.getCode();
                // The key joins did and code with an underscore. Alarms of one code for one device
                // on several days merge into one row, while different codes stay separate.
                String key = did + "_" + code;
                dayDataList.add(new Tuple2<>(key, JSONObject.toJSONString(alarm)));
            }
        }

        // 校验输入是否为空
        if (dayDataList.size() == 0) {
            StaticLog.error("周数据处理输入为空，处理日期：" + dayTime);
            System.exit(1);
        }
        // The target table is created on the driver before the job runs.
        MysqlUtil.createAlarmWeekTable(props, mondayStr);
        jsc.parallelizePairs(dayDataList, numPartitions)
                .reduceByKey((Function2<String, String, String>) (s1, s2) ->
                        MsgCompute.alarmAddAll(s1, s2))
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String> & Serializable)
                        part -> {
                            ArrayList<Tuple2<String, String>> result = new ArrayList<>();
                            ArrayList<Alarm> weeks = new ArrayList<>();
                            part.forEachRemaining(tp -> {
                                Alarm alarmWeek = JSONObject.parseObject(tp._2, Alarm.class);
                                weeks.add(alarmWeek);
                                // Pairs pass through unchanged; the parsed Alarm objects are used
                                // only for the batch insert.
                                result.add(tp);
                            });
                            if (weeks.size() > 0) {
                                // Inserts the partition's merged alarms into alarm_week_<monday>,
                                // once per non-empty partition.
                                alarmMapper.insertAlarmFromList(weekTname, weeks);
                            }

                            return result.iterator();
                        }).repartition(1)
                .saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class, jobConf);
    }

    /**
     * 占内存，直接从MySQL拿天车辆报警表的方式
     *
     * @param jsc
     */
    public static void carAlarmWeekCalculate(JavaSparkContext jsc, String[] args) throws SQLException {
        // Car alarm week job: rows of each car_alarm_day_<date> table are keyed by did alone,
        // merged with MsgCompute.alarmAddAll, and written to car_alarm_week_<monday> and to HDFS.
        String dayTime = args[1];
        String outputDir = props.getStr("hdfs.carAlarmWeek.fileDir");
        int numPartitions = Integer.parseInt(args[2]);
        String totalWeek = args[3];  // "1"统计整周（未结束则到昨天）      "0"统计到输入日期

        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        if (todayDate.getTime() - yesterday.getTime() > 0) {
            StaticLog.error("输入日期超时：" + dayTime);
            System.exit(1);
        }
        DateTime monday1 = DateUtil.beginOfWeek(todayDate);
        String mondayStr = monday1.toString("yyyyMMdd");
        String weekTname = "car_alarm_week_" + mondayStr;
        ArrayList<String> dayTnameList = new ArrayList<>();
        dayTnameList.add(monday1.toString("yyyyMMdd"));

        if (totalWeek.equals("1")) {
            DateTime sunday = DateUtil.endOfWeek(todayDate);
            if (DateUtil.isIn(sunday, monday1, yesterday)) {
                while (DateUtil.between(monday1, sunday, DateUnit.DAY) > 0) {
                    monday1.offset(DateField.DAY_OF_WEEK, 1);
                    dayTnameList.add(monday1.toString("yyyyMMdd"));
                }
            } else {
                while (DateUtil.between(monday1, yesterday, DateUnit.DAY) > 0) {
                    monday1.offset(DateField.DAY_OF_WEEK, 1);
                    dayTnameList.add(monday1.toString("yyyyMMdd"));
                }
            }
        } else if (totalWeek.equals("0")) {
            while (DateUtil.between(monday1, todayDate, DateUnit.DAY) > 0) {
                monday1.offset(DateField.DAY_OF_WEEK, 1);
                dayTnameList.add(monday1.toString("yyyyMMdd"));
            }
        } else {
            StaticLog.error("参数<total>输入格式异常：" + totalWeek);
            System.exit(1);
        }

        JobConf jobConf = new JobConf();
        String fileName = mondayStr.substring(0, 4) + "/" + mondayStr.substring(4, 6) + "/" + mondayStr;
        jobConf.set("fileName", fileName);

        List<Tuple2<String, String>> dayDataList = new ArrayList<>();

        for (String dayTname : dayTnameList) {
            // Unlike the other two jobs, a missing day table is skipped at once, with no file
            // check.
            if (StrUtil.isBlank(alarmMapper.checkTnameExist("car_alarm_day_" + dayTname))) {
                continue;
            }
            List<Alarm> alarms = alarmMapper.selectCarAll("car_alarm_day_" + dayTname);
            for (Alarm alarm : alarms) {
                // Keyed by did only, so all of a device's car alarm rows across the week merge
                // into one, whatever their code.
                dayDataList.add(new Tuple2<>(alarm.getDid(), JSONObject.toJSONString(alarm)));
            }
        }

        // 校验输入是否为空
        if (dayDataList.size() == 0) {
            StaticLog.error("周数据处理输入为空，处理日期：" + dayTime);
            System.exit(1);
        }
        MysqlUtil.createCarAlarmWeekTable(props, mondayStr);
        jsc.parallelizePairs(dayDataList, numPartitions)
                .reduceByKey((Function2<String, String, String>) (s1, s2) -> MsgCompute.alarmAddAll(s1, s2))
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String> & Serializable)
                        part -> {
                            List<Tuple2<String, String>> result = new ArrayList<>();
                            List<Alarm> weeks = new ArrayList<>();
                            part.forEachRemaining(tp -> {
                                Alarm alarmWeek = JSONObject.parseObject(tp._2, Alarm.class);
                                weeks.add(alarmWeek);
                                result.add(tp);
                            });
                            if (weeks.size() > 0) {
                                // Batch insert into car_alarm_week_<monday> for this partition
                                // only.
                                alarmMapper.insertCarAlarmFromList(weekTname, weeks);
                                weeks.clear();
                            }

                            return result.iterator();
                        }).repartition(1)
                .saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class, jobConf);
    }

}
