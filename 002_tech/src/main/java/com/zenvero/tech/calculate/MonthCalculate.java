/*
 * Builds monthly aggregates from per-day database tables with Spark, in three variants: device
 * running statistics, alarms per device and code, and car alarms per device. Each entry point
 * reads a date and options from args and turns them into the list of day suffixes from the first
 * of that month onward. It loads each day's rows through the mappers into key/JSON pairs and
 * merges them per key with reduceByKey. Each partition then batch-inserts its merged rows into a
 * month table created beforehand, and the same rows are saved as a single Hadoop file under a
 * year/month path. A date from today on, or a total flag other than "1" or "0", stops the process
 * with exit code 1, and so does empty input in the two alarm variants.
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
import com.zenvero.tech.bean.Month;
import com.zenvero.tech.spark.SparkApp;
import com.zenvero.tech.sparkUtil.MsgCompute;
import com.zenvero.tech.sparkUtil.SparkOutputFormat;
import com.zenvero.tech.util.CheckFileExist;
import com.zenvero.tech.util.MysqlUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.PairFlatMapFunction;

import scala.Tuple2;

/**
 * Uses props, dayMapper, monthMapper and alarmMapper without declaring them here, so they come
 * from SparkApp.
 */
public class MonthCalculate extends SparkApp{


    /**
     * Expects args[1] as a yyyyMMdd date, args[2] as the partition count and args[3] as "1" for
     * the whole month or "0" for the month up to the given date; args[0] is not read here.
     */
    public static void monthCalculate(JavaSparkContext jsc,String[] args) throws SQLException, IOException {

        String dayTime = args[1];
        final String outputDir = props.getStr("hdfs.month.fileDir");
        final int numPartitions = Integer.parseInt(args[2]);
        final String totalMonth = args[3];
        String dayPre = "day_";
        String monthPre = "month_";
        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        // yesterday is the current moment minus one day, so a date parsed at midnight passes only
        // if it is yesterday or earlier; today or any later date exits.
        if (todayDate.getTime() - yesterday.getTime() >0) {
            StaticLog.error("输入日期超时："+ dayTime);
            System.exit(1);
        }
        DateTime monthStart = DateUtil.beginOfMonth(todayDate);
        // Taken before the loops below, which move monthStart forward in place, so the name keeps
        // the month of the first day; e.g. 20240315 gives 202403 and the table month_202403.
        String monthStartStr = monthStart.toString("yyyyMM");
        String monthTname = monthPre + monthStartStr;
        ArrayList<String> dayTnameList = new ArrayList<>();
        dayTnameList.add(monthStart.toString("yyyyMMdd"));
        // With "1" and a finished month (its last moment lies between the first of the month and
        // yesterday) every day is listed, e.g. 20240301 to 20240331; otherwise the list stops at
        // yesterday. With DAY units the loop ends once less than a whole day remains, so the end
        // day is included: at 16 March 10:00 the list runs from 01 to 15.
        if (totalMonth.equals("1")){
            DateTime monthEnd = DateUtil.endOfMonth(todayDate);
            if (DateUtil.isIn(monthEnd,monthStart,yesterday)){
                while(DateUtil.between(monthStart, monthEnd, DateUnit.DAY) > 0){
                    monthStart.offset(DateField.DAY_OF_MONTH,1);
                    dayTnameList.add(monthStart.toString("yyyyMMdd"));
                }
            }else {
                while(DateUtil.between(monthStart, yesterday, DateUnit.DAY) > 0){
                    monthStart.offset(DateField.DAY_OF_MONTH,1);
                    dayTnameList.add(monthStart.toString("yyyyMMdd"));
                }
            }
        }else if (totalMonth.equals("0")){
            while(DateUtil.between(monthStart, todayDate, DateUnit.DAY) > 0){
                monthStart.offset(DateField.DAY_OF_MONTH,1);
                dayTnameList.add(monthStart.toString("yyyyMMdd"));
            }
        }else {
            StaticLog.error("参数<total>输入格式异常："+totalMonth);
            System.exit(1);
        }
        JobConf jobConf = new JobConf();
        // For 202403 this gives "2024/202403", handed to SparkOutputFormat through the job
        // configuration under the key "fileName".
        String fileName = monthStartStr.substring(0,4)+ "/" + monthStartStr;
        jobConf.set("fileName",fileName);

        ArrayList<Tuple2<String,String>> dayDataList = new ArrayList<>();

        for (String dayTname:dayTnameList){
            // A missing day table triggers CheckFileExist for that day; if that throws, the day is
            // left out of the month, otherwise the table is queried as usual.
            if (StrUtil.isBlank(dayMapper.checkTnameExist(dayPre + dayTname))){
                try {
                    CheckFileExist.checkDayTableFileExist(jsc,dayTname);
                } catch (IOException | SQLException e){
                    e.printStackTrace();
                    continue;
                }
            }
            List<Day> days= dayMapper.selectAll(dayPre + dayTname);
            for (Day day:days){
                // Round-trips the bean through JSON so extra fields can be added; in the test
                // below a blank or absent counter is read as "0".
                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(day));
                // a day without any link, realtime or terminal traffic counts as a stop day
                if (Integer.parseInt(StrUtil.blankToDefault(jsonObject.getString("totalLinkStatus"),"0"))<=0 && Integer.parseInt(StrUtil.blankToDefault(jsonObject.getString("totalRealtime"),"0"))<=0
                        && Integer.parseInt(StrUtil.blankToDefault(jsonObject.getString("totalTermin"),"0"))<=0 && Integer.parseInt(StrUtil.blankToDefault(jsonObject.getString("totalTermout"),"0"))<=0){
                    jsonObject.put("runDays",0);
                    jsonObject.put("stopDays",1);
                }else {
                    jsonObject.put("runDays",1);
                    jsonObject.put("stopDays",0);
                }
                // Records which day the row came from; the pair key is the device id, so all days
                // of one device meet in reduceByKey.
                jsonObject.put("tableNameTime",dayTname);
                dayDataList.add(new Tuple2<>(day.getDid(), jsonObject.toJSONString()));
            }
        }
        // Created before the job runs, because each partition inserts into it.
        MysqlUtil.createMonthTables(props, monthTname);
        // The chain is lazy: merging, filtering and the MySQL inserts run only when
        // saveAsHadoopFile below starts the job. The partition count from args[2] sets how the
        // initial pairs are split.
        JavaPairRDD<String,String> averdRDD = jsc
                .parallelizePairs(dayDataList,numPartitions)
                .reduceByKey(MsgCompute::addAll)
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>) stringStringTuple2 -> {
                    ArrayList<Tuple2<String, String>> result = new ArrayList<>();
                    ArrayList<Month> months = new ArrayList<>();
                    stringStringTuple2.forEachRemaining(tp -> {
                        String did = tp._1;
                        JSONObject dataJson = JSONObject.parseObject(tp._2);
                        // Writes the pair key into the merged JSON as did before
                        // MsgCompute.setAvgFlag runs and the JSON is converted to a Month bean.
                        dataJson.put("did", did);
                        MsgCompute.setAvgFlag(dataJson);
                        // Only devices with both lastGpsTime and totalMileage set reach the month
                        // table and the output file; the rest are dropped without a log entry.
                        if (StrUtil.isNotBlank(dataJson.getString("lastGpsTime"))
                                && StrUtil.isNotBlank(dataJson.getString("totalMileage"))){
                            Month month = JSON.toJavaObject(dataJson, Month.class);
                            months.add(month);
                            result.add(new Tuple2<>(did,dataJson.toJSONString()));
                        }
                    });

                    // One batch insert per partition; a partition whose devices were all filtered
                    // out writes nothing.
                    if (months.size()>0){
                        monthMapper.insertFromList(monthTname, months);
                    }
                    return result.iterator();
                });
        // repartition(1) funnels all rows into a single output file under outputDir.
        averdRDD.repartition(1).saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class,jobConf);

    }

    /**
     * Same date handling and output naming as monthCalculate, but reads alarm rows from alarm_day_
     * tables and writes the alarm_month_ table.
     */
    public static void alarmMonthCalculate(JavaSparkContext jsc,String[] args) throws SQLException, IOException {
        String dayTime = args[1];
        final String outputDir = props.getStr("hdfs.alarmMonth.fileDir");
        final int numPartitions = Integer.parseInt(args[2]);
        final String totalMonth = args[3];
        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        if (todayDate.getTime() - yesterday.getTime() >0) {
            StaticLog.error("输入日期超时："+ dayTime);
            System.exit(1);
        }
        DateTime monthStart = DateUtil.beginOfMonth(todayDate);
        String monthStartStr = monthStart.toString("yyyyMM");
        String monthTname = "alarm_month_" + monthStartStr;
        ArrayList<String> dayTnameList = new ArrayList<>();
        dayTnameList.add(monthStart.toString("yyyyMMdd"));
        if (totalMonth.equals("1")){
            DateTime monthEnd = DateUtil.endOfMonth(todayDate);
            if (DateUtil.isIn(monthEnd,monthStart,yesterday)){
                while(DateUtil.between(monthStart, monthEnd, DateUnit.DAY) > 0){
                    monthStart.offset(DateField.DAY_OF_MONTH,1);
                    dayTnameList.add(monthStart.toString("yyyyMMdd"));
                }
            }else {
                while(DateUtil.between(monthStart, yesterday, DateUnit.DAY) > 0){
                    monthStart.offset(DateField.DAY_OF_MONTH,1);
                    dayTnameList.add(monthStart.toString("yyyyMMdd"));
                }
            }
        }else if (totalMonth.equals("0")){
            while(DateUtil.between(monthStart, todayDate, DateUnit.DAY) > 0){
                monthStart.offset(DateField.DAY_OF_MONTH,1);
                dayTnameList.add(monthStart.toString("yyyyMMdd"));
            }
        }else {
            StaticLog.error("参数<total>输入格式异常："+totalMonth);
            System.exit(1);
        }
        JobConf jobConf = new JobConf();
        String fileName = monthStartStr.substring(0,4)+ "/" + monthStartStr;
        jobConf.set("fileName",fileName);

        ArrayList<Tuple2<String,String>> dayDataList = new ArrayList<>();
        for (String dayTname:dayTnameList){
            // Any exception from the file check is logged and that day is skipped.
            if (StrUtil.isBlank(alarmMapper.checkTnameExist("alarm_day_" + dayTname))){
                try {
                    CheckFileExist.checkAlarmDayFileExist(jsc, dayTname);
                }catch (Exception e){
                        StaticLog.error(e);
                        continue;
                    }
            }
            List<Alarm> alarms = alarmMapper.selectAll("alarm_day_" + dayTname);
            for (Alarm alarm:alarms){
                String did = alarm.getDid();
                String code = alarm.getCode();
                // Keying on did and code, e.g. "D1_17", merges each alarm code of a device
                // separately across the month.
                String key = did+"_"+code;
                dayDataList.add(new Tuple2<>(key,JSONObject.toJSONString(alarm)));
            }
        }

        // If every day was missing or empty, the run ends before a month table is created.
        if (dayDataList.size() == 0){
            StaticLog.error("月数据处理输入为空，处理日期："+dayTime);
            System.exit(1);
        }

        MysqlUtil.createAlarmMonthTable(props, monthTname);
        JavaPairRDD<String,String> averdRDD = jsc.parallelizePairs(dayDataList,numPartitions)
                .reduceByKey((String value1, String value2) -> MsgCompute.alarmAddAll(value1, value2))
                .mapPartitionsToPair((stringStringTuple2 ) -> {
                    ArrayList<Tuple2<String, String>> result = new ArrayList<>();
                    ArrayList<Alarm> months = new ArrayList<>();
                    stringStringTuple2.forEachRemaining(tp -> {
                        Alarm alarmMonth = JSONObject.parseObject(tp._2, Alarm.class);
                        months.add(alarmMonth);
                        result.add(tp);
                    });

                    if (months.size()>0){
                        alarmMapper.insertAlarmFromList(monthTname, months);
                    }
                    return result.iterator();
                });
        averdRDD.repartition(1).saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class,jobConf);

    }

    /**
     * Car alarm variant: reads car_alarm_day_ tables through selectCarAll, writes
     * car_alarm_month_, and merges by device id alone.
     */
    public static void carAlarmMonthCalculate(JavaSparkContext jsc,String[] args) throws SQLException, IOException {
        String dayTime = args[1];
        final String outputDir = props.getStr("hdfs.carAlarmMonth.fileDir");
        final int numPartitions = Integer.parseInt(args[2]);
        final String totalMonth = args[3];
        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        DateTime yesterday = DateUtil.yesterday();
        if (todayDate.getTime() - yesterday.getTime() >0) {
            StaticLog.error("输入日期超时："+ dayTime);
            System.exit(1);
        }
        DateTime monthStart = DateUtil.beginOfMonth(todayDate);
        String monthStartStr = monthStart.toString("yyyyMM");
        String monthTname = "car_alarm_month_" + monthStartStr;
        ArrayList<String> dayTnameList = new ArrayList<>();
        dayTnameList.add(monthStart.toString("yyyyMMdd"));
        if (totalMonth.equals("1")){
            DateTime monthEnd = DateUtil.endOfMonth(todayDate);
            if (DateUtil.isIn(monthEnd,monthStart,yesterday)){
                while(DateUtil.between(monthStart, monthEnd, DateUnit.DAY) > 0){
                    monthStart.offset(DateField.DAY_OF_MONTH,1);
                    dayTnameList.add(monthStart.toString("yyyyMMdd"));
                }
            }else {
                while(DateUtil.between(monthStart, yesterday, DateUnit.DAY) > 0){
                    monthStart.offset(DateField.DAY_OF_MONTH,1);
                    dayTnameList.add(monthStart.toString("yyyyMMdd"));
                }
            }
        }else if (totalMonth.equals("0")){
            while(DateUtil.between(monthStart, todayDate, DateUnit.DAY) > 0){
                monthStart.offset(DateField.DAY_OF_MONTH,1);
                dayTnameList.add(monthStart.toString("yyyyMMdd"));
            }
        }else {
            StaticLog.error("参数<total>输入格式异常："+totalMonth);
            System.exit(1);
        }
        JobConf jobConf = new JobConf();
        String fileName = monthStartStr.substring(0,4)+ "/" + monthStartStr;
        jobConf.set("fileName",fileName);

        ArrayList<Tuple2<String,String>> dayDataList = new ArrayList<>();


        for (String dayTname:dayTnameList){
            // Days without a table are skipped at once, with no file check as in the other two
            // entry points.
            if (StrUtil.isBlank(alarmMapper.checkTnameExist("car_alarm_day_" + dayTname))){
                    continue;
            }

                List<Alarm> alarms = alarmMapper.selectCarAll("car_alarm_day_" + dayTname);
                for (Alarm alarm:alarms){
                    dayDataList.add(new Tuple2<>(alarm.getDid(),JSONObject.toJSONString(alarm)));
                }
        }

        // Exits before the month table is created when no day contributed a row.
        if (dayDataList.size() == 0){
            StaticLog.error("月数据处理输入为空，处理日期："+dayTime);
            System.exit(1);
        }
        MysqlUtil.createCarAlarmMonthTable(props, monthTname);
        JavaPairRDD<String,String> averdRDD = jsc.parallelizePairs(dayDataList,numPartitions)
                .reduceByKey(MsgCompute::alarmAddAll)
                .mapPartitionsToPair((stringStringTuple2 ) -> {
                    List<Tuple2<String, String>> result = new ArrayList<>();
                    List<Alarm> months = new ArrayList<>();
                    stringStringTuple2.forEachRemaining(tp -> {
                        Alarm alarmMonth = JSONObject.parseObject(tp._2, Alarm.class);
                        months.add(alarmMonth);
                        result.add(tp);
                    });
                    if (months.size()>0){
                        alarmMapper.insertCarAlarmFromList(monthTname, months);
                    }
                    return result.iterator();
                });
        // Written as one file under the carAlarmMonth directory with the same year/month name.
        averdRDD.repartition(1).saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class,jobConf);
    }
}
