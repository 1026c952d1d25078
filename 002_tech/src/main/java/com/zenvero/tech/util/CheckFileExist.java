/*
 * Restores day, month, alarm-day and alarm-month results from backup files in HDFS into MySQL.
 * Each method builds a path from a configured base directory plus the year part of the table
 * suffix, and for days the month part too. It reads the file line by line as JSON beans, creates
 * the target table, then inserts the whole list through a mapper held on SparkApp. The two status
 * methods share the static fs field, while the alarm methods use a local one. A missing file ends
 * differently in each method: an IOException for days, a RuntimeException for alarms, and a
 * process exit for months.
 */
package com.zenvero.tech.util;

import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.Alarm;
import com.zenvero.tech.bean.Day;
import com.zenvero.tech.bean.Month;
import com.zenvero.tech.spark.SparkApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.api.java.JavaSparkContext;

/**
 * 检查文件是否存在
 */
public class CheckFileExist {

    /**
     * Reassigned on every call of checkDayTableFileExist or checkMonthFileExist, and closed at the
     * end of both branches, so it carries nothing from one call to the next.
     */
    static FileSystem fs = null;

    /**
     * 检查dayStatus表文件是否存在
     *
     * @param dayTname 日表yyyyMMdd
     */
    public static void checkDayTableFileExist(JavaSparkContext jsc, String dayTname) throws IOException, SQLException {
        fs = FileSystem.get(jsc.hadoopConfiguration());

        String dirPre = SparkApp.props.getStr("hdfs.day.fileDir");

        // dayTname must be yyyyMMdd, and with fewer than six characters substring throws. For
        // example, "20200101" gives <dir>/2020/01/20200101.
        String filePath = dirPre + "/" + dayTname.substring(0, 4) + "/" + dayTname.substring(4, 6) + "/" + dayTname;
        if (fs.exists(new Path(filePath))) {
            String dayTableName = "day_" + dayTname;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(new Path(filePath))))) {
                ArrayList<Day> list = new ArrayList<>();
                String line;
                while ((line = br.readLine()) != null) {
                    // Every line must be one JSON Day object. The whole file is collected in
                    // memory before a single bulk insert.
                    Day day = JSONObject.parseObject(line, Day.class);
                    list.add(day);
                }
                // The table is created before the insert. This call takes the bare date, while the
                // insert takes the name with the day_ prefix.
                MysqlUtil.createDayStatusTable(SparkApp.props, dayTname);
                SparkApp.dayMapper.insertSelective(dayTableName, list);
            }

            if (fs != null) {
                fs.close();
            }
        } else {
            StaticLog.error("输入文件目录不存在,HDFS目录无备份:" + filePath);
            if (fs != null) {
                fs.close();
            }
            // A missing day file throws, as the alarm variants do: the week and month jobs skip that
            // day, and the day job stops.
            throw new IOException("输入文件目录不存在,HDFS目录无备份:" + filePath);
        }
    }

    /**
     * 检查alarm_day表文件是否存在
     *
     * @param dayTname 20200101
     * @throws IOException
     * @throws SQLException
     */
    public static void checkAlarmDayFileExist(JavaSparkContext jsc, String dayTname) throws IOException, SQLException {
        FileSystem fs = FileSystem.get(jsc.hadoopConfiguration());
        String dirPre = SparkApp.props.getStr("hdfs.alarmDay.fileDir");
        String filePath = dirPre + "/" + dayTname.substring(0, 4) + "/" + dayTname.substring(4, 6) + "/" + dayTname;
        if (fs.exists(new Path(filePath))) {
            String dayTableName = "alarm_day_" + dayTname;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(new Path(filePath))))) {
                ArrayList<Alarm> list = new ArrayList<>();
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line is one alarm, as the day job writes them.
                    list.add(JSONObject.parseObject(line, Alarm.class));
                }
                MysqlUtil.createAlarmDayTable(SparkApp.props, dayTname);
                SparkApp.alarmMapper.insertDayFromList(dayTableName, list);
            }
            fs.close();
        } else {
            StaticLog.error("输入文件目录不存在：" + filePath);
            // This exception is unchecked, so a caller that only catches IOException does not
            // catch a missing alarm file.
            throw new RuntimeException("输入文件目录不存在：" + filePath);
        }
    }

    /**
     * 检查month表文件是否存在
     *
     * @param monthTname 月表#{yyyyMM}
     * @throws IOException
     * @throws SQLException
     */
    public static void checkMonthFileExist(JavaSparkContext jsc, String monthTname) throws IOException, SQLException {
        fs = FileSystem.get(jsc.hadoopConfiguration());

        String dirPre = SparkApp.props.getStr("hdfs.month.fileDir");

        // Month files sit one directory level higher than day files: "202001" gives
        // <dir>/2020/202001.
        String filePath = dirPre + "/" + monthTname.substring(0, 4) + "/" + monthTname;
        if (fs.exists(new Path(filePath))) {
            String monthTableName = "month_" + monthTname;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(new Path(filePath))))) {
                ArrayList<Month> list = new ArrayList<>();
                String line;
                while ((line = br.readLine()) != null) {
                    Month month = JSONObject.parseObject(line, Month.class);
                    list.add(month);
                }
                // Unlike the day variant, the table creator here receives the prefixed name, for
                // example month_202001.
                MysqlUtil.createMonthTables(SparkApp.props, monthTableName);
                SparkApp.monthMapper.insertFromList(monthTableName, list);
            }

            if (fs != null) {
                fs.close();
            }
        } else {
            StaticLog.error("输入文件目录不存在,HDFS目录无备份：" + filePath);
            if (fs != null) {
                fs.close();
            }
            // Ends the JVM with status 1 instead of throwing, so no caller regains control after a
            // missing month file.
            System.exit(1);
        }
    }

    /**
     * 检查alarm_month表文件是否存在
     *
     * @param monthTname 月表yyyyMM
     * @throws IOException
     * @throws SQLException
     */
    public static void checkAlarmMonthFileExist(JavaSparkContext jsc, String monthTname) throws IOException, SQLException {
        FileSystem fs = FileSystem.get(jsc.hadoopConfiguration());
        String dirPre = SparkApp.props.getStr("hdfs.alarmMonth.fileDir");
        String filePath = dirPre + "/" + monthTname.substring(0, 4) + "/" + monthTname;
        if (fs.exists(new Path(filePath))) {
            // The alarm_month_ table is filled through the same insertDayFromList mapper method
            // used for alarm_day tables; only the table name differs.
            String dayTableName = "alarm_month_" + monthTname;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(new Path(filePath))))) {
                ArrayList<Alarm> list = new ArrayList<>();
                String line;
                while ((line = br.readLine()) != null) {
                    Alarm alarm = JSONObject.parseObject(line, Alarm.class);
                    list.add(alarm);
                }
                MysqlUtil.createAlarmMonthTable(SparkApp.props, monthTname);
                SparkApp.alarmMapper.insertDayFromList(dayTableName, list);
            }
            if (fs != null) {
                fs.close();
            }
        } else {
            StaticLog.error("输入文件目录不存在：" + filePath);
            throw new RuntimeException("输入表不存在,HDFS目录无备份.");
        }
    }
}
