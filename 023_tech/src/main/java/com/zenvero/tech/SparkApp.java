/*
 * Entry point of a batch Spark job: it reads a tag, a processing date and a partition count from
 * the command line, builds a SparkSession, runs the day, month, year or stat calculations the tag
 * selects, then stops the session. The static fields load application.properties and a Spring
 * context from the spring-mysql-*.xml files when the class is first used, so a missing file or a
 * failing bean stops startup before main runs; bigDataService is the shared handle taken from that
 * context.
 */
package com.zenvero.tech;

import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.calculate.DayCalculate;
import com.zenvero.tech.calculate.MonthYearStatCalculate;
import com.zenvero.tech.service.bigdata.BigDataService;

import org.apache.spark.sql.SparkSession;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SparkApp {

    public static Props props = new Props("application.properties");
    public static final ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-mysql-*.xml");
    public static final BigDataService bigDataService = (BigDataService) applicationContext.getBean(BigDataService.class);

    public static void main(String[] args) {
        SparkSession.Builder builder = SparkSession.builder();
        // With no arguments the job runs in local mode on all cores with the built-in test
        // arguments; with exactly three, the master is left to the launch settings.
        if (args.length == 0) {
            builder.appName("localSparkApp").master("local[*]");
            args = testArgs();
        } else if (args.length != 3) {
            StaticLog.error("place input args：<tag> <processDate> <numPartition>");
            System.exit(1);
        }
        // args[2] must parse as an int: for example, 16 sets the default parallelism to 16, while
        // a non-numeric value throws NumberFormatException before any session exists.
        builder.config("spark.default.parallelism", Integer.parseInt(args[2]));
        builder.config("spark.sql.catalogImplementation","in-memory");
        SparkSession spark = builder.getOrCreate();
        switch (args[0]) {
            // All runs the daily step first, then the month, year and stat steps in that order.
            case "All":
                DayCalculate.calculate(spark, args);
                MonthYearStatCalculate.calculateMonth(spark, args);
                MonthYearStatCalculate.calculateYear(spark, args);
                MonthYearStatCalculate.calculateStat(spark, args);
                break;
            case "Day":
                DayCalculate.calculate(spark, args);
                break;
            case "Month":
                MonthYearStatCalculate.calculateMonth(spark, args);
                break;
            case "Year":
                MonthYearStatCalculate.calculateYear(spark, args);
                break;
            case "Stat":
                MonthYearStatCalculate.calculateStat(spark, args);
                break;
            // An unknown tag only logs an error; no calculation runs, but the session is still
            // stopped below.
            default:
                StaticLog.error("tag标记输入异常：<All> <Day> <Week> <Month> <Year> <Stat>");
                break;
        }
        spark.stop();
    }


    /**
     * The array order matches the tag, processDate, numPartition layout that main reads from args.
     */
    private static String[] testArgs() {
        String tag = "Stat";
        String today = "20201116";
        String numPartition = "16";
        return new String[]{tag, today, numPartition};
    }

}
