/*
 * Loads one day of protocol text lines with Spark and keeps the lines that checkProtocolString
 * accepts. It groups them by the did in the third '$'-separated field and writes each partition's
 * groups through a TdUtil bound to the Spring DataSource. The static fields build the properties,
 * Spring context, DataSource, ProtocolSdk and TaosRsUtil when the class loads. Static fields are
 * not serialized with the lambdas, so each JVM that runs them initializes its own copies. Within a
 * partition, every did first gets a table definition and then one row per parsed line, and a
 * single exec at the end writes them.
 */
package com.zenvero.tech.spark;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.comparator.CompareUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.domain.ProtocolRow;
import com.zenvero.tech.domain.TdColumn;
import com.zenvero.tech.domain.TdRows;
import com.zenvero.tech.domain.TdTable;
import com.zenvero.tech.domain.TdUtil;
import com.zenvero.tech.util.TaosRsUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.SparkSession;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {
    static Log log = LogFactory.get();

    /**
     * Read from the classpath when the class loads, so a missing file fails class initialization
     * before main runs.
     */
    public static Props props = new Props("application.properties");
    /**
     * Loads every matching spring-*.xml on the classpath; the DataSource and TaosRsUtil beans
     * below are taken from this context.
     */
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    static DataSource dataSource = applicationContext.getBean(DataSource.class);
    /**
     * Built from the config.url property; used inside the partition lambda to turn each line into
     * a key/value map.
     */
    private final static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"));
    /**
     * Getting this bean runs the TaosRsUtil constructor, which opens one connection to read client
     * settings.
     */
    public static TaosRsUtil taosUtil = applicationContext.getBean(TaosRsUtil.class);

    // nrmv发数程序
    public static void main(String[] args) throws InterruptedException {
        // With no arguments the job runs locally on test values; otherwise exactly three arguments
        // are required and any other count exits with status 1.
        SparkSession.Builder sparkBuilder = SparkSession.builder();
        // 这里是调试代码，发布运行的是有输入参数的
        if (args.length == 0) {
            // local[*] runs the job in this JVM with one worker thread per available core.
            sparkBuilder.appName("localSparkApp").master("local[*]");
            args = testArgs();
        } else if (args.length != 3) {
            StaticLog.error("place input args：<tag> <processDate> <numPartition>");
            System.exit(1);
        }
        // The third argument sets the default parallelism; an argument that is not an integer
        // throws NumberFormatException here.
        sparkBuilder.config("spark.default.parallelism", Integer.parseInt(args[2]));
        // The in-memory catalog keeps Spark SQL from needing a Hive metastore.
        sparkBuilder.config("spark.sql.catalogImplementation", "in-memory");
        SparkSession spark = sparkBuilder.getOrCreate();

        // The first argument is the day string that getCanDir splits into a year/month/day path,
        // and the second is the number of reduce partitions.
        String dayTime = args[0];
        int partition = Integer.parseInt(args[1]);
        int batch = Integer.parseInt(args[2]);
        // 读文件
        spark.read().textFile(getCanDir(dayTime))
            //过滤不符合协议的字符串
            // TODO 有必要检测一次提前脏数据吗？还是直接插入到库里，然后通过其他的公共接口处理脏数据？
            .toJavaRDD().filter((Function<String, Boolean> & Serializable) s -> checkProtocolString(s))
            //key=did,value={[],[]...}，按did转换为key-value对，分桶
            .mapToPair((PairFunction<String, String, String[]> & Serializable) s -> {
                // The '$' is escaped because split takes a regex; the filter has already ensured
                // exactly five fields, so index 2 exists.
                String[] split = s.split("\\$");
                String did = split[2];
                // Each value starts as a one-element array so reduceByKey can concatenate arrays
                // of any length.
                return new Tuple2<>(did, new String[]{s});
            })
            // 指定REDUCE分区数量，按did合并协议字符串数组
            .reduceByKey((Function2<String[], String[], String[]> & Serializable) (v1, v2) -> {
                // Concatenates v1 then v2 into a new array; the order of lines for one did depends
                // on how Spark combines partial results and is not sorted.
                return (String[]) ArrayUtil.addAll(v1, v2);
            }, partition)
            // 每个partition批量写入
            .foreachPartition((VoidFunction<Iterator<Tuple2<String, String[]>>> & Serializable) records -> {
                // One writer per partition, created on the executor and capped at 10,000 queued
                // statements and 16 * 1024 = 16384 characters per statement; the DataSource is
                // that JVM's static copy.
                TdUtil tdUtil = TdUtil.build().setDataSource(dataSource).setSqlQueueSize(10_000).setSqlMaxLen(16 * 1024);
                records.forEachRemaining(((Consumer<Tuple2<String, String[]>>) record -> {
                    String did = record._1;
                    String[] info = record._2;
                    // 定义表结构
                    tdUtil.defineTable(new TdTable("nrmv", "can", did) {
                        {
                            defineTag("did", did);
                            defineColumnName("3014");
                            defineColumnName("TIME");
                            defineColumnName("2601");
                            defineColumnName("2602");
                            defineColumnName("3013");
                            defineColumnName("2603");
                            defineColumnName("2204");
                            defineColumnName("2957");
                            defineColumnName("2958");
                            defineColumnName("3012");
                        }
                    });
                    // 准备数据
                    for (String s : info) {
                        // Each line is parsed independently into a sorted map of key to string
                        // value.
                        TreeMap<String, String> values = protocolSdk.parseProtocolString(s);
                        tdUtil.insertRow(new HashMap<String, Object>() {
                            {
                                try {
                                    // Both timestamps are parsed as yyyyMMddHHmmss and stored as
                                    // epoch milliseconds; if either parse throws, the error is
                                    // logged and the row is still inserted with only the entries
                                    // put before the failure.
                                    put("3014", DateUtil.parse(values.get("3014"), "yyyyMMddHHmmss").getTime());
                                    put("TIME", DateUtil.parse(values.get("TIME"), "yyyyMMddHHmmss").getTime());
                                    // The remaining values are passed through as strings; a key
                                    // absent from the parsed map is stored as null.
                                    put("2601", values.get("2601"));
                                    put("2602", values.get("2602"));
                                    put("2603", values.get("2603"));
                                    put("2204", values.get("2204"));
                                    put("2957", values.get("2957"));
                                    put("2958", values.get("2958"));
                                    put("3012", values.get("3012"));
                                    put("3013", values.get("3013"));
                                } catch (Exception e) {
                                    log.error(e);
                                }
                            }
                        });
                    }
                }));
                // Runs after every did in the partition is queued, so the whole partition is
                // written in one flush.
                tdUtil.exec();
            });
    }

    // 本地测试参数
    private static String[] testArgs() {
        // main reads positions 0 to 2 of this array: the day, partitions and parallelism.
        String dayTime = "20210301";
        // Used as the number of reduceByKey partitions.
        String partition = "8";
        // Used as spark.default.parallelism.
        String parallelism = "8";
        return new String[]{dayTime, partition, parallelism};
    }

    private static String getCanDir(String dayTime) {
        // Characters 0-3, 4-5 and 6 onward become three directory levels, so an eight-digit
        // yyyyMMdd day maps to /spark/nrmv_can/yyyy/MM/dd; fewer than six characters throws
        // StringIndexOutOfBoundsException.
        return "/spark/nrmv_can/" + dayTime.substring(0, 4) + "/" + dayTime.substring(4, 6) + "/" + dayTime.substring(6);
    }

    /**
     * Builds a TdRows for one did with rows ordered by 3014; the integer third argument of each
     * TdColumn is the type code that TaosRsParallelUtil.setTypeAndValue switches on (9 long, 2
     * byte, 7 double, 4 int, 8 string).
     */
    private static void saveCan(String did, List<ProtocolRow> info, int batchSize) {
        // 排序
        info = ListUtil.sort(info, (o1, o2) -> {
            // Compares the raw 3014 strings; for equal-length yyyyMMddHHmmss values this lexical
            // order is also time order.
            return CompareUtil.compare(o1.getP3014(), o2.getP3014());
        });

        TdRows tdRows = new TdRows();
        tdRows.setDbName("nrmv");
        tdRows.setSuperTableName("can");
        tdRows.setTableName(did);
        // The did tag uses code 8 and is bound as a string.
        tdRows.setTags(Arrays.asList(new TdColumn("did", did, 8)));
        for (ProtocolRow protocolRow : info) {
            tdRows.addRow(Arrays.asList(
                    new TdColumn("3014", DateUtil.parse(protocolRow.getP3014(), "yyyyMMddHHmmss").getTime(), 9),
                    new TdColumn("TIME", DateUtil.parse(protocolRow.getTime(), "yyyyMMddHHmmss").getTime(), 9),
                    new TdColumn("2601", protocolRow.getData().get("2601"), 2),
                    new TdColumn("2602", protocolRow.getData().get("2602"), 7),
                    new TdColumn("2603", protocolRow.getData().get("2603"), 7),
                    new TdColumn("2204", protocolRow.getData().get("2204"), 7),
                    new TdColumn("2957", protocolRow.getData().get("2957"), 2),
                    new TdColumn("2958", protocolRow.getData().get("2958"), 2),
                    new TdColumn("3012", protocolRow.getData().get("3012"), 4),
                    new TdColumn("3013", protocolRow.getData().get("3013"), 7)
            ));
        }
    }

    /**
     * Accepts a line only if it is non-blank, at most 4000 characters, splits into exactly five
     * '$' fields, has a did of letters and digits, and carries numeric 3014 and TIME values within
     * five years ago to one hour ahead.
     */
    private static Boolean checkProtocolString(String protocolString) {
        // 如果数据时间比系统时间快大于1小时，则认为是一次采集数据异常
        String nowDateTime = DateTime.now().offset(DateField.HOUR, 1).toString("yyyyMMddHHmmss");
        // 如果数据时间比系统时间慢超过5年，则认为是采集数据异常
        String fiveYearsAgo = DateTime.now().offset(DateField.YEAR, -5).toString(DatePattern.PURE_DATETIME_FORMAT);
        // Blank or whitespace-only input is rejected before any splitting.
        if (StrUtil.isBlank(protocolString)) {
            return false;
        }
        // 长度1次判断
        if (protocolString.length() > 4000) {
            log.error("protocolStr is too long:{}", protocolString);
            return false;
        }
        // 拆分格式检验
        String[] params = protocolString.split("\\$");
        // String.split drops trailing empty strings, so a line ending in '$' yields fewer than
        // five parts and is rejected.
        if (params.length != 5) {
            return false;
        }
        // did字段为纯数字或纯字母或组合，最多只有一个空格
        String did = params[2];
        // The pattern must match the whole did, so at least two characters are needed and at most
        // one space may sit between them, as in "AB 12"; "A" or "A  B" fail.
        if (!ReUtil.isMatch("[a-zA-Z0-9]+[ ]?[a-zA-Z0-9]+", did)) {
            return false;
        }
        String time = null;
        String p3014 = null;
        // Scans the comma-separated key:value pairs of the fifth field; a pair that does not split
        // into exactly two parts on ':' is skipped.
        for (String s : params[4].split(",")) {
            String[] keyValue = s.split(":");
            if (keyValue.length == 2) {
                String k = keyValue[0];
                String v = keyValue[1];
                if (k.equals("TIME")) {
                    time = v;
                } else if (k.equals("3014")) {
                    p3014 = v;
                }
                if (time != null && p3014 != null) {
                    // Stops once both keys have been seen, so pairs after that point are not
                    // examined.
                    break;
                }
            }
        }
        // 3014日期格式检测
        if (NumberUtil.isNumber(p3014)) {
            // 3014日期时间范围检测
            if (CompareUtil.compare(p3014, fiveYearsAgo) < 0) {
                // 早于5年，数据不正常
                return false;
            } else if (CompareUtil.compare(p3014, nowDateTime) > 0) {
                // 晚于1小时，数据不正常
                return false;
            }

            // TIME格式检测
            if (NumberUtil.isNumber(time)) {
                // TIME日期时间范围检测
                if (CompareUtil.compare(time, fiveYearsAgo) < 0) {
                    // 早于5年，数据不正常
                    return false;
                } else if (CompareUtil.compare(time, nowDateTime) > 0) {
                    // 晚于1小时，数据不正常
                    return false;
                }
                // Reached only when both 3014 and TIME are numeric and inside the range; the
                // bounds are 14-digit strings, so string order matches time order only for values
                // of that same width.
                return true;
            }
        }
        // A 3014 or TIME that isNumber rejects, including a key that never appeared, ends here.
        return false;
    }
}
