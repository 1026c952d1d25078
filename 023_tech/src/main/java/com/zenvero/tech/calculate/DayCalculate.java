/*
 * Builds one day's per-device farm statistics by combining raw CAN text records with per-device
 * sums from the MySQL farm_work table. calculate first checks that the day's CAN directory exists,
 * then aggregates farm_work rows with Spark SQL. processCanData parses and summarizes the CAN
 * lines into a persisted RDD. saveErrorData and then saveDayFarmBeanData both read that RDD and
 * write to MySQL and HDFS, after which it is unpersisted and a Redis key is saved. The static
 * parser and JSON mapper are shared by every closure that runs on executors.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.SparkApp;
import com.zenvero.tech.bean.FarmBean;
import com.zenvero.tech.bean.FarmWorkProcessBean;
import com.zenvero.tech.util.CanComparator;
import com.zenvero.tech.util.Constants;
import com.zenvero.tech.util.RedisUtil;
import com.zenvero.tech.util.SparkOutputFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.Optional;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.storage.StorageLevel;
import org.springframework.beans.BeanUtils;

import scala.Tuple2;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class DayCalculate {

    /**
     * Static fields are not serialized with the Spark lambdas, so each JVM that loads the class
     * builds its own parser in the static block.
     */
    private static final ProtocolSdk protocolSdk;
    private static final ObjectMapper objectMapper;

    static {
        protocolSdk = new ProtocolSdk(SparkApp.props.getStr("config.url"));
        // NON_NULL drops null properties from the JSON, so an error bean only shows the fields
        // that were set after a range check failed.
        objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Expects args[1] as a yyyyMMdd date and args[2] as the partition count; args[0] is not read
     * here.
     */
    public static void calculate(SparkSession spark, String[] args) {
        String processDate = args[1];
        int numPartitions = Integer.parseInt(args[2]);
        String canDir = getCanDir(processDate);
        try {
            FileSystem fs = new Path(canDir).getFileSystem(spark.sparkContext().hadoopConfiguration());
            // With no input for the day, the empty day table is still created and the method
            // returns early, so no HDFS output and no Redis key are written.
            if (!fs.exists(new Path(canDir))) {
                StaticLog.error("inputDir :{} don't exist", canDir);
                String dayTableName = Constants.MYSQL_DAY_PRE + processDate;
                SparkApp.bigDataService.createDayFarmTable(dayTableName);
                return;
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot check inputDir " + canDir, e);
        }
        Dataset<Row> load = spark.read().format("jdbc")
                .option("driver", SparkApp.props.getStr("nj.mysql.driver"))
                .option("url", SparkApp.props.getStr("nj.mysql.url"))
                .option("dbtable", "farm.farm_work")
                .option("user", SparkApp.props.getStr("nj.mysql.username"))
                .option("password", SparkApp.props.getStr("nj.mysql.password"))
                .load();
        load.createOrReplaceTempView("farm_work");
        // Turns yyyyMMdd into yyyy-MM-dd, because the BETWEEN bounds below compare against text
        // timestamps.
        String sqlProcessDate = processDate.substring(0, 4) + "-" + processDate.substring(4, 6) + "-" + processDate.substring(6);
        Encoder<FarmWorkProcessBean> farmWorkProcessBeanEncoder = Encoders.bean(FarmWorkProcessBean.class);
        // Sums every farm_work row whose jobEndTime falls between 00:00:00 and 23:59:59 of the
        // day. jobTime uses absoluteJobTime when it is present and jobTime otherwise. Depth and
        // pass percentage are weighted by positionsSum, or by jobTime when positionsSum is null,
        // so they add up as weighted totals. The aliases have to match FarmWorkProcessBean
        // properties for the bean encoder.
        String sqlText = "SELECT did, sum(jobArea) jobArea, sum(if(absoluteJobTime is null, jobTime, absoluteJobTime)) jobTime, sum(avgDepth * if(positionsSum is null, jobTime, positionsSum)) totalDepth, sum(avgPercentOfPass * if(positionsSum is null, jobTime, positionsSum)) totalPercentOfPass, sum(positionsSum) totalPositionsSum, sum(dryingWeight) totalDryingWeight, sum(bundleWeight) totalBundleWeight, sum(bundles) totalBundles, sum(totalDose) totalDose, sum(fertilizationTotal) totalFertilization, sum(totalPlotYield) totalPlotYield, sum(jobMileage) totalJobMileage, sum(IF(jobMileageType = 0, jobMileage, 0)) totalDidJobMileage from farm_work where jobEndTime between '" + sqlProcessDate + " 00:00:00' and '" + sqlProcessDate + " 23:59:59' group by did";
        Dataset<Row> sql = spark.sql(sqlText);
        Dataset<FarmWorkProcessBean> farmWorkAgg = sql.as(farmWorkProcessBeanEncoder);
        // Keys each aggregate by did and drops rows with a blank did, so they cannot join under an
        // empty key.
        JavaPairRDD<String, FarmWorkProcessBean> farmWorkRDD = farmWorkAgg.javaRDD().mapToPair((PairFunction<FarmWorkProcessBean, String, FarmWorkProcessBean>) farmBean -> new Tuple2<>(farmBean.getDid(), farmBean)).filter((Function<Tuple2<String, FarmWorkProcessBean>, Boolean>) tp -> StrUtil.isNotBlank(tp._1)).coalesce(numPartitions);
        JavaSparkContext jsc = new JavaSparkContext(spark.sparkContext());
        jsc.getConf().registerKryoClasses(new Class[]{CanComparator.class, FarmWorkProcessBean.class, FarmBean.class});
        JavaPairRDD<String, Tuple2<FarmBean, FarmBean>> canRDD = processCanData(processDate, numPartitions, jsc);
        JobConf jobConf = new JobConf();
        // The job conf carries a yyyy/MM/yyyyMMdd value under "fileName" to SparkOutputFormat for
        // both saves.
        jobConf.set("fileName", processDate.substring(0, 4)
                + "/" + processDate.substring(4, 6) + "/" + processDate);
        // canRDD is persisted, so both saves reuse the parsed CAN data and do not read and parse
        // the text files twice.
        saveErrorData(processDate, canRDD, jobConf);
        saveDayFarmBeanData(processDate, farmWorkRDD, canRDD, jobConf);
        canRDD.unpersist();
        // Runs only after both saves return, since an exception from either one leaves this method
        // before the Redis key is written.
        RedisUtil.saveHdfsKey(processDate);
    }

    /**
     * Full-outer-joins each device's CAN summary with its farm_work aggregate, inserts the merged
     * beans into the day table and writes them as JSON to the day HDFS directory.
     */
    private static void saveDayFarmBeanData(String processDate, JavaPairRDD<String, FarmWorkProcessBean> farmWorkRDD, JavaPairRDD<String, Tuple2<FarmBean, FarmBean>> canRDD, JobConf jobConf) {
        String dayTableName = Constants.MYSQL_DAY_PRE + processDate;
        SparkApp.bigDataService.createDayFarmTable(dayTableName);
        // Only the day bean (_1) of each CAN pair is used here; the error bean is handled by
        // saveErrorData.
        canRDD.mapToPair((PairFunction<Tuple2<String, Tuple2<FarmBean, FarmBean>>, String, FarmBean>) tp -> new Tuple2<>(tp._1, tp._2._1))
                .fullOuterJoin(farmWorkRDD).mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, Tuple2<Optional<FarmBean>, Optional<FarmWorkProcessBean>>>>, String, String>) ite -> {
                    List<Tuple2<String, String>> resultList = new ArrayList<>();
                    List<FarmBean> list = new ArrayList<>();
                    ite.forEachRemaining(tp -> {
                        FarmBean farmBean;
                        if (tp._2._1.isPresent()) {
                            farmBean = tp._2._1.get();
                            // When both sides exist, Spring's copyProperties overwrites the CAN
                            // bean's same-named properties with the farm_work values.
                            if (tp._2._2.isPresent()) {
                                FarmWorkProcessBean farmWorkProcessBean = tp._2._2.get();
                                BeanUtils.copyProperties(farmWorkProcessBean, farmBean);
                            }
                        } else {
                            // A full outer join always has at least one side present, so get() on
                            // the farm_work side is reached only when that side exists; such
                            // devices had no CAN data and get runState "0".
                            farmBean = new FarmBean();
                            BeanUtils.copyProperties(tp._2._2.get(), farmBean);
                            farmBean.setRunState("0");
                        }
                        // The bean is added for the MySQL insert even if its JSON serialization
                        // fails below.
                        list.add(farmBean);
                        try {
                            String s = objectMapper.writeValueAsString(farmBean);
                            resultList.add(new Tuple2<>(tp._1, s));
                        } catch (JsonProcessingException e) {
                            StaticLog.error(e);
                        }
                    });
                    // One insert per partition, holding every bean of that partition.
                    SparkApp.bigDataService.insertDayFarmBean(dayTableName, list);
                    return resultList.iterator();
                }).repartition(1).saveAsHadoopFile(Constants.SPARK_DAY_FILE_DIR, String.class, String.class, SparkOutputFormat.class, jobConf);
    }

    /**
     * Groups valid CAN lines by did and folds each device's sorted records into a FarmBean. It
     * pairs that bean with an error bean, or with null when all range checks pass.
     */
    private static JavaPairRDD<String, Tuple2<FarmBean, FarmBean>> processCanData(String processDate, int numPartitions, JavaSparkContext jsc) {
        return jsc.textFile(getCanDir(processDate)).coalesce(numPartitions)
                .mapToPair((PairFunction<String, String, String[]>) t -> {
                    TreeMap<String, String> map = protocolSdk.parseProtocolString(t);
                    // Keeps only lines whose parsed map has a "3014" value of exactly 14
                    // characters; other lines get a null key and are removed by the filter below.
                    if (MapUtil.isNotEmpty(map) && map.containsKey("3014") && map.get("3014").length() == 14) {
                        // Each line is wrapped in a one-element array so reduceByKey can join
                        // lines by array concatenation.
                        return new Tuple2<>(map.get("did"), new String[]{t});
                    }
                    return new Tuple2<>(null, null);
                })
                .filter((Function<Tuple2<String, String[]>, Boolean>) tp -> StrUtil.isNotBlank(tp._1))
                .reduceByKey((Function2<String[], String[], String[]>) (left, right) -> ArrayUtil.addAll(left, right))
                .mapToPair((PairFunction<Tuple2<String, String[]>, String, Tuple2<FarmBean, FarmBean>>) tp -> {
                    String did = tp._1;
                    FarmBean farmBean = new FarmBean(did);
                    // The lines are parsed a second time here and ordered by CanComparator, which
                    // decides which record counts as first and which as last.
                    Iterator<TreeMap<String, String>> iterator = CollUtil.newArrayList(tp._2).stream().map(protocolSdk::parseProtocolString).sorted(new CanComparator()).iterator();
                    String preGpsTime = null;
                    while (iterator.hasNext()) {
                        TreeMap<String, String> next = iterator.next();
                        String gpsTime = next.get("3014");
                        // skip consecutive records that carry the same GPS time
                        if (null == preGpsTime || !preGpsTime.equals(gpsTime)) {
                            aggregateDataMetrics(next, farmBean);
                        }
                        preGpsTime = gpsTime;
                    }
                    boolean flag = false;
                    FarmBean errorFarm = new FarmBean();
                    errorFarm.setDid(did);
                    // A mileage below 0 or above 1000 is copied into the error bean together with
                    // its first and last readings, and those readings are cleared on the day bean.
                    if (farmBean.getMileage() != null && (farmBean.getMileage() < 0 || farmBean.getMileage() > 1000)) {
                        flag = true;
                        errorFarm.setMileage(farmBean.getMileage());
                        errorFarm.setFirstMileage(farmBean.getFirstMileage());
                        errorFarm.setLastMileage(farmBean.getLastMileage());
                        errorFarm.setRunState(farmBean.getRunState());
                        farmBean.setFirstMileage(null);
                        farmBean.setLastMileage(null);
                    }
                    // 24 * 60 * 60 = 86400, so a job time longer than one day, or negative, goes
                    // to the error bean and is cleared on the day bean.
                    if (farmBean.getJobTime() != null && (farmBean.getJobTime() < 0 || farmBean.getJobTime() > 24 * 60 * 60)) {
                        flag = true;
                        errorFarm.setJobTime(farmBean.getJobTime());
                        errorFarm.setFirstJobTime(farmBean.getFirstJobTime());
                        errorFarm.setLastJobTime(farmBean.getLastJobTime());
                        errorFarm.setRunState(farmBean.getRunState());
                        farmBean.setFirstJobTime(null);
                        farmBean.setLastJobTime(null);
                    }
                    return new Tuple2<>(did, new Tuple2<>(farmBean, flag ? errorFarm : null));
                }).persist(StorageLevel.MEMORY_AND_DISK());
    }

    /**
     * Writes only the error beans that the range checks produced, both into the day's error table
     * and as JSON into the error HDFS directory.
     */
    private static void saveErrorData(String processDate, JavaPairRDD<String, Tuple2<FarmBean, FarmBean>> canRDD, JobConf jobConf) {
        String errorTableName = Constants.MYSQL_ERROR_PRE + processDate;
        canRDD.mapToPair((PairFunction<Tuple2<String, Tuple2<FarmBean, FarmBean>>, String, FarmBean>) tp -> new Tuple2<>(tp._1, tp._2._2)).filter((Function<Tuple2<String, FarmBean>, Boolean>) tp -> null != tp._2).mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, FarmBean>>, String, String>) ite -> {
            List<Tuple2<String, String>> resultList = new ArrayList<>();
            List<FarmBean> errorFarmList = new ArrayList<>();
            ite.forEachRemaining(tp -> {
                errorFarmList.add(tp._2);
                String s = null;
                try {
                    s = objectMapper.writeValueAsString(tp._2);
                } catch (JsonProcessingException e) {
                    StaticLog.error(e);
                }
                // If serialization failed, the pair is still emitted with a null JSON value.
                resultList.add(new Tuple2<>(tp._1, s));
            });
            SparkApp.bigDataService.insertErrorFarmBean(errorTableName, errorFarmList);
            return resultList.iterator();
        }).repartition(1).saveAsHadoopFile(Constants.SPARK_ERROR_FILE_DIR, String.class, String.class, SparkOutputFormat.class, jobConf);
    }

    /**
     * Folds one record into the device bean; calculate's loop calls it once per run of equal GPS
     * times, in comparator order.
     */
    private static void aggregateDataMetrics(TreeMap<String, String> map, FarmBean farmBean) {
        farmBean.incrTotalData();
        String dataType = map.get("params3");
        if ("REALTIME".equals(dataType)) {
            farmBean.incrTotalRealTime();
        } else if ("HISTORY".equals(dataType)) {
            farmBean.incrTotalHistory();
        }
        calculateQualifiedData(map, farmBean);

        String drivingMileage = map.get("2205");
        if (StrUtil.isNotBlank(drivingMileage) && NumberUtil.isNumber(drivingMileage)) {
            // Only positive readings count. For mileage readings 100.0, 0 and 105.5, first stays
            // 100.0 and last becomes 105.5, because the 0 is ignored.
            double lastDrivingMileage = Double.parseDouble(drivingMileage);
            if (lastDrivingMileage > 0) {
                farmBean.setLastMileage(lastDrivingMileage);
                if (farmBean.getFirstMileage() == null) {
                    farmBean.setFirstMileage(lastDrivingMileage);
                }
            }
        }
        String totalFuelConsumption = map.get("4023");
        if (StrUtil.isNotBlank(totalFuelConsumption) && NumberUtil.isNumber(totalFuelConsumption)) {
            double lastTotalFuelConsumption = Double.parseDouble(totalFuelConsumption);
            if (lastTotalFuelConsumption > 0) {
                farmBean.setLastTotalFuelConsumption(lastTotalFuelConsumption);
                if (farmBean.getFirstTotalFuelConsumption() == null) {
                    farmBean.setFirstTotalFuelConsumption(lastTotalFuelConsumption);
                }
            }
        }
        Long workTime = getWorkTime(map);
        if (workTime != null) {
            farmBean.setLastJobTime(workTime);
            if (farmBean.getFirstJobTime() == null) {
                farmBean.setFirstJobTime(workTime);
            }
        }

        // runState changes from "0" to "1" after the first record with positive longitude (2602)
        // and latitude (2603), and this method never sets it back.
        if ("0".equals(farmBean.getRunState()) && map.containsKey("2602") && map.containsKey("2603")) {
            String lon = map.get("2602");
            String lat = map.get("2603");
            if (NumberUtil.isNumber(lon) && Double.parseDouble(lon) > 0 && NumberUtil.isNumber(lat) && Double.parseDouble(lat) > 0) {
                farmBean.setRunState("1");
            }
        }
        String gpsTime = map.get("3014");
        if (StrUtil.isNotBlank(gpsTime)) {
            farmBean.setLastGpsTime(gpsTime);
        }
    }

    /**
     * Each of the seven keys that is present and not "NA" raises its own counter, and totalNormal
     * rises at most once per record. A record holding only 4101 and 2205 adds one to A, G and
     * normal.
     */
    private static void calculateQualifiedData(TreeMap<String, String> map, FarmBean farmBean) {
        boolean flag = false;
        if (map.containsKey("4101") && !"NA".equals(map.get("4101"))) {
            flag = true;
            farmBean.incrTotalA();
        }
        if (map.containsKey("4108") && !"NA".equals(map.get("4108"))) {
            flag = true;
            farmBean.incrTotalB();
        }
        if (map.containsKey("4163") && !"NA".equals(map.get("4163"))) {
            flag = true;
            farmBean.incrTotalC();
        }
        if (map.containsKey("4174") && !"NA".equals(map.get("4174"))) {
            flag = true;
            farmBean.incrTotalD();
        }
        if (map.containsKey("4175") && !"NA".equals(map.get("4175"))) {
            flag = true;
            farmBean.incrTotalE();
        }
        if (map.containsKey("4319") && !"NA".equals(map.get("4319"))) {
            flag = true;
            farmBean.incrTotalF();
        }
        if (map.containsKey("2205") && !"NA".equals(map.get("2205"))) {
            flag = true;
            farmBean.incrTotalG();
        }
        if (flag) {
            farmBean.incrTotalNormal();
        }
    }

    /**
     * Returns a positive work time, or null. A positive integer in "4118" is read as hours and
     * multiplied by 3600, so "3" gives 10800. Otherwise a positive integer in "4163" is returned
     * unchanged. Zero, negative or non-integer values in both fields give null.
     */
    private static Long getWorkTime(TreeMap<String, String> map) {
        String workTime = map.get("4118");
        if (StrUtil.isNotBlank(workTime) && NumberUtil.isLong(workTime) && Long.parseLong(workTime) > 0) {
            // hours to seconds
            return NumberUtil.mul(workTime, "60", "60").longValue();
        }
        String engineWorkTime = map.get("4163");
        if (StrUtil.isNotBlank(engineWorkTime) && NumberUtil.isLong(engineWorkTime)) {
            long l = Long.parseLong(engineWorkTime);
            if (l > 0) {
                return l;
            }
        }
        return null;
    }

    private static String getCanDir(String processDate) {
        // Maps yyyyMMdd to the CAN prefix followed by yyyy/MM/dd, the same path used for the
        // existence check and for the text read.
        return Constants.SPARK_CAN_PRE + processDate.substring(0, 4) + "/" + processDate.substring(4, 6) + "/" + processDate.substring(6);
    }
}
