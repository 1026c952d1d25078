/*
 * Entry point for a Spark batch job that runs day, week, month, year and summary calculations
 * chosen by a tag. Loading the class builds shared static resources: properties, a Redis cluster
 * client, a Spring context, and the MyBatis mappers and mail sender taken from that context, all
 * public so calculation classes can reach them. main checks the argument count and starts one
 * JavaSparkContext. It then dispatches on args[0], hands the same context and the full args array
 * to each calculation, and stops the context when they return.
 */
package com.zenvero.tech.spark;

import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.calculate.DayCalculateV2;
import com.zenvero.tech.calculate.MonthCalculate;
import com.zenvero.tech.calculate.StatCalculate;
import com.zenvero.tech.calculate.WeekCalculate;
import com.zenvero.tech.calculate.YearCalculate;
import com.zenvero.tech.mapper.AlarmMapper;
import com.zenvero.tech.mapper.DayMapper;
import com.zenvero.tech.mapper.ErrormileagestatusMapper;
import com.zenvero.tech.mapper.MonthMapper;
import com.zenvero.tech.mapper.OfflineStatisticsMapper;
import com.zenvero.tech.mapper.StatisticsMapper;
import com.zenvero.tech.mapper.WeekMapper;
import com.zenvero.tech.mapper.YearMapper;
import com.zenvero.tech.sparkUtil.Constants;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mail.javamail.JavaMailSender;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * 主函数：
 * 传入参数分别为：
 * 1、tag 任务类型
 * 2、dayTime 业务日期
 * 3、numPartitions RDD的分区数
 * 4、total
 */
public class SparkApp {


    /**
     * Static fields initialize top to bottom when the class loads, before main runs. cluster reads
     * spring.redis.cluster.nodes from props, so props must stay above it. Each getBean line needs
     * applicationContext above it, or it would see null and throw NullPointerException. Even a run
     * that ends with a usage error pays for this setup.
     */
    public static Props props = new Props("application.properties");
    public static StringRedisTemplateExt cluster = new RedisSDK().cluster(props.getStr("spring.redis.cluster.nodes"));
    /**
     * The classpath*: prefix loads every spring-*.xml found on the classpath, including inside
     * jars. Those files must define exactly one bean of each type requested below, because
     * getBean(Class) throws when it finds none or several.
     */
    public static ClassPathXmlApplicationContext  applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");

    public static DayMapper dayMapper = applicationContext.getBean(DayMapper.class);

    public static ErrormileagestatusMapper errormileagestatusMapper = applicationContext.getBean(ErrormileagestatusMapper.class);

    public static AlarmMapper alarmMapper = applicationContext.getBean(AlarmMapper.class);

    public static WeekMapper weekMapper = applicationContext.getBean(WeekMapper.class);

    public static MonthMapper monthMapper = applicationContext.getBean(MonthMapper.class);

    public static YearMapper yearMapper = applicationContext.getBean(YearMapper.class);

    public static StatisticsMapper statisticsMapper = applicationContext.getBean(StatisticsMapper.class);

    public static OfflineStatisticsMapper offlineStatisticsMapper = applicationContext.getBean(OfflineStatisticsMapper.class);

    public static JavaMailSender mailSender = applicationContext.getBean(JavaMailSender.class);


    /**
     * Declared SQLException and IOException from the calculations propagate out of main, skipping
     * jsc.stop and the final message.
     */
    public static void main(String[] args) throws SQLException, IOException {
        SparkConf conf = new SparkConf();

        // With no arguments the job runs locally on one thread with test values. With exactly four
        // arguments nothing is set on conf, so the master and app name must come from spark.*
        // system properties, which new SparkConf() loads and spark-submit sets.
        if (args.length == 0) {
            // 使用测试数据
            args = argsForTest();
            conf.setMaster("local[1]").setAppName("SparkAppJava");
        } else if (args.length != 4) {
            // Any count other than zero or four ends the process with status 1 before Spark
            // starts.
            System.out.println("Usage StreamComputing <tag> <dayTime> <numPartitions> <total>");
            System.exit(1);
        }
        String tag = args[0];
        // The context is created before the tag is checked, so an unknown tag still starts Spark
        // before exiting.
        JavaSparkContext jsc = new JavaSparkContext(conf);

        // Tags are matched with case-sensitive equals, so "day" is rejected while "Day" is
        // accepted. All runs the same calls as the Day, Week, Month, Year and Stat branches, one
        // after another in that order.
        if (tag.equals(Constants.ALL)) {
            //计算日数据
            DayCalculateV2.dayCalculate(jsc, args);
            //计算周数据
            WeekCalculate.weekCalculate(jsc, args);
            //计算周报警数据
            WeekCalculate.alarmWeekCalculate(jsc, args);
            //计算周车报警数据
            WeekCalculate.carAlarmWeekCalculate(jsc, args);
            //计算月数据
            MonthCalculate.monthCalculate(jsc, args);
            //计算月报警数据
            MonthCalculate.alarmMonthCalculate(jsc, args);
            //计算月车报警数据
            MonthCalculate.carAlarmMonthCalculate(jsc, args);
            //计算年数据
            YearCalculate.yearCalculate(jsc, args);
            //计算年报警数据
            YearCalculate.alarmYearCalculate(jsc, args);
            //计算年车报警数据
            YearCalculate.carAlarmYearCalculate(jsc, args);
            //计算统计数据
            StatCalculate.statCalculate(jsc, args);
            //计算报警统计数据
            StatCalculate.alarmStatCalculate(jsc, args);
            //计算车报警统计数据
            StatCalculate.carAlarmStatCalculate(jsc, args);
        } else if (tag.equals(Constants.DAY)) {
            DayCalculateV2.dayCalculate(jsc, args);
        } else if (tag.equals(Constants.WEEK)) {
            WeekCalculate.weekCalculate(jsc, args);
            WeekCalculate.alarmWeekCalculate(jsc, args);
            WeekCalculate.carAlarmWeekCalculate(jsc, args);
        } else if (tag.equals(Constants.MONTH)) {
            MonthCalculate.monthCalculate(jsc, args);
            MonthCalculate.alarmMonthCalculate(jsc, args);
            MonthCalculate.carAlarmMonthCalculate(jsc, args);
        } else if (tag.equals(Constants.YEAR)) {
            YearCalculate.yearCalculate(jsc, args);
            YearCalculate.alarmYearCalculate(jsc, args);
            YearCalculate.carAlarmYearCalculate(jsc, args);
        } else if (tag.equals(Constants.STAT)) {
            StatCalculate.statCalculate(jsc, args);
            StatCalculate.alarmStatCalculate(jsc, args);
            StatCalculate.carAlarmStatCalculate(jsc, args);
        } else {
            // Unknown tags log the accepted values and exit with status 1 without reaching
            // jsc.stop.
            StaticLog.error("输入任务类型异常：<" + Constants.ALL + "> <" + Constants.DAY + "> <" + Constants.WEEK + "> <" + Constants.MONTH + "> <" + Constants.YEAR + "> <" + Constants.STAT + ">,");
            System.exit(1);
        }
        // Reached only after every selected calculation has returned normally.
        jsc.stop();
        System.out.println("完成");
    }

    /**
     * 测试使用的参数
     */
    private static String[] argsForTest() {
        // "Day" equals Constants.DAY, so a test run takes only the day branch. dayTime is written
        // in the yyyyMMdd shape of Constants.DAY_FORMAT, and the job uses 48 partitions.
        String tag = "Day";
        String dayTime = "20200419";
        String numPartitions = "48";
        String total = "0";
        return new String[]{tag, dayTime, numPartitions, total};
    }

}
