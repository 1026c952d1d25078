/*
 * Spark batch steps for per-machine farm statistics. The day step groups a day's JSON CAN lines by
 * did and computes each machine's figures and any anomaly in canStatistics. It joins them with the
 * day's jobs and writes MySQL rows plus a one-file HDFS backup, then rewrites the rows of earlier
 * days touched by split jobs. Week, month, year and all time go through merge and save, adding up
 * the rows of finished tables. A table that is missing and cannot be restored is skipped. The
 * steps share the inherited props and mappers, and aggregates only see day and month tables
 * written before them.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.FarmBean;
import com.zenvero.tech.bean.FarmError;
import com.zenvero.tech.bean.FarmStat;
import com.zenvero.tech.spark.SparkApp;
import com.zenvero.tech.sparkUtil.MyCanComparator;
import com.zenvero.tech.sparkUtil.MyFixComparator;
import com.zenvero.tech.sparkUtil.SparkOutputFormat;
import com.zenvero.tech.util.CheckFileExist;
import com.zenvero.tech.util.FormatDirUtil;
import com.zenvero.tech.util.HbaseUtil;
import com.zenvero.tech.util.MailUtil;
import com.zenvero.tech.util.MysqlUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;

import scala.Tuple2;

import static com.zenvero.tech.util.Constants.*;

/**
 * Farm statistics, a row a machine: the day from its CAN messages and the jobs in farm_work, then
 * week, month and year from the days, and all time from the years. Each table also goes as a
 * backup (one FarmBean JSON a line) to HDFS, from where a missing table is restored.
 */
public class Calculate extends SparkApp {

    /** Codes whose presence (not "NA") makes a message count for totalA ... totalG. */
    private static final String[] QUALIFIED_CODES = {"4101", "4108", "4163", "4174", "4175", "4319", "2205"};

    /**
     * Day: CAN messages of args[1] (yyyyMMdd) and that day's jobs into farm_day_, anomalies into
     * the error table, repeated messages into HBase and a mail; then the days whose jobs were
     * split that day get their job columns again.
     */
    public static void dayCalculateV2(String[] args, JavaSparkContext jsc) throws SQLException {
        // args[1] is the day as yyyyMMdd and args[2] the partition count.
        String day = args[1];
        int numPartitions = Integer.parseInt(args[2]);
        String dayTable = MYSQL_DAY_PRE + day;
        String errorTable = props.getStr("mysql.error.table.prefix") + day;
        double mileageLimit = props.getDouble("mileage.limit");

        HbaseUtil.delPreHbase(day, HBASE_TABLE_REPEAT, HBASE_FAMILY_REPEAT);
        // did -> (day statistics, anomaly or null), both JSON
        JavaPairRDD<String, Tuple2<String, String>> canRDD = JavaPairRDD.fromJavaRDD(jsc.emptyRDD());
        String canDir = FormatDirUtil.getCanDir(day);
        if (pathExists(jsc, canDir)) {
            // A line that is not JSON is logged and dropped; one without a did is dropped
            // silently.
            canRDD = jsc.textFile(canDir).coalesce(numPartitions)
                    .flatMapToPair(line -> {
                        List<Tuple2<String, String>> did = new ArrayList<>();
                        try {
                            String value = JSONObject.parseObject(line).getString(DID);
                            if (StrUtil.isNotBlank(value)) {
                                did.add(new Tuple2<>(value, line));
                            }
                        } catch (Exception e) {
                            StaticLog.error("数据解析失败：{}", line);
                        }
                        return did.iterator();
                    })
                    .groupByKey()
                    .mapToPair(tp -> new Tuple2<>(tp._1, canStatistics(tp._1, CollUtil.newArrayList(tp._2), mileageLimit)))
                    .cache();
        } else {
            StaticLog.error("输入文件目录不存在:{}", canDir);
        }

        List<Tuple2<String, String>> jobs = new ArrayList<>();
        // From the day's 00:00:00 to the next day's; for example, 20200914 gives 2020-09-14
        // 00:00:00 to 2020-09-15 00:00:00.
        for (FarmBean job : farmWorkNjMapper.selectTotalStatus(dayStart(day, 0), dayStart(day, 1))) {
            jobs.add(new Tuple2<>(job.getDid(), JSONObject.toJSONString(job)));
        }
        MysqlUtil.createFarmDayTables(dayTable);
        // For example, 20200914 sets fileName to 2020/09/14 in the JobConf given to
        // SparkOutputFormat.
        JobConf jobConf = fileName(day.substring(0, 4) + "/" + day.substring(4, 6) + "/" + day.substring(6, 8));
        // A full outer join keeps machines that have only messages and those that have only jobs.
        canRDD.mapValues(Tuple2::_1).fullOuterJoin(jsc.parallelizePairs(jobs), numPartitions)
                .mapPartitionsToPair(part -> {
                    List<Tuple2<String, String>> lines = new ArrayList<>();
                    List<FarmBean> beans = new ArrayList<>();
                    part.forEachRemaining(tp -> {
                        // the jobs' columns over the messages'; a machine with jobs and no messages is not running
                        JSONObject bean = tp._2._1.isPresent() ? JSONObject.parseObject(tp._2._1.get())
                                : new JSONObject().fluentPut(DID, tp._1).fluentPut("runState", "0");
                        if (tp._2._2.isPresent()) {
                            bean.putAll(JSONObject.parseObject(tp._2._2.get()));
                        }
                        beans.add(bean.toJavaObject(FarmBean.class));
                        lines.add(new Tuple2<>(tp._1, bean.toJSONString()));
                    });
                    // Each partition inserts its rows in one batch; an empty partition makes no
                    // insert.
                    if (!beans.isEmpty()) {
                        farmBeanMapper.insertFarmDay(dayTable, beans);
                    }
                    return lines.iterator();
                }).repartition(1).saveAsHadoopFile(props.getStr(HDFS_WORK_FILEDIR), String.class, String.class, SparkOutputFormat.class, jobConf);

        MysqlUtil.createErrorTables(day);
        // Only machines whose anomaly is not null go to the error table and its backup.
        canRDD.filter(tp -> null != tp._2._2).mapPartitionsToPair(part -> {
            List<Tuple2<String, String>> lines = new ArrayList<>();
            List<FarmError> errors = new ArrayList<>();
            part.forEachRemaining(tp -> {
                errors.add(JSONObject.parseObject(tp._2._2, FarmError.class));
                lines.add(new Tuple2<>(tp._1, tp._2._2));
            });
            if (!errors.isEmpty()) {
                farmErrorMapper.insertFromList(errorTable, errors);
            }
            return lines.iterator();
        }).repartition(1).saveAsHadoopFile(props.getStr("hdfs.error.fileDir"), String.class, String.class, SparkOutputFormat.class, jobConf);
        canRDD.unpersist();

        // Repeats found in the new day table are mailed; with none, no mail is sent.
        List<FarmBean> repeats = farmBeanMapper.selectRepeat(dayTable);
        if (CollUtil.isNotEmpty(repeats)) {
            MailUtil.sendMail(repeats, day);
        }
        // Runs last, because it may rewrite day rows that the steps above have just written.
        fixSplitDays(jsc, day);
    }

    /**
     * Week (Monday to Sunday) of args[1] from its days into farm_week_<Monday>.
     */
    public static void weekCalculate(String[] args, JavaSparkContext jsc) throws SQLException {
        DateTime date = DateUtil.parse(args[1], DatePattern.PURE_DATE_PATTERN);
        // The Monday of the week; for example, 20200414 gives 20200413 and a backup at
        // 2020/20200413.
        String monday = DateUtil.beginOfWeek(date).toString(DatePattern.PURE_DATE_PATTERN);
        List<String> tables = dayTables(jsc, DateUtil.beginOfWeek(date), DateUtil.endOfWeek(date));
        save(merge(jsc, tables, Integer.parseInt(args[2])), MYSQL_WEEK_PRE + monday, "hdfs.week.fileDir",
                monday.substring(0, 4) + "/" + monday);
    }

    /**
     * Month of args[1] from its days into farm_month_yyyyMM.
     */
    public static void monthCalculate(String[] args, JavaSparkContext jsc) throws SQLException {
        DateTime date = DateUtil.parse(args[1], DatePattern.PURE_DATE_PATTERN);
        // The table is farm_month_yyyyMM and the backup is yyyy/yyyyMM.
        String month = args[1].substring(0, 6);
        List<String> tables = dayTables(jsc, DateUtil.beginOfMonth(date), DateUtil.endOfMonth(date));
        save(merge(jsc, tables, Integer.parseInt(args[2])), MYSQL_MONTH_PRE + month, "hdfs.month.fileDir", monthFile(month));
    }

    /**
     * Year of args[1] from its months into farm_year_yyyy; a missing month is restored from its backup.
     */
    public static void yearCalculate(String[] args, JavaSparkContext jsc) throws SQLException {
        DateTime begin = DateUtil.beginOfYear(DateUtil.parse(args[1], DatePattern.PURE_DATE_PATTERN));
        // Months are taken from their first day, so a month starting on or before yesterday is
        // included even while it is still running.
        DateTime end = lastFinishedDay(DateUtil.endOfYear(begin));
        List<String> tables = new ArrayList<>();
        for (; begin.isBeforeOrEquals(end); begin = DateUtil.offsetMonth(begin, 1)) {
            String month = begin.toString("yyyyMM");
            if (exists(jsc, MYSQL_MONTH_PRE + month, props.getStr("hdfs.month.fileDir") + "/" + monthFile(month))) {
                tables.add(MYSQL_MONTH_PRE + month);
            }
        }
        save(merge(jsc, tables, Integer.parseInt(args[2])), MYSQL_YEAR_PRE + args[1].substring(0, 4), "hdfs.year.fileDir",
                args[1].substring(0, 4));
    }

    /**
     * All time from every year table into farm_statistics, and into the jzny database.
     */
    public static void statCalculate(String[] args, JavaSparkContext jsc) throws SQLException {
        // Every table whose name matches the year pattern, however many years that is.
        List<String> tables = farmBeanMapper.selectYearTable(MYSQL_YEAR_TABLE_REGEX);
        save(merge(jsc, tables, Integer.parseInt(args[2])), MYSQL_STATISTICS, "hdfs.stat.fileDir", args[1]);
    }

    /**
     * One machine's day from its messages in GPS time order; a message with the GPS time of the
     * one before is a repeat: it counts only in totalRepeat and goes, with its group, to HBase.
     */
    private static Tuple2<String, String> canStatistics(String did, List<String> lines, double mileageLimit) {
        // The repeat check below compares each line only with the kept line before it, so it
        // relies on this order putting equal GPS times next to each other.
        lines.sort(new MyCanComparator());
        int total = 0, realTime = 0, history = 0, repeat = 0, normal = 0;
        int[] qualified = new int[QUALIFIED_CODES.length];
        Double firstMileage = null, lastMileage = null, firstFuel = null, lastFuel = null;
        Long firstWorkTime = null, lastWorkTime = null;
        // runState stays "0" until some message has positive 2602 and 2603.
        String runState = "0", lastGpsTime = null, preGpsTime = null, preLine = null;
        Map<String, Map<String, String>> repeatRows = new HashMap<>();
        for (String line : lines) {
            JSONObject message = JSONObject.parseObject(line);
            String gpsTime = message.getString(GPS_TIME_EN);
            // A repeat is counted only in repeat. The first repeat of a time also records the kept
            // line, so the HBase row holds every copy. For example, three lines at one time give
            // total 1, repeat 2, and transform001 to transform003 with totalRepeat "2".
            if (StrUtil.isNotBlank(gpsTime) && gpsTime.equals(preGpsTime)) {
                Map<String, String> row = repeatRows.get(gpsTime + "_" + did);
                if (null == row) {
                    row = new HashMap<>();
                    row.put(DID, did);
                    row.put(GPS_TIME_EN, gpsTime);
                    repeatRows.put(gpsTime + "_" + did, row);
                    addRepeatLine(row, did, preLine);
                }
                addRepeatLine(row, did, line);
                repeat++;
                continue;
            }
            preGpsTime = gpsTime;
            preLine = line;
            total++;
            // Lines that are neither REALTIME nor HISTORY count only in total.
            if ("REALTIME".equals(message.getString(PARAMS3))) {
                realTime++;
            } else if ("HISTORY".equals(message.getString(PARAMS3))) {
                history++;
            }
            boolean isNormal = false;
            // A message adds 1 to totalNormal however many codes it has, and 1 to each code
            // present and not "NA".
            for (int i = 0; i < QUALIFIED_CODES.length; i++) {
                String value = message.getString(QUALIFIED_CODES[i]);
                if (null != value && !"NA".equals(value)) {
                    qualified[i]++;
                    isNormal = true;
                }
            }
            normal += isNormal ? 1 : 0;
            // First and last positive readings in sorted order; for example, 100 then 120 gives a
            // mileage of 20.
            Double mileage = positive(message.getString("2205"));
            if (null != mileage) {
                firstMileage = null == firstMileage ? mileage : firstMileage;
                lastMileage = mileage;
            }
            Double fuel = positive(message.getString("4023"));
            if (null != fuel) {
                firstFuel = null == firstFuel ? fuel : firstFuel;
                lastFuel = fuel;
            }
            Long workTime = workTime(message);
            if (null != workTime) {
                firstWorkTime = null == firstWorkTime ? workTime : firstWorkTime;
                lastWorkTime = workTime;
            }
            if (null != positive(message.getString("2602")) && null != positive(message.getString("2603"))) {
                runState = "1";
            }
            // A blank GPS time never replaces the last one seen.
            lastGpsTime = StrUtil.blankToDefault(gpsTime, lastGpsTime);
        }
        HbaseUtil.saveHbaseBatch(HBASE_TABLE_REPEAT, HBASE_FAMILY_REPEAT, repeatRows);

        FarmBean bean = new FarmBean();
        bean.setDid(did);
        bean.setTotalData(total);
        bean.setTotalRealTime(realTime);
        bean.setTotalHistory(history);
        bean.setTotalRepeat(repeat);
        bean.setTotalNormal(normal);
        bean.setTotalA(qualified[0]);
        bean.setTotalB(qualified[1]);
        bean.setTotalC(qualified[2]);
        bean.setTotalD(qualified[3]);
        bean.setTotalE(qualified[4]);
        bean.setTotalF(qualified[5]);
        bean.setTotalG(qualified[6]);
        bean.setLastGpsTime(lastGpsTime);
        bean.setRunState(runState);
        // With a single positive reading, the first equals the last and the result is 0.
        if (null != lastFuel) {
            bean.setTotalFuelConsumption(NumberUtil.sub(lastFuel, firstFuel));
        }
        FarmError error = null;
        if (null != lastMileage) {
            bean.setMileage(NumberUtil.sub(lastMileage, firstMileage));
            // For example, readings 500 and 2000 give 1500, an anomaly whenever mileage.limit is
            // below that; the day row still keeps the mileage.
            if (bean.getMileage() < 0 || bean.getMileage() > mileageLimit) {
                error = anomaly(did, runState);
                error.setMileage(bean.getMileage());
                error.setFirstMileage(firstMileage);
                error.setLastMileage(lastMileage);
            }
        }
        if (null != lastWorkTime) {
            long jobTime = lastWorkTime - firstWorkTime;
            bean.setJobTime((int) jobTime);
            // 24 * 60 * 60, the seconds of one day
            if (jobTime < 0 || jobTime > 24 * 60 * 60) {
                // A work time out of range adds to the mileage anomaly when there is one, so a
                // machine yields at most one error row.
                error = null == error ? anomaly(did, runState) : error;
                error.setJobTime(jobTime);
                error.setFirstJobTime(firstWorkTime);
                error.setLastJobTime(lastWorkTime);
            }
        }
        // The second value is null without an anomaly, which the day step's filter relies on.
        return new Tuple2<>(JSONObject.toJSONString(bean), null == error ? null : JSONObject.toJSONString(error));
    }

    private static FarmError anomaly(String did, String runState) {
        FarmError error = new FarmError();
        error.setDid(did);
        error.setRunState(runState);
        return error;
    }

    /**
     * A repeated message in its HBase row: the line as transformNNN, the gateway's hex of it as hexNNN.
     */
    private static void addRepeatLine(Map<String, String> row, String did, String line) {
        // totalRepeat counts the copies before this one, starting at 0 for the first; the suffix
        // is one more, zero-padded: 0 gives 001.
        int copies = Integer.parseInt(row.getOrDefault("totalRepeat", "-1")) + 1;
        String suffix = StrUtil.fillBefore(String.valueOf(copies + 1), '0', 3);
        JSONObject message = JSONObject.parseObject(line);
        row.put("transform" + suffix, line);
        // Keyed by md5(did), the TIME and PARAMS1; a blank result leaves that copy without a hex
        // column.
        String hex = HbaseUtil.getHex(SecureUtil.md5(did) + "_" + message.getString(TIME) + "_" + message.getString(PARAMS1));
        if (StrUtil.isNotBlank(hex)) {
            row.put(HEX + suffix, hex);
        }
        row.put("totalRepeat", String.valueOf(copies));
    }

    /**
     * Null for blank, non-numeric, zero or negative values.
     */
    private static Double positive(String value) {
        if (StrUtil.isNotBlank(value) && NumberUtil.isNumber(value) && Double.parseDouble(value) > 0) {
            return Double.parseDouble(value);
        }
        return null;
    }

    /**
     * Engine work time in seconds: 4118 in whole hours, else 4163 as it is.
     */
    private static Long workTime(JSONObject message) {
        // 4118 wins when positive; for example, 3 gives 10800 seconds. Otherwise a positive 4163
        // is used, and otherwise null.
        String hours = message.getString("4118");
        if (NumberUtil.isLong(hours) && Long.parseLong(hours) > 0) {
            return Long.parseLong(hours) * 60 * 60;
        }
        String seconds = message.getString("4163");
        if (NumberUtil.isLong(seconds) && Long.parseLong(seconds) > 0) {
            return Long.parseLong(seconds);
        }
        return null;
    }

    /**
     * The split job corrections of the day (latest update first applied last): each earlier day
     * that such a job ended on gets its machine's job columns again from farm_work.
     */
    private static void fixSplitDays(JavaSparkContext jsc, String day) {
        String fixDir = FormatDirUtil.getFixDir(day);
        // Without a folder of fixes for the day there is nothing to correct.
        if (!pathExists(jsc, fixDir)) {
            return;
        }
        List<String> fixes = new ArrayList<>(jsc.textFile(fixDir).collect());
        fixes.sort(new MyFixComparator());
        // Holds did_endDay pairs, so only the first fix in sorted order for each machine and day
        // is applied.
        Set<String> done = new LinkedHashSet<>();
        for (String line : fixes) {
            JSONObject fix = JSONObject.parseObject(line);
            String did = fix.getString(DID);
            // The first 8 characters of endtime; for example, 20200913093000 gives 20200913.
            String endDay = StrUtil.subPre(fix.getString("endtime"), 8);
            String table = MYSQL_DAY_PRE + endDay;
            // The day is skipped when the did is blank, the end day is shorter than 8 characters
            // or not before this day (yyyyMMdd compares as text), the pair is already done, or the
            // day table is missing.
            if (StrUtil.isBlank(did) || StrUtil.length(endDay) < 8 || endDay.compareTo(day) >= 0
                    || !done.add(did + "_" + endDay) || null == farmBeanMapper.checkTableExist(table)) {
                continue;
            }
            // The machine's existing row, or an empty bean when the day has none.
            FarmBean row = farmBeanMapper.selectAll(table).stream().filter(bean -> did.equals(bean.getDid()))
                    .findFirst().orElseGet(FarmBean::new);
            row.setDid(did);
            // The job's non-null properties overwrite the row's; with several jobs, the last one's
            // value wins for each property.
            farmWorkNjMapper.selectTotalStatus(dayStart(endDay, 0), dayStart(endDay, 1)).stream()
                    .filter(job -> did.equals(job.getDid()))
                    .forEach(job -> BeanUtil.copyProperties(job, row, CopyOptions.create().ignoreNullValue()));
            farmBeanMapper.insertFarmBean(table, CollUtil.newArrayList(row));
        }
    }

    /**
     * The finished days from begin to end that have a table, restoring a missing one from its backup.
     */
    private static List<String> dayTables(JavaSparkContext jsc, DateTime begin, DateTime end) {
        List<String> tables = new ArrayList<>();
        // For example, if today is 2020-04-15, the week of 13 to 19 April yields only 13 and 14.
        for (end = lastFinishedDay(end); begin.isBeforeOrEquals(end); begin = DateUtil.offsetDay(begin, 1)) {
            String day = begin.toString(DatePattern.PURE_DATE_PATTERN);
            if (exists(jsc, MYSQL_DAY_PRE + day, FormatDirUtil.getWorkDir(day))) {
                tables.add(MYSQL_DAY_PRE + day);
            }
        }
        return tables;
    }

    private static boolean pathExists(JavaSparkContext jsc, String path) {
        try {
            return FileSystem.get(jsc.hadoopConfiguration()).exists(new Path(path));
        } catch (IOException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    private static DateTime lastFinishedDay(DateTime end) {
        // Yesterday's 00:00 in local time; a later end is pulled back to it.
        DateTime yesterday = DateUtil.offsetDay(DateUtil.beginOfDay(new Date()), -1);
        return end.isAfter(yesterday) ? yesterday : end;
    }

    private static boolean exists(JavaSparkContext jsc, String table, String backup) {
        if (null != farmBeanMapper.checkTableExist(table)) {
            return true;
        }
        // Any exception from the backup check logs the table and returns false, so the table is
        // left out of the sum.
        try {
            CheckFileExist.checkTableFileExist(jsc, table, backup);
            return true;
        } catch (Exception e) {
            StaticLog.error("跳过统计表：{}，{}", table, e.getMessage());
            return false;
        }
    }

    /**
     * The tables' rows summed by did.
     */
    private static JavaPairRDD<String, String> merge(JavaSparkContext jsc, List<String> tables, int numPartitions) {
        // One partition per table, and at least one for an empty list; rows keyed by did are then
        // reduced into numPartitions.
        return jsc.parallelize(tables, Math.max(1, tables.size())).flatMapToPair(table -> {
            List<Tuple2<String, String>> rows = new ArrayList<>();
            farmBeanMapper.selectAll(table).forEach(bean -> rows.add(new Tuple2<>(bean.getDid(), JSONObject.toJSONString(bean))));
            return rows.iterator();
        }).reduceByKey(Calculate::mergeFarmBean, numPartitions);
    }

    /**
     * Numbers are added; of the texts (lastGpsTime, runState) the larger is kept.
     */
    private static String mergeFarmBean(String left, String right) {
        // For example, mileage 20 and 30 give 50. Between lastGpsTime 20200413082000 and
        // 20200414090000 the later is kept, and between runState "0" and "1" the "1" is kept. A
        // key missing on the left takes the right's value. When the left holds text and the right
        // does not, the left is kept.
        JSONObject sum = JSONObject.parseObject(left);
        JSONObject.parseObject(right).forEach((key, value) -> {
            Object before = sum.get(key);
            if (value instanceof Number && before instanceof Number) {
                sum.put(key, NumberUtil.add((Number) before, (Number) value));
            } else if (!(before instanceof String) || (value instanceof String && ((String) value).compareTo((String) before) > 0)) {
                sum.put(key, value);
            }
        });
        return sum.toJSONString();
    }

    /**
     * The rows into a new table (the all-time ones also into the jzny database) and a backup.
     */
    private static void save(JavaPairRDD<String, String> rows, String table, String backupDirKey, String backupFile) throws SQLException {
        // The table is created before any partition inserts into it.
        MysqlUtil.createFarmTables(table);
        rows.mapPartitionsToPair(part -> {
            List<Tuple2<String, String>> lines = new ArrayList<>();
            List<FarmBean> beans = new ArrayList<>();
            part.forEachRemaining(tp -> {
                beans.add(JSONObject.parseObject(tp._2, FarmBean.class));
                lines.add(tp);
            });
            // An empty partition inserts nothing and adds nothing to the backup.
            if (beans.isEmpty()) {
                return lines.iterator();
            }
            // The all-time rows are converted to FarmStat and go to both farm_statistics and jzny.
            if (MYSQL_STATISTICS.equals(table)) {
                List<FarmStat> stats = BeanUtil.copyToList(beans, FarmStat.class);
                farmStatMapper.insertFromList(table, stats);
                jznyMapper.replaceInAll(stats);
            } else {
                farmBeanMapper.insertFarmBean(table, beans);
            }
            return lines.iterator();
        }).repartition(1).saveAsHadoopFile(props.getStr(backupDirKey), String.class, String.class, SparkOutputFormat.class, fileName(backupFile));
    }

    private static JobConf fileName(String fileName) {
        JobConf jobConf = new JobConf();
        // Read under the key fileName by the SparkOutputFormat that receives this JobConf.
        jobConf.set("fileName", fileName);
        return jobConf;
    }

    private static String monthFile(String month) {
        // For example, 202004 gives 2020/202004.
        return month.substring(0, 4) + "/" + month;
    }

    /**
     * yyyy-MM-dd 00:00:00 of the day offset days after day (yyyyMMdd).
     */
    private static String dayStart(String day, int offset) {
        // For example, ("20200914", 1) gives 2020-09-15 00:00:00.
        return DateUtil.offsetDay(DateUtil.parse(day, DatePattern.PURE_DATE_PATTERN), offset).toString(DatePattern.NORM_DATETIME_PATTERN);
    }
}
