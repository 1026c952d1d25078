/*
 * Spark driver entry point and shared configuration holder: the static block loads properties, a
 * Spring context, the mapper beans, a Redis cluster client and the mail sender once per JVM, and
 * exposes them as public static fields that other classes read or inherit by extending this class.
 * main checks the arguments, builds a JavaSparkContext, dispatches on the tag to one or all
 * Calculate jobs with the same arguments, then stops the context.
 */
package com.zenvero.tech.spark;

import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.calculate.Calculate;
import com.zenvero.tech.jznyMapper.JznyMapper;
import com.zenvero.tech.mapper.FarmBeanMapper;
import com.zenvero.tech.mapper.FarmErrorMapper;
import com.zenvero.tech.mapper.FarmStatMapper;
import com.zenvero.tech.njMapper.FarmWorkNjMapper;

import java.sql.SQLException;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mail.javamail.JavaMailSender;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

import static com.zenvero.tech.util.Constants.ALL;
import static com.zenvero.tech.util.Constants.DAY;
import static com.zenvero.tech.util.Constants.MONTH;
import static com.zenvero.tech.util.Constants.STAT;
import static com.zenvero.tech.util.Constants.WEEK;
import static com.zenvero.tech.util.Constants.YEAR;

/**
 * 配置类
 */
public class SparkApp {
    /**
     * Loaded from application.properties on the classpath; read elsewhere for the Redis nodes,
     * HDFS directory prefixes, mail settings and zookeeper settings.
     */
    public static Props props;
    public static ClassPathXmlApplicationContext applicationContext;
    public static FarmErrorMapper farmErrorMapper;
    public static FarmBeanMapper farmBeanMapper;
    public static FarmWorkNjMapper farmWorkNjMapper;
    public static FarmStatMapper farmStatMapper;
    public static JznyMapper jznyMapper;
    public static StringRedisTemplateExt cluster;
    public static JavaMailSender mailSender;

    //静态代码块初始化,且只初始化一次
    static {
        props = new Props("application.properties");
        // The classpath*: prefix loads every matching spring-*.xml on the classpath, including
        // those inside jars; each getBean below throws if no bean or more than one bean of that
        // type is defined there.
        applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
        farmErrorMapper = applicationContext.getBean(FarmErrorMapper.class);
        farmBeanMapper = applicationContext.getBean(FarmBeanMapper.class);
        farmWorkNjMapper = applicationContext.getBean(FarmWorkNjMapper.class);
        farmStatMapper = applicationContext.getBean(FarmStatMapper.class);
        jznyMapper = applicationContext.getBean(JznyMapper.class);
        // The Redis cluster client is built from the spring.redis.cluster.nodes property rather
        // than from the Spring context.
        cluster = new RedisSDK().cluster(props.getStr("spring.redis.cluster.nodes"));
        mailSender = applicationContext.getBean(JavaMailSender.class);

    }

    public static void main(String[] args) throws SQLException {


        SparkConf sparkConf = new SparkConf();

        // With no arguments the job runs locally on all cores with testArgs values; with arguments
        // no master is set here, so it must come from the submit configuration.
        if (args.length == 0) {

            sparkConf.setAppName("SparkApp")
                    .setMaster("local[*]");
            args = testArgs();

        } else if (args.length != 4) {
            StaticLog.error("请输入正确参数：<tag> <today> <numPartition> <total>");
            System.exit(1);
        }

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);


        String tag = args[0];
        // Tags are matched with case-sensitive equals; the all-jobs tag runs day, week, month,
        // year and stat in that order on the same args and context.
        if (ALL.equals(tag)) {


            Calculate.dayCalculateV2(args, jsc);
            Calculate.weekCalculate(args, jsc);
            Calculate.monthCalculate(args, jsc);
            Calculate.yearCalculate(args, jsc);
            Calculate.statCalculate(args, jsc);


        } else if (DAY.equals(tag)) {

            Calculate.dayCalculateV2(args, jsc);

        } else if (WEEK.equals(tag)) {

            Calculate.weekCalculate(args, jsc);

        } else if (MONTH.equals(tag)) {

            Calculate.monthCalculate(args, jsc);

        } else if (YEAR.equals(tag)) {


            Calculate.yearCalculate(args, jsc);

        } else if (STAT.equals(tag)) {

            Calculate.statCalculate(args, jsc);
        } else {
            // An unknown tag exits with status 1 without reaching jsc.stop.
            StaticLog.error("tag标记输入异常：<All> <Day> <Week> <Month> <Year> <Stat>");
            System.exit(1);
        }

        // Reached only when the selected calculations return normally; a thrown exception skips
        // this stop.
        jsc.stop();
    }

    /**
     * 测试用参数
     *
     * @return
     */
    private static String[] testArgs() {
        // Sample arguments in the order the usage message gives: tag, day, partition count, total.
        String tag = "All";
        String today = "20210228";
        String numPartition = "16";
        String total = "0";


        return new String[]{tag, today, numPartition, total};
    }
}
