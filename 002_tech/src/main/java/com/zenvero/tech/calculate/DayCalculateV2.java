/*
 * Runs a Spark batch job for one day: it reads that day's JSON lines from HDFS, groups them by
 * did, and has MsgCompute turn each device's lines into a status JSON, an optional error-mileage
 * JSON and an optional alarm list. Repeated lines found along the way are written to the HBase
 * "repeat" table. Error and alarm results go to per-day MySQL tables and HDFS files. The day's
 * status is then full-outer-joined with yesterday's day table so totals carry forward, inserted
 * into day_<date> and written to HDFS, and finally a mail is sent. todayResultRDD is persisted
 * because several actions derive from it, and it is released only after the last one.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSONObject;
import org.apache.spark.api.java.Optional;
import com.zenvero.tech.bean.Alarm;
import com.zenvero.tech.bean.Day;
import com.zenvero.tech.bean.Errormileagestatus;
import com.zenvero.tech.spark.SparkApp;
import com.zenvero.tech.sparkUtil.MsgCompute;
import com.zenvero.tech.sparkUtil.SparkOutputFormat;
import com.zenvero.tech.util.CheckFileExist;
import com.zenvero.tech.util.HbaseUtil;
import com.zenvero.tech.util.JsonUtil;
import com.zenvero.tech.util.MathUtil;
import com.zenvero.tech.util.MysqlUtil;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.storage.StorageLevel;

import scala.Tuple2;
import scala.Tuple3;

/**
 * Holds only static code; props, dayMapper, errormileagestatusMapper and alarmMapper are not
 * declared here and come from the SparkApp superclass.
 */
public class DayCalculateV2 extends SparkApp {
    /**
     * DAY 计算：按did计算当日里程、报警及重复数据，并结合昨日总里程写入数据库和HDFS
     */
    public static void dayCalculate(JavaSparkContext jsc, String[] args) throws SQLException, IOException {
        // args[1] must be an eight-digit yyyyMMdd string, since later substrings index up to
        // position 8; args[2] is the partition count used for coalesce and the join.
        String dayTime = args[1]; //参数 yyyyMMdd
        int numPartitions = Integer.parseInt(args[2]);
        String inputDir = getInputDir(dayTime);
        String outputDir = props.getStr("hdfs.day.fileDir");
        String alarmOutputDir = props.getStr("hdfs.alarmDay.fileDir");
        String carAlarmOutputDir = props.getStr("hdfs.carAlarmDay.fileDir");
        double mileageLimit = props.getDouble("mileage.limit");
        String errorDir = props.getStr("hdfs.error.fileDir");
        DateTime todayDate = DateUtil.parse(dayTime, "yyyyMMdd");
        // Offsetting the parsed date by -1 day on the calendar rolls month and year boundaries
        // correctly, so yesterday is always a valid yyyyMMdd.
        DateTime yesterdayDate = todayDate.offset(DateField.DAY_OF_YEAR, -1);
        String yesterday = yesterdayDate.toString("yyyyMMdd");
        JobConf jobConf = new JobConf();
        //供SparkOutputFormat使用
        String fileName = dayTime.substring(0, 4) + "/" + dayTime.substring(4, 6) + "/" + dayTime;
        jobConf.set("fileName", fileName);
        String todayDayTname = "day_" + dayTime;
        String yesterDayTname = "day_" + yesterday;
        String todayErrorTname = "errorMileageStatus_" + dayTime;
        String todayAlarmTname = "alarm_day_" + dayTime;
        String todayCarAlarmTname = "car_alarm_day_" + dayTime;

        //获取昨天表名，判断是否存在，以及读取昨日数据 结合end里程
        if (StrUtil.isBlank(dayMapper.checkTnameExist(yesterDayTname))) {
            CheckFileExist.checkDayTableFileExist(jsc, yesterday);//重新读取最新的一个表
        }
        List<Day> yesterdayList = dayMapper.selectAll(yesterDayTname);
        ArrayList<Tuple2<String, Tuple2<String, String>>> yesterdayTupleList = new ArrayList<>();
        for (Day day : yesterdayList) {
            // A null total is kept as a real null, because String.valueOf on a null Double would
            // produce the text "null".
            String totalMileage = null;
            if (day.getTotalMileage() != null) {
                totalMileage = String.valueOf(day.getTotalMileage());
            }
            yesterdayTupleList.add(new Tuple2<>(day.getDid(), new Tuple2<>(totalMileage, day.getLastGpsTime())));
        }
        /**
         * 1. 准备昨日数据
         */
        JavaPairRDD<String, Tuple2<String, String>> yesterdayDataRDD = jsc.parallelizePairs(yesterdayTupleList);
        /**
         * 2. 读取数据
         */
        JavaRDD<String> todayFileRDD = jsc.textFile(inputDir).coalesce(numPartitions);
        /**
         * 3. 进行按照did 聚类
         */
        // 得到（did,数据的字符串数组A）
        JavaPairRDD<String, String[]> reducedRDD = todayFileRDD.mapPartitionsToPair((PairFlatMapFunction<Iterator<String>, String, String[]>) part -> {
            List<Tuple2<String, String[]>> list = new ArrayList<>();
            part.forEachRemaining(line -> {
                Map<String, String> map = JsonUtil.getMapFromLine(line);
                if (MapUtil.isNotEmpty(map)) {
                    String did = map.get("did");
                    if (StrUtil.isNotBlank(did)) {
                        list.add(new Tuple2<>(did, new String[]{line})); //不要直接map.get("did") 可能为 null 导致后续程序失败
                    }
                }
            });
            return list.iterator();
        }).reduceByKey((Function2<String[], String[], String[]>) (arr1, arr2) -> (String[]) ArrayUtil.addAll(new String[][]{arr1, arr2}));
        /**
         * 4. 计算里程数据、能量消耗、报警数据
         */
        //删除当天已有的重复数据
        HbaseUtil.delPreHbase(dayTime, "repeat", "ne");
        //计算参数满足格式的数据行的里程数据：按did聚类,计算最后一条和第一条的数据差值;计算报警数据
        JavaPairRDD<String, Tuple3<String, String, String>> todayResultRDD = reducedRDD.mapToPair((PairFunction<Tuple2<String, String[]>, String, Tuple3<String, String, String>>) tp -> {
            String did = tp._1;
            List<String> dataList = CollUtil.newArrayList(tp._2);
            List<Alarm> alarmList = new ArrayList<>();
            Map<String, List<String>> repeatMap = new HashMap<>();
            //里程结果标志
            JSONObject resultJson = MsgCompute.getFlagMessage(dataList, did, dayTime, alarmList, repeatMap);
            int totalRepeat = 0;
            if (MapUtil.isNotEmpty(repeatMap)) {
                Map<String, Map<String, String>> infoMap = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : repeatMap.entrySet()) {
                    /**
                     * 初始化
                     */
                    String rowKey = entry.getKey();
                    String preSubLin = null, type = "1", gpsTime = null;
                    List<String> repeatLineList = entry.getValue();
                    int size = repeatLineList.size();
                    // Each group counts size minus one repeats, so a group of 3 lines adds 2 and a
                    // group of 1 adds 0.
                    totalRepeat += size;
                    totalRepeat--; //每组第一条不计为重复
                    ArrayList<String> gatewayTimeList = new ArrayList<>();
                    Map<String, String> putMap = new HashMap<>(size * 2);
                    putMap.put("did", did);
                    /**
                     * 重复数据处理
                     */
                    for (int i = 0; i < size; i++) {
                        String line = repeatLineList.get(i);
                        Map<String, String> map = JsonUtil.getMapFromLine(line);
                        String time = map.get("TIME");
                        gatewayTimeList.add(time);
                        //网关数据行键：Md5(did)_时间_序列号
                        String serialNumber = map.get("params1");
                        // Gateway row key is md5(did)_TIME_params1; it is used only to look up the
                        // hex form in HBase.
                        String gateWayRow = SecureUtil.md5(did) + "_" + time + "_" + serialNumber;
                        //三位序号后缀
                        String suffix = StrUtil.fillBefore(String.valueOf(i + 1), '0', 3);
                        //存储原始重复数据
                        putMap.put("transform" + suffix, repeatLineList.get(i));
                        //相同数据的16进制
                        String hex = HbaseUtil.getHex(gateWayRow);
                        if (StrUtil.isNotBlank(hex)) {
                            putMap.put("hex" + suffix, hex);
                        }
                        //比较与第一条数据的内容是否一致
                        line = line.split("\\$")[4].substring(20);
                        // The baseline is the first line, or the next line if the baseline so far
                        // had no "3014" GPS time. type stays "1" when every later line matches the
                        // baseline and becomes "2" if any differs.
                        if (i == 0 || StrUtil.isBlank(gpsTime)) {
                            gpsTime = map.get("3014"); //记录数据的第一条gps时间
                            preSubLin = line;
                        } else {
                            if (!StrUtil.equals(line, preSubLin)) {
                                type = "2";
                            }
                        }
                    }
                    // Stores the baseline GPS time, all gateway TIME values joined with " // ",
                    // and this group's repeat count (size minus one).
                    putMap.put("3014", gpsTime);
                    putMap.put("TIME", CollectionUtil.join(gatewayTimeList, " // "));
                    putMap.put("totalRepeat", String.valueOf(size - 1));
                    putMap.put("type", type);
                    infoMap.put(rowKey, putMap);
                    if (infoMap.size() > 2000) {
                        HbaseUtil.saveHbase("repeat", "ne", infoMap);
                    }
                }
                // The whole infoMap is saved after the loop, whether or not a save already
                // happened inside it.
                if (infoMap.size() > 0) {
                    HbaseUtil.saveHbase("repeat", "ne", infoMap);
                }
            }
            // A null result yields an all-null triple, which the three blank filters below drop
            // entirely.
            if (resultJson == null) {
                return new Tuple2<>(did, new Tuple3<>(null, null, null));
            } else {
                String errorMileageJson = null;
                String alarmJson = null;
                if (alarmList.size() > 0) {
                    alarmJson = JSONObject.toJSONString(alarmList);
                }
                resultJson.put("totalRepeat", totalRepeat);
                // 计算当日里程
                if (resultJson.containsKey("lastMileage") && resultJson.containsKey("firstMileage")) {
                    double totalMileageDay = MathUtil.sub(resultJson.getDouble("lastMileage"), resultJson.getDouble("firstMileage"));
                    resultJson.put("mileage", totalMileageDay);
                    // 能量消耗
                    MsgCompute.getEnergyAndElectric(resultJson, did, totalMileageDay);
                    // With mileage.limit 1000, a mileage of -3 or 1200 is flagged: the error JSON
                    // is built from the unchanged result, and then resultJson is replaced by the
                    // version derived from the error data.
                    if (totalMileageDay < 0 || totalMileageDay > mileageLimit) {
                        errorMileageJson = MsgCompute.getErrorJson(resultJson);
                        resultJson = MsgCompute.getTotalMileageAndLastGpsTimeFromErrorData(resultJson);
                    }
                }
                return new Tuple2<>(did, new Tuple3<>(JSONObject.toJSONString(resultJson), errorMileageJson, alarmJson));
            }
        }).persist(StorageLevel.MEMORY_AND_DISK());

        // 结果分类
        JavaPairRDD<String, String> todayStatusRDD = todayResultRDD.mapToPair((PairFunction<Tuple2<String, Tuple3<String, String, String>>, String, String>) tp -> new Tuple2<>(tp._1, tp._2._1())).filter((Function<Tuple2<String, String>, Boolean>) tp -> StrUtil.isNotBlank(tp._2));
        JavaPairRDD<String, String> todayErrorRDD = todayResultRDD.mapToPair((PairFunction<Tuple2<String, Tuple3<String, String, String>>, String, String>) tp -> new Tuple2<>(tp._1, tp._2._2())).filter((Function<Tuple2<String, String>, Boolean>) tp -> StrUtil.isNotBlank(tp._2));
        JavaPairRDD<String, String> todayAlarmsRDD = todayResultRDD.mapToPair((PairFunction<Tuple2<String, Tuple3<String, String, String>>, String, String>) tp -> new Tuple2<>(tp._1, tp._2._3())).filter((Function<Tuple2<String, String>, Boolean>) tp -> StrUtil.isNotBlank(tp._2));
        //里程异常数据 : 需存入 errorMileageStatus_{dayTime} 表 、hdfs文件
        if (!todayErrorRDD.isEmpty()) {
            MysqlUtil.createErrorMileageTable(props, dayTime);
            // Each partition batch-inserts the parsed rows, then passes every pair through
            // unchanged for the HDFS file; a JSON that fails to parse is logged and still reaches
            // the file but not MySQL.
            todayErrorRDD.mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>) part -> {
                List<Errormileagestatus> list = new ArrayList<>();
                ArrayList<Tuple2<String, String>> tempList = new ArrayList<>();
                part.forEachRemaining(tp -> {
                    String errorJson = tp._2;
                    try {
                        Errormileagestatus errormileagestatus = JSONObject.parseObject(errorJson, Errormileagestatus.class);
                        list.add(errormileagestatus);
                    } catch (Exception e) {
                        StaticLog.error("Json格式转换异常：" + errorJson);
                    }
                    tempList.add(tp);
                });
                if (list.size() > 0) {
                    errormileagestatusMapper.insertFromList(todayErrorTname, list);
                }
                return tempList.iterator();
            }).repartition(1).saveAsHadoopFile(errorDir, String.class, String.class, SparkOutputFormat.class, jobConf);
        }
        if (!todayAlarmsRDD.isEmpty()) {
            // 5. 报警数据写入HDFS、hbase、alarm_day 及 car_alarm_day 数据库
            MysqlUtil.createAlarmDayTable(props, dayTime);
            MysqlUtil.createCarAlarmDayTable(props, dayTime);
            JavaPairRDD<String, Tuple2<String, String>> mapPartitionsToPair = todayAlarmsRDD.mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, Tuple2<String, String>>) part -> {
                //保存报警数据至hdfs
                List<Tuple2<String, Tuple2<String, String>>> tempList = new ArrayList<>();
                List<Alarm> list = new ArrayList<>();
                List<Alarm> carList = new ArrayList<>();
                Map<String, Map<String, String>> infoMap = new HashMap<>();
                part.forEachRemaining(tp -> {
                    String did = tp._1;
                    // substring(0, 8) is the whole yyyyMMdd, so the prefix is md5(did)_yyyyMMdd;
                    // that did's earlier alarm rows for the day are deleted on the executor before
                    // the new ones are saved.
                    String rowKeyPre = SecureUtil.md5(did) + "_" + dayTime.substring(0, 8);
                    HbaseUtil.delPreHbase(rowKeyPre, "alarm", "alarm");
                    String alarmJson = tp._2();
                    try {
                        List<Alarm> alarmList = JSONObject.parseArray(alarmJson, Alarm.class);
                        if (CollUtil.isNotEmpty(alarmList)) {
                            for (Alarm alarm : alarmList) {
                                // Alarms with code "allAlarm" go to the car alarm table and the
                                // right slot of the pair; all others go to HBase, alarm_day and
                                // the left slot.
                                if ("allAlarm".equals(alarm.getCode())) {
                                    carList.add(alarm);
                                    tempList.add(new Tuple2<>(tp._1, new Tuple2<>(null, JSONObject.toJSONString(alarm))));
                                } else {//其他报警存入Hbase中
                                    MsgCompute.alarmToPut(alarm, infoMap);
                                    list.add(alarm);
                                    tempList.add(new Tuple2<>(tp._1, new Tuple2<>(JSONObject.toJSONString(alarm), null)));
                                }
                            }
                        }
                    } catch (Exception e) {
                        StaticLog.error("Json格式转换异常：" + alarmJson);
                    }
                });
                if (list.size() > 0) {
                    alarmMapper.insertDayFromList(todayAlarmTname, list);
                    list.clear();
                }
                if (carList.size() > 0) {
                    alarmMapper.insertDayCarAlarmFromList(todayCarAlarmTname, carList);
                    carList.clear();
                }
                if (infoMap.size() > 0) {
                    HbaseUtil.saveHbase("alarm", "alarm", infoMap);
                }
                return tempList.iterator();
            }).persist(StorageLevel.MEMORY_AND_DISK());
            // Each of the two outputs takes one slot of the same tuples, so each file also
            // receives pairs whose value in that slot is null.
            JavaPairRDD<String, String> alarmRDD = mapPartitionsToPair.mapToPair((PairFunction<Tuple2<String, Tuple2<String, String>>, String, String>) tp -> new Tuple2<>(tp._1, tp._2._1));
            alarmRDD.repartition(1).saveAsHadoopFile(alarmOutputDir, String.class, String.class, SparkOutputFormat.class, jobConf);
            //整车报警
            JavaPairRDD<String, String> carRDD = mapPartitionsToPair.mapToPair((PairFunction<Tuple2<String, Tuple2<String, String>>, String, String>) tp -> new Tuple2<>(tp._1, tp._2._2));
            carRDD.repartition(1).saveAsHadoopFile(carAlarmOutputDir, String.class, String.class, SparkOutputFormat.class, jobConf);
            mapPartitionsToPair.unpersist();
        }

        // 6. 结合前一天的总里程，得到最新数据写入数据库，同时写入文件
        //        6.1 全外连接
        JavaPairRDD<String, String> resultRDD = todayStatusRDD.fullOuterJoin(yesterdayDataRDD, numPartitions).mapToPair(
                (PairFunction<Tuple2<String, Tuple2<Optional<String>, Optional<Tuple2<String, String>>>>, String, String>) tp -> {
                    String did = tp._1;
                    Tuple2<Optional<String>, Optional<Tuple2<String, String>>> yesterdayAndTodayRDD = tp._2;
                    return MsgCompute.setTotalMileageAndLastGpsTime(yesterdayAndTodayRDD, did);
                }
        );
        //       6.2  创建当日表并写入
        MysqlUtil.createDayStatusTable(props, dayTime);
        // Same pattern as the error output: batch insert per partition while passing every pair,
        // parsed or not, through to the single HDFS file.
        resultRDD.mapPartitionsToPair((PairFlatMapFunction<Iterator<Tuple2<String, String>>, String, String>) part -> {
            ArrayList<Day> list = new ArrayList<>();
            ArrayList<Tuple2<String, String>> tempList = new ArrayList<>();
            part.forEachRemaining(tp -> {
                String rightJson = tp._2;
                try {
                    Day day = JSONObject.parseObject(rightJson, Day.class);
                    list.add(day);
                } catch (Exception e) {
                    StaticLog.error("Json格式转换异常：" + rightJson);
                }
                tempList.add(tp);
            });
            if (list.size() > 0) {
                dayMapper.insertSelective(todayDayTname, list);
            }
            return tempList.iterator();
        }).repartition(1).saveAsHadoopFile(outputDir, String.class, String.class, SparkOutputFormat.class, jobConf);
        // Released only now, because the error, alarm and day pipelines all read from it.
        todayResultRDD.unpersist();
        MsgCompute.sendMail(dayTime, todayDayTname);
    }

    /**
     * Builds the input path as the hdfs.can.fileDir prefix followed by /yyyy/MM/dd from the
     * eight-digit dayTime.
     */
    private static String getInputDir(String dayTime) {
        String canPre = props.getStr("hdfs.can.fileDir");
        return canPre + "/" + dayTime.substring(0, 4) + "/" + dayTime.substring(4,6)+"/"+dayTime.substring(6,8);
    }
}
