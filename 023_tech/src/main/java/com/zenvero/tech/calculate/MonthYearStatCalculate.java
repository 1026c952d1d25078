/*
 * Rolls per-device records up with Spark: day tables into a month table, month tables into a year
 * table, and year tables into a single statistics table. Each public entry builds a list of source
 * table names and passes it, with a target name and partition count, to mergeMysqlFarmBean. That
 * routine reads every source table page by page on the executors and keys each row by did. It sums
 * the rows with mergeFarmBean, creates the target table if it is missing, and inserts each
 * partition's beans. Statistics output is also written to the jzny database.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenvero.tech.SparkApp;
import com.zenvero.tech.bean.FarmBean;
import com.zenvero.tech.mapper.jzny.JznyMapper;
import com.zenvero.tech.util.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

import scala.Tuple2;

/**
 * 月 年 总统计
 */
public class MonthYearStatCalculate {
    /**
     * Being static, this mapper is not captured by the Spark closures. Each JVM that loads this
     * class fetches it from SparkApp.applicationContext during class initialisation, so that
     * context must already be set there.
     */
    private static final JznyMapper jznyMapper = SparkApp.applicationContext.getBean(JznyMapper.class);

    /**
     * 月统计
     *
     * @param args args
     */
    public static void calculateMonth(SparkSession spark, String[] args) {
        // args[1] is the process date in yyyyMMdd form and args[2] is the Spark partition count;
        // args[0] is not read here.
        String processDate = args[1];
        int numPartitions = Integer.parseInt(args[2]);
        DateTime processDateTime = DateUtil.parse(processDate, DatePattern.PURE_DATE_FORMAT);

        DateTime begin = DateUtil.beginOfMonth(processDateTime);
        DateTime end = DateUtil.endOfMonth(processDateTime);
        DateTime today = DateUtil.beginOfDay(new Date());

        // 最后一天 大于 等于 今天
        if (end.isAfterOrEquals(today)) {
            // When the month reaches today or later, the range is cut to the start of yesterday so
            // unfinished days are skipped. Running on the 20th of the current month therefore
            // lists day tables 1 to 19. If the whole month lies after today, end falls before
            // begin and the list stays empty.
            end = DateUtil.offsetDay(today, -1);
        }
        // 月累加
        List<String> selectTableList = new ArrayList<>();
        // 月初, 月末, 日历
        // 月日历-
        for (; begin.isBeforeOrEquals(end); begin = DateUtil.offsetDay(begin, 1)) {
            // Day table names are MYSQL_DAY_PRE followed by the full yyyyMMdd date.
            selectTableList.add(Constants.MYSQL_DAY_PRE + begin.toString(DatePattern.PURE_DATE_FORMAT));
        }
        // MYSQL_MONTH_PRE + yyyyMM
        String createTableName = Constants.MYSQL_MONTH_PRE + processDate.substring(0, 6);
        // The first six characters of processDate give the yyyyMM suffix of the month table.
        mergeMysqlFarmBean(spark, numPartitions, selectTableList, createTableName);
    }

    /**
     * 年统计 1月~12月
     *
     * @param args args
     */
    public static void calculateYear(SparkSession spark, String[] args) {
        String processDate = args[1];
        int numPartitions = Integer.parseInt(args[2]);
        DateTime processDateTime = DateUtil.parse(processDate, DatePattern.PURE_DATE_FORMAT);

        DateTime begin = DateUtil.beginOfYear(processDateTime);
        DateTime end = DateUtil.endOfYear(processDateTime);
        DateTime today = DateUtil.beginOfDay(new Date());

        // 最后一天 大于 等于 今天
        if (end.isAfterOrEquals(today)) {
            // This is the same cut-off as the monthly job. Because the loop below steps from the
            // start of January by whole months, the current month is included unless today is its
            // first day, when yesterday falls in the previous month.
            end = DateUtil.offsetDay(today, -1);
        }
        // MYSQL_MONTH_PRE +yyyyMM
        List<String> selectTableList = new ArrayList<>();
        // 年初, 年末, 月历
        // 1~12月
        // 年月历
        for (; begin.isBeforeOrEquals(end); begin = DateUtil.offsetMonth(begin, 1)) {
            selectTableList.add(Constants.MYSQL_MONTH_PRE + begin.toString("yyyyMM"));
        }
        // The first four characters of processDate give the year suffix.
        String createTableName = Constants.MYSQL_YEAR_PRE + processDate.substring(0, 4);
        mergeMysqlFarmBean(spark, numPartitions, selectTableList, createTableName);
    }

    /**
     * 总统计
     *
     * @param args args
     */
    public static void calculateStat(SparkSession spark, String[] args) {
        // Only the partition count is read. The sources are whatever year tables the service finds
        // by its regex, so an empty database yields an empty statistics run.
        int numPartitions = Integer.parseInt(args[2]);
        // MYSQL_YEAR_PRE + yyyy
        List<String> selectTableList = SparkApp.bigDataService.selectAllYearTable();
        // MYSQL_STATISTICS
        mergeMysqlFarmBean(spark, numPartitions, selectTableList, Constants.MYSQL_STATISTICS);
    }

    /**
     * @param spark            spark
     * @param numPartitions    numPartitions
     * @param selectTableList  selectTableList
     * @param createTableName  createTableName
     */
    private static void mergeMysqlFarmBean(SparkSession spark,
                                           int numPartitions,
                                           List<String> selectTableList,
                                           String createTableName) {
        // This wraps the session's existing SparkContext rather than starting a new one.
        JavaSparkContext jsc = new JavaSparkContext(spark.sparkContext());

        // 0.并行化相应所有表 => 查询表内数据, 转化为 FarmBean [一个表内可能存在多个 did]
        // 1.Tuple2<did, FarmBean> => 数据归并, 基于 did
        @SuppressWarnings("ConstantConditions")
        JavaPairRDD<String, FarmBean> reduceRDD = jsc.parallelize(selectTableList, numPartitions)
                .flatMapToPair((String tableName) -> {
                    List<Tuple2<String, FarmBean>> result = null;
                    // The page starts at 0 because the loop increments before each query, so the
                    // first request is for page 1. Rows are fetched 10000 per page, and the loop
                    // continues while the returned page reports another page.
                    Page<FarmBean> page = new Page<FarmBean>().setCurrent(0).setSize(10000);
                    do {
                        page.setCurrent(page.getCurrent() + 1);
                        page = SparkApp.bigDataService.selectAllFarmBean(tableName, page);
                        if (null == result) {
                            // The list is sized once, from the first page's total row count, to
                            // hold the whole table.
                            result = new ArrayList<>((int) page.getTotal());
                        }
                        result.addAll(page.getRecords().stream()
                                .map(farmBean -> new Tuple2<>(farmBean.getDid(), farmBean))
                                .collect(Collectors.toList()));
                    } while (page.hasNext());
                    // One tuple is emitted per row, and a did may occur in several tables or
                    // several times in one table. reduceByKey folds all of them into one bean per
                    // did.
                    return result.iterator();
                })
                .reduceByKey(MonthYearStatCalculate::mergeFarmBean, numPartitions);

        // 2. 存入 createTableName
        SparkApp.bigDataService.createFarmTable(createTableName);
        // 2-1. 存入 Statistics
        reduceRDD.foreachPartition((Iterator<Tuple2<String, FarmBean>> part) -> {
            List<FarmBean> farmBeans = new ArrayList<>();
            part.forEachRemaining((Consumer<Tuple2<String, FarmBean>>) tp -> farmBeans.add(tp._2));
            // The service ignores empty partitions, and for the statistics name it uses a separate
            // insert statement.
            SparkApp.bigDataService.insertFarmBean(createTableName, farmBeans);
            // 额外保存 MYSQL_STATISTICS farmBeans 到 jzny 数据库
            if (Constants.MYSQL_STATISTICS.equals(createTableName) && !farmBeans.isEmpty()) {
                // Only the statistics run copies rows to jzny, and only for partitions that have
                // rows.
                jznyMapper.insertFarmBean(farmBeans);
            }
            farmBeans.clear();
        });
    }

    /**
     * 累加指定字段
     *
     * @param f1 f1
     * @param f2 f2
     * @return 结果集
     */
    private static FarmBean mergeFarmBean(FarmBean f1, FarmBean f2) {

        //作业面积
        f1.setJobArea(NumberUtil.add(f1.getJobArea(), f2.getJobArea()));
        //累积工作时间
        f1.setJobTime(NumberUtil.add(f1.getJobTime(), f2.getJobTime()).longValue());
        //作业里程
        f1.setMileage(NumberUtil.add(f1.getMileage(), f2.getMileage()));
        //施肥深度
        f1.setTotalDepth(NumberUtil.add(f1.getTotalDepth(), f2.getTotalDepth()));
        //通过率
        f1.setTotalPercentOfPass(NumberUtil.add(f1.getTotalPercentOfPass(), f2.getTotalPercentOfPass()));
        //定位总数
        f1.setTotalPositionsSum(NumberUtil.add(f1.getTotalPositionsSum(), f2.getTotalPositionsSum()).longValue());
        //烘干总数
        f1.setTotalDryingWeight(NumberUtil.add(f1.getTotalDryingWeight(), f2.getTotalDryingWeight()));
        //打捆数量
        f1.setTotalBundles(NumberUtil.add(f1.getTotalBundles(), f2.getTotalBundles()).longValue());
        //施肥量
        f1.setTotalDose(NumberUtil.add(f1.getTotalDose(), f2.getTotalDose()));
        //施肥面积
        f1.setTotalFertilization(NumberUtil.add(f1.getTotalFertilization(), f2.getTotalFertilization()));
        //产量
        f1.setTotalPlotYield(NumberUtil.add(f1.getTotalPlotYield(), f2.getTotalPlotYield()));
        //作业里程
        f1.setTotalJobMileage(NumberUtil.add(f1.getTotalJobMileage(), f2.getTotalJobMileage()));
        //燃油消耗量
        f1.setTotalFuelConsumption(NumberUtil.add(f1.getTotalFuelConsumption(), f2.getTotalFuelConsumption()));
        // 总数据
        f1.setTotalData(NumberUtil.add(f1.getTotalData(), f2.getTotalData()).intValue());
        // order 1
        f1.setTotalNormal(NumberUtil.add(f1.getTotalNormal(), f2.getTotalNormal()).intValue());
        // order 2
        f1.setTotalA(NumberUtil.add(f1.getTotalA(), f2.getTotalA()).intValue());
        // order 3
        f1.setTotalB(NumberUtil.add(f1.getTotalB(), f2.getTotalB()).intValue());
        // order 4
        f1.setTotalC(NumberUtil.add(f1.getTotalC(), f2.getTotalC()).intValue());
        // order 5
        f1.setTotalD(NumberUtil.add(f1.getTotalD(), f2.getTotalD()).intValue());
        // order 6
        f1.setTotalE(NumberUtil.add(f1.getTotalE(), f2.getTotalE()).intValue());
        // order 7
        f1.setTotalF(NumberUtil.add(f1.getTotalF(), f2.getTotalF()).intValue());
        // order 8
        f1.setTotalG(NumberUtil.add(f1.getTotalG(), f2.getTotalG()).intValue());
        // 比较, 替换 [上次 GPS时间, 最终运行状态]
        String lastGpsTime1 = StrUtil.blankToDefault(f1.getLastGpsTime(), "20190101000000");
        String lastGpsTime2 = StrUtil.blankToDefault(f2.getLastGpsTime(), "20190101000000");
        // Timestamps are compared as strings, which matches chronological order for equal-width
        // values. A blank time is replaced by a fixed default, so any real later time wins over
        // it. The winning side's raw value is kept.
        if (lastGpsTime1.compareTo(lastGpsTime2) < 0) {
            // 从小~大=> 取最大值
            f1.setLastGpsTime(f2.getLastGpsTime());
        }
        String runStat1 = StrUtil.blankToDefault(f1.getRunState(), "0");
        String runStat2 = StrUtil.blankToDefault(f2.getRunState(), "0");
        // Run state is compared as a string, so for example "2" replaces "1".
        if (runStat1.compareTo(runStat2) < 0) {
            // 从小~大=> 取最大值
            f1.setRunState(f2.getRunState());
        }
        // f1 is modified in place and returned, keeping its own did and other unsummed fields. The
        // numeric fields hold the sums, narrowed to long or int where the setter requires. Summing
        // and taking the larger value do not depend on merge order, which reduceByKey relies on.
        return f1;
    }
}
