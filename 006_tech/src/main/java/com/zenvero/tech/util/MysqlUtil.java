/*
 * Creates MySQL tables over plain JDBC: two for per-device farm statistics and one for per-day
 * error records. Each method reads the connection URL and credentials from props, which comes from
 * SparkApp, and puts the user and password into the URL query. It then opens one connection, drops
 * any table with the target name and creates it again, so every call wipes the rows held there.
 * The methods share nothing except props, and none has to run before another.
 */
package com.zenvero.tech.util;

import com.zenvero.tech.spark.SparkApp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Extends SparkApp; the code shown here uses it only for props.
 */
public class MysqlUtil extends SparkApp {
    /**
     * Creates the daily statistics table with one row per did, because did is the primary key;
     * unlike createFarmTables it also has the totalRealTime, totalHistory and totalRepeat message
     * counters.
     */
    public static void createFarmDayTables(String tableName) throws SQLException {
        //处理mysql 连接参数
        String url = props.getStr("mysql.url");
        // The URL must contain a '?'. Without one, split has a single element and split[1] throws
        // ArrayIndexOutOfBoundsException; anything after a second '?' is dropped.
        String[] split = url.split("\\?");
        //添加用户名、密码
        url = split[0] + "?user=" + props.getStr("mysql.username") + "&password=" + props.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {
            String dropSql = "drop table if exists " + tableName;
            // Dropping first lets the CREATE TABLE below succeed when the table already exists, at
            // the cost of its rows.
            conn.createStatement().executeUpdate(dropSql);
            // Apart from did, the columns hold cumulative totals and pass counts, and their
            // COMMENT texts give the units.
            String sql = "CREATE TABLE " + tableName + "(did varchar(32) PRIMARY KEY , jobArea double, jobTime int, mileage double" +
                    ", totalDepth double COMMENT '累计深松深度',totalPercentOfPass double COMMENT '累计作业合格率',totalPositionsSum int COMMENT '累计深松点位数', " +
                    "totalDryingWeight double COMMENT '累计烘干总重量(吨)',totalBundleWeight double COMMENT '累计打捆总重量(千克)',totalBundles int COMMENT '累计打捆个数(个)',totalDose double COMMENT '累计喷药量(升)',totalFertilization double COMMENT '累计施肥总重量(千克)',totalPlotYield double COMMENT '累计小麦产量(千克)',totalJobMileage double COMMENT '累计作业里程(米)',totalDidJobMileage double COMMENT '累计设备作业里程(米)',totalFuelConsumption double COMMENT '累计油耗(升)'" +
                    ",totalRealTime int COMMENT '累计实时消息(条)',totalHistory int COMMENT '累计补传消息(条)',totalRepeat int COMMENT '累计重复数据(条)'" +
                    ",totalData   int COMMENT '上传总数据条数',totalNormal int COMMENT '累计-合格数据条数',totalA int COMMENT '发动机转速-合格数据条数',totalB int COMMENT '机油压力-合格数据条数',totalC int COMMENT '发动机工作时间-合格数据条数',totalD int COMMENT '燃油消耗总量-合格数据条数',totalE int COMMENT '每小时油耗-合格数据条数',totalF int COMMENT '发动机实际扭矩百分比-合格数据条数',totalG int COMMENT '行驶总里程-合格数据条数'" +
                    ",lastGpsTime varchar(20)  COMMENT '设备最后定位时间',runState varchar(10)" +
                    ")ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic";
            conn.createStatement().executeUpdate(sql);
        }
    }
    /**
     * Follows the same steps as createFarmDayTables, but this table lacks the three message
     * counters.
     */
    public static void createFarmTables(String tableName) throws SQLException {
        //处理mysql 连接参数
        String url = props.getStr("mysql.url");
        // This needs the same '?' in mysql.url as above, or split[1] fails.
        String[] split = url.split("\\?");
        //添加用户名、密码
        url = split[0] + "?user=" + props.getStr("mysql.username") + "&password=" + props.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {
            String dropSql = "drop table if exists " + tableName;
            conn.createStatement().executeUpdate(dropSql);
            String sql = "CREATE TABLE " + tableName + "(did varchar(32) PRIMARY KEY , jobArea double, jobTime int, mileage double" +
                    ", totalDepth double COMMENT '累计深松深度', totalPercentOfPass double COMMENT '累计作业合格率', totalPositionsSum int COMMENT '累计深松点位数', " +
                    "totalDryingWeight double COMMENT '累计烘干总重量(吨)',totalBundleWeight double COMMENT '累计打捆总重量(千克)', totalBundles int COMMENT '累计打捆个数(个)',totalDose double COMMENT '累计喷药量(升)',totalFertilization double COMMENT '累计施肥总重量(千克)',totalPlotYield double COMMENT '累计小麦产量(千克)',totalJobMileage double COMMENT '累计作业里程(米)',totalDidJobMileage double COMMENT '累计设备作业里程(米)',totalFuelConsumption double COMMENT '累计油耗(升)'" +
                    ",totalData   int COMMENT '上传总数据条数',totalNormal int COMMENT '累计-合格数据条数',totalA int COMMENT '发动机转速-合格数据条数',totalB int COMMENT '机油压力-合格数据条数',totalC int COMMENT '发动机工作时间-合格数据条数',totalD int COMMENT '燃油消耗总量-合格数据条数',totalE int COMMENT '每小时油耗-合格数据条数',totalF int COMMENT '发动机实际扭矩百分比-合格数据条数',totalG int COMMENT '行驶总里程-合格数据条数'" +
                    ",lastGpsTime varchar(20)  COMMENT '设备最后定位时间',runState varchar(10)" +
                    ")ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic";
            conn.createStatement().executeUpdate(sql);
        }
    }

    /***
     * 创建异常表
     * @param dayTime
     * @throws SQLException
     */
    public static void createErrorTables(String dayTime) throws SQLException {
        //处理mysql 连接参数
        String url = props.getStr("mysql.url");
        String pre = props.getStr("mysql.error.table.prefix");
        // The table name is the configured prefix followed by dayTime, so a prefix err_ and a
        // dayTime d1 give err_d1: one table per distinct dayTime value.
        String tableName = pre + dayTime;
        String[] split = url.split("\\?");
        //添加用户名、密码
        url = split[0] + "?user=" + props.getStr("mysql.username") + "&password=" + props.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {
            String dropSql = "drop table if exists " + tableName;
            conn.createStatement().executeUpdate(dropSql);
            // Column names are backtick-quoted. Mileage, jobArea and jobTime each come with first
            // and last variants, and the job times are stored as bigint.
            String sql = "CREATE TABLE " + tableName +
                    " (`did` varchar(32) PRIMARY KEY " +
                    ",`mileage` double " +
                    ",`firstMileage` double " +
                    ",`runState` varchar(10) " +
                    ",`lastMileage` double " +
                    ",`jobArea` double " +
                    ",`firstJobArea` double " +
                    ",`lastJobArea` double " +
                    ",`jobTime` bigint(20) " +
                    ",`firstJobTime` bigint(20) " +
                    ",`lastJobTime` bigint(20) )" +
                    "ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic";
            // Runs on the same connection after the drop has finished, so no earlier table with
            // this name survives.
            conn.createStatement().executeUpdate(sql);
        }
    }

}
