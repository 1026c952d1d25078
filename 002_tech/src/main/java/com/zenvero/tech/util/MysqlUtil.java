/*
 * Builds per-period MySQL tables for daily, weekly, monthly, yearly and summary device statistics
 * and alarm data, one table per call. Each public method follows the same three steps: it builds a
 * JDBC URL with credentials from the Props keys mysql.url, mysql.username and mysql.password,
 * drops the target table if it exists, then creates it again with a fixed column layout. The
 * methods share no state and can be called in any order. Each call opens its own connection and
 * closes it on return, and any existing table of the same name loses its rows.
 */
package com.zenvero.tech.util;

import cn.hutool.setting.dialect.Props;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Mysql 工具类
 */
public class MysqlUtil {

    /**
     * Recreates the daily per-device status table named "day_" plus day, such as day_20240101 for
     * day "20240101". The day text goes into the SQL unquoted, so the resulting name must be a
     * valid MySQL identifier.
     */
    public static void createDayStatusTable(Props config, String day) throws SQLException {
        // The URL must contain a '?' followed by at least one parameter; with no '?', split yields
        // one element and split[1] throws ArrayIndexOutOfBoundsException before any connection is
        // made.
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        // The connection is closed by try-with-resources even if a statement throws, and the
        // SQLException still reaches the caller.
        try (Connection conn = DriverManager.getConnection(url)) {

            String tb_day = "day_" + day;
            String dropSql = "drop table if exists " + tb_day;
            // The drop runs before the create, so calling this again for the same day empties the
            // table. If the CREATE below fails, the drop has already happened and the table is
            // left missing.
            conn.createStatement().executeUpdate(dropSql);

            // did is a binary varchar primary key, so device ids compare case-sensitively and each
            // device has at most one row. chargeList and journeyList are text columns, and
            // lastGpsTime is kept as a string of up to 20 characters.
            String sql = "CREATE TABLE "
                + tb_day + " ("
                + "did varchar(40) binary PRIMARY KEY, "
                + "alarm int, "
                + "averageSpeed double, "
                + "charge int, "
                + "chargeList mediumtext, "
                + "chargeTime int, "
                + "firstCharge int, "
                + "lastCharge int, "
                + "electricQuantity double, "
                + "energy double, "
                + "firstMileage double, "
                + "journeyList longtext, "
                + "journeyMileage double, "
                + "lastMileage double, "
                + "mileage double, "
                + "numSpeed int, "
                + "runTime int, "
                + "sumSpeed double, "
                + "totalHistory int, "
                + "totalLinkStatus int, "
                + "totalMileage double, "
                + "totalRealtime int, "
                + "totalTermin int, "
                + "totalTermout int, "
                + "totalRepeat int, "
                + "lastGpsTime varchar(20) "
                + ")ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";
            // The result of executeUpdate is ignored; success is shown only by the absence of an
            // exception.
            conn.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Recreates the daily alarm table "alarm_day_" plus day, which holds one row per device and
     * alarm code.
     */
    public static void createAlarmDayTable(Props config, String day) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        // Builds the URL in the same way as the other methods, with the same need for a '?' in
        // mysql.url.
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            // The trailing spaces before the semicolon have no effect; the name is just the prefix
            // and the day text.
            String tb_alarm = "alarm_day_" + day  ;
            String dropSql = "drop table if exists " + tb_alarm;
            conn.createStatement().executeUpdate(dropSql);
            // The composite primary key (did, code) keeps one row per device and code, with total
            // and the last* columns describing the latest alarm of that code. MySQL makes
            // primary-key columns NOT NULL even though it is not written here. Inside the
            // alarmList column comment, the Java "\\n" becomes the two characters \n in the SQL
            // literal, which MySQL reads as a newline.
            String sql = "CREATE TABLE " + tb_alarm + " ( "
                + " `did` varchar(17) binary COMMENT '设备编号',"
                + "`code` varchar(32)  COMMENT '内部报警编码',"
                + "`level` int(11)  COMMENT '报警级别',"
                + "`name` varchar(100)  COMMENT '内部报警名称',"
                + "`total` int(11)  COMMENT '相同类型报警，报警数目',"
                + "`lastTime` datetime  COMMENT '相同报警，最后报警时间',"
                + "`lastAddress` varchar(200)  COMMENT '相同报警，最后位置信息',"
                + "`lastLon` double  COMMENT '相同报警，最后经度',"
                + "`lastLat` double  COMMENT '相同报警，最后纬度',"
                + "`updateTime` datetime  COMMENT '最后更新时间',"
                + "`alarmList` longtext COMMENT 'alarmList存储内容[\\n{\\n  \"startLat\": 30.656304,\\n  \"endLat\": 30.656304,\\n  \"startLon\": 104.128904,\\n  \"endLon\": 104.128904,\\n  \"startTime\": \"20170725101116\",\\n  \"endTime\": \"20170725101116\"\\n},\\n{}...\\n]',"
                + "PRIMARY KEY (`did`, `code`)"
                + ") COMMENT='当日设备报警信息' ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";

            // Runs the CREATE on a new Statement from the same connection that ran the drop.
            conn.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Recreates the daily per-vehicle alarm table "car_alarm_day_" plus day. It keeps no alarm
     * code, so each device has a single summary row.
     */
    public static void createCarAlarmDayTable(Props config, String day) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            // The name has the car_ prefix, so it never clashes with the alarm_day_ table that
            // createAlarmDayTable builds for the same day.
            String tb_alarm = "car_alarm_day_" + day  ;
            String dropSql = "drop table if exists " + tb_alarm;
            conn.createStatement().executeUpdate(dropSql);
            // The primary key is did alone, so all codes for a device fold into one row. alarmList
            // and updateTime match the per-code daily table.
            String sql = "CREATE TABLE " + tb_alarm + " ( "
                + " `did` varchar(17) binary COMMENT '设备编号',"
                + "`total` int(11)  COMMENT '车辆报警数目',"
                + "`lastTime` datetime  COMMENT '最后报警时间',"
                + "`lastAddress` varchar(200)  COMMENT '最后报警位置信息',"
                + "`lastLon` double  COMMENT '最后报警经度',"
                + "`lastLat` double  COMMENT '最后报警纬度',"
                + "`updateTime` datetime  COMMENT '最后更新时间',"
                + "`alarmList` longtext COMMENT 'alarmList存储内容[\\n{\\n  \"startLat\": 30.656304,\\n  \"endLat\": 30.656304,\\n  \"startLon\": 104.128904,\\n  \"endLon\": 104.128904,\\n  \"startTime\": \"20170725101116\",\\n  \"endTime\": \"20170725101116\"\\n},\\n{}...\\n]',"
                + "PRIMARY KEY (`did`)"
                + ") COMMENT='当日车辆报警信息' ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";

            conn.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Recreates the table "errorMileageStatus_" plus day, which records mileage readings per
     * device.
     */
    public static void createErrorMileageTable(Props config, String day) throws SQLException {
        String url = config.getStr("mysql.url");

        String[] split = url.split("\\?");
        // Builds the same credential-bearing URL as the other methods.
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String tb_errorMileage = "errorMileageStatus_" + day;
            String dropSql = "drop table if exists " + tb_errorMileage;
            conn.createStatement().executeUpdate(dropSql);

            // No primary key or unique index is declared, so the table accepts several rows for
            // the same did, unlike day_ and the alarm tables.
            String sql = "CREATE TABLE "
                + tb_errorMileage + " ("
                + "did varchar(40) binary, "
                + "firstMileage double, "
                + "lastMileage double, "
                + "mileage double,"
                + "journeyMileage double"
                + ") ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";
            conn.createStatement().executeUpdate(sql);
        }

    }

    /**
     * Recreates the weekly statistics table "week_" plus monDay. The caller supplies the date text
     * that labels the week.
     */
    public static void createWeekTables(Props config, String monDay) throws SQLException {
        String url = config.getStr("mysql.url");

        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            // Only the prefix is added here, so monDay must keep the name a valid unquoted
            // identifier.
            String tb_week = "week_" + monDay;
            String dropSql = "drop table if exists " + tb_week;
            conn.createStatement().executeUpdate(dropSql);

            // did is the primary key, so there is one row per device for the week. This layout has
            // no lastGpsTime column and stores runDays as double, while the month and year layouts
            // include lastGpsTime and store runDays as bigint, so code that copies rows between
            // these tables has to allow for both differences.
            String sql = "CREATE TABLE " + tb_week + "(did varchar(17) binary," +
                " alarm bigint(20), averageCharge double, averageChargeTime double, averageElectricQuantity double, averageEnergy double, " +
                "averageHistory double, averageLinkStatus double, averageMileage double, averageRealtime double, averageSpeed double, " +
                "averageTermin double, averageTermout double, charge bigint(20), chargeTime bigint(20), electricQuantity double, energy double, " +
                "mileage double, numSpeed bigint(20), runDays double, runTime bigint(20), stopDays bigint(20), sumSpeed double, " +
                "totalHistory bigint(20), totalLinkStatus bigint(20), totalMileage double,totalRealtime bigint(20), totalTermin bigint(20), " +
                "totalTermout bigint(20), PRIMARY KEY (`did`) ) ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";
            conn.createStatement().executeUpdate(sql);

        }


    }

    /**
     * Recreates the weekly per-code alarm table "alarm_week_" plus monDay, keyed like the daily
     * one but without updateTime or alarmList.
     */
    public static void createAlarmWeekTable(Props config, String monDay) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String tb_week = "alarm_week_" + monDay;
            String dropSql = "drop table if exists " + tb_week;
            conn.createStatement().executeUpdate(dropSql);

            // Because the table was just dropped, "if not exists" matters only if another session
            // creates the same name between the two statements. datetime(0) stores whole seconds.
            String sql = "CREATE TABLE if not exists " + tb_week + " ( "
                + " `did` varchar(17) binary NOT NULL COMMENT '设备编号',"
                + " `code` varchar(32) NOT NULL COMMENT '内部报警编码',"
                + " `level` int(11) DEFAULT NULL COMMENT '报警级别',"
                + " `name` varchar(100) DEFAULT NULL COMMENT '内部报警名称',"
                + " `total` int(11) DEFAULT NULL COMMENT '相同类型报警，报警数目',"
                + " `lastTime` datetime(0) DEFAULT NULL COMMENT '相同报警，最后报警时间',"
                + " `lastAddress` varchar(200) DEFAULT NULL COMMENT '相同报警，最后位置信息',"
                + " `lastLon` double DEFAULT NULL COMMENT '相同报警，最后经度',"
                + " `lastLat` double DEFAULT NULL COMMENT '相同报警，最后纬度',"
                + "PRIMARY KEY (`did`, `code`) ) ENGINE = InnoDB COMMENT = '本周设备报警信息' CHARACTER SET = utf8 COLLATE = utf8_general_ci";

            // Any SQLException from the create propagates after the connection closes.
            conn.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Recreates the weekly per-vehicle alarm table "car_alarm_week_" plus monDay, with one summary
     * row per device.
     */
    public static void createCarAlarmWeekTable(Props config, String monDay) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String tb_week = "car_alarm_week_" + monDay;
            String dropSql = "drop table if exists " + tb_week;
            conn.createStatement().executeUpdate(dropSql);

            // Mirrors the daily vehicle layout without updateTime and alarmList; the key is did
            // only.
            String sql = "CREATE TABLE if not exists " + tb_week + " ( "
                + " `did` varchar(17) binary NOT NULL COMMENT '设备编号',"
                + " `total` int(11) DEFAULT NULL COMMENT '车辆报警数目',"
                + " `lastTime` datetime(0) DEFAULT NULL COMMENT '最后报警时间',"
                + " `lastAddress` varchar(200) DEFAULT NULL COMMENT '最后报警位置信息',"
                + " `lastLon` double DEFAULT NULL COMMENT '最后报警经度',"
                + " `lastLat` double DEFAULT NULL COMMENT '最后报警纬度',"
                + "PRIMARY KEY (`did`) ) ENGINE = InnoDB COMMENT = '本周设备车辆报警信息' CHARACTER SET = utf8 COLLATE = utf8_general_ci";

            conn.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Recreates a monthly statistics table whose whole name comes from the caller, so no prefix is
     * added and monthTname alone must be a valid identifier.
     */
    public static void createMonthTables(Props config, String monthTname) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            // The caller's name is used directly in both the drop and the create, so they always
            // refer to the same table.
            String dropSql = "drop table if exists " + monthTname;
            conn.createStatement().executeUpdate(dropSql);

            // Same columns as the year layout, with did as the primary key, one row per device per
            // month.
            String sql = "CREATE TABLE if not exists " + monthTname + "(did varchar(17) binary," +
                " alarm bigint(20), averageCharge double, averageChargeTime double, averageElectricQuantity double," +
                " averageEnergy double, averageHistory double, averageLinkStatus double, averageMileage double," +
                " averageRealtime double, averageSpeed double, averageTermin double, averageTermout double," +
                " charge bigint(20), chargeTime bigint(20), electricQuantity double, energy double," +
                " lastGpsTime varchar(20), mileage double, numSpeed bigint(20), runDays bigint(20)," +
                " runTime bigint(20), stopDays bigint(20), sumSpeed double, totalHistory bigint(20),"
                + " totalLinkStatus bigint(20), totalMileage double,totalRealtime bigint(20), totalTermin bigint(20),"
                + " totalTermout bigint(20), PRIMARY KEY (`did`) ) ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";
            conn.createStatement().executeUpdate(sql);

        }
    }

    /**
     * Recreates a monthly per-code alarm table named entirely by the caller.
     */
    public static void createAlarmMonthTable(Props config, String monthTname) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String dropSql = "drop table if exists " + monthTname;
            conn.createStatement().executeUpdate(dropSql);

            // The key (did, code) gives one row per device and alarm code. The table COMMENT
            // literal is followed directly by CHARACTER SET with no space, which MySQL accepts
            // after a closing quote.
            String sql = "CREATE TABLE if not exists " + monthTname + " ( "
                + " `did` varchar(17) binary NOT NULL COMMENT '设备编号',"
                + " `code` varchar(32) NOT NULL COMMENT '内部报警编码',"
                + " `level` int(11) DEFAULT NULL COMMENT '报警级别',"
                + " `name` varchar(100) DEFAULT NULL COMMENT '内部报警名称',"
                + " `total` int(11) DEFAULT NULL COMMENT '相同类型报警，报警数目',"
                + " `lastTime` datetime(0) DEFAULT NULL COMMENT '相同报警，最后报警时间',"
                + " `lastAddress` varchar(200) DEFAULT NULL COMMENT '相同报警，最后位置信息',"
                + " `lastLon` double DEFAULT NULL COMMENT '相同报警，最后经度',"
                + " `lastLat` double DEFAULT NULL COMMENT '相同报警，最后纬度',"
                + "PRIMARY KEY (`did`, `code`) ) ENGINE = InnoDB COMMENT = '当月设备报警信息'"
                + "CHARACTER SET = utf8 COLLATE = utf8_general_ci";

            conn.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Recreates a monthly per-vehicle alarm table named entirely by the caller, with one row per
     * device.
     */
    public static void createCarAlarmMonthTable(Props config, String monthTname) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String dropSql = "drop table if exists " + monthTname;
            conn.createStatement().executeUpdate(dropSql);

            // The columns match the weekly vehicle layout; only the table comment differs.
            String sql = "CREATE TABLE if not exists " + monthTname + " ( "
                + " `did` varchar(17) binary NOT NULL COMMENT '设备编号',"
                + " `total` int(11) DEFAULT NULL COMMENT '车辆报警数目',"
                + " `lastTime` datetime(0) DEFAULT NULL COMMENT '最后报警时间',"
                + " `lastAddress` varchar(200) DEFAULT NULL COMMENT '最后报警位置信息',"
                + " `lastLon` double DEFAULT NULL COMMENT '最后报警经度',"
                + " `lastLat` double DEFAULT NULL COMMENT '最后报警纬度',"
                + "PRIMARY KEY (`did`) ) ENGINE = InnoDB COMMENT = '当月车辆报警信息'"
                + "CHARACTER SET = utf8 COLLATE = utf8_general_ci";

            conn.createStatement().executeUpdate(sql);
        }
    }


    /**
     * Recreates a yearly statistics table whose full name the caller passes as tb_year.
     */
    public static void createYearTables(Props config, String tb_year) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String dropSql = "drop table if exists " + tb_year;
            conn.createStatement().executeUpdate(dropSql);

            // The columns are the same as in createMonthTables, so monthly and yearly rows share
            // one shape keyed by did.
            String sql = "CREATE TABLE " + tb_year + "(did varchar(17) binary," +
                "alarm bigint(20), averageCharge double, averageChargeTime double, averageElectricQuantity double," +
                " averageEnergy double, averageHistory double, averageLinkStatus double, averageMileage double," +
                " averageRealtime double, averageSpeed double, averageTermin double, averageTermout double," +
                " charge bigint(20), chargeTime bigint(20), electricQuantity double, energy double," +
                " lastGpsTime varchar(20), mileage double, numSpeed bigint(20), runDays bigint(20)," +
                " runTime bigint(20), stopDays bigint(20), sumSpeed double, totalHistory bigint(20),"
                + " totalLinkStatus bigint(20), totalMileage double,totalRealtime bigint(20), totalTermin bigint(20),"
                + " totalTermout bigint(20), PRIMARY KEY (`did`) ) ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";
            conn.createStatement().executeUpdate(sql);

        }
    }

    /**
     * Recreates a yearly per-code alarm table named by the caller.
     */
    public static void createAlarmYearTable(Props config, String yearTname) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String dropSql = "drop table if exists " + yearTname;
            conn.createStatement().executeUpdate(dropSql);

            // Plain datetime without a precision argument, like the daily tables. COMMENT is
            // placed before ENGINE here, and MySQL accepts table options in any order.
            String sql= "CREATE TABLE " + yearTname + " ( "
                + " `did` varchar(17) binary NOT NULL COMMENT '设备编号',"
                + "`code` varchar(32) NOT NULL COMMENT '内部报警编码',"
                + "`level` int(11) DEFAULT NULL COMMENT '报警级别',"
                + "`name` varchar(100) DEFAULT NULL COMMENT '内部报警名称',"
                + "`total` int(11) DEFAULT NULL COMMENT '相同类型报警，报警数目',"
                + "`lastTime` datetime DEFAULT NULL COMMENT '相同报警，最后报警时间',"
                + "`lastAddress` varchar(200) DEFAULT NULL COMMENT '相同报警，最后位置信息',"
                + "`lastLon` double DEFAULT NULL COMMENT '相同报警，最后经度',"
                + "`lastLat` double DEFAULT NULL COMMENT '相同报警，最后纬度',"
                + "PRIMARY KEY (`did`, `code`) ) COMMENT='当年设备报警信息'"
                + "ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";
            conn.createStatement().executeUpdate(sql);

        }
    }

    /**
     * Recreates a yearly per-vehicle alarm table named by the caller, keyed by did only.
     */
    public static void createCarAlarmYearTable(Props config, String yearTname) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String dropSql = "drop table if exists " + yearTname;
            conn.createStatement().executeUpdate(dropSql);

            // The layout matches the other vehicle summary tables, without updateTime or
            // alarmList.
            String sql= "CREATE TABLE " + yearTname + " ( "
                + " `did` varchar(17) binary NOT NULL COMMENT '设备编号',"
                + "`total` int(11) DEFAULT NULL COMMENT '车辆报警数目',"
                + "`lastTime` datetime DEFAULT NULL COMMENT '最后报警时间',"
                + "`lastAddress` varchar(200) DEFAULT NULL COMMENT '最后报警位置信息',"
                + "`lastLon` double DEFAULT NULL COMMENT '最后报警经度',"
                + "`lastLat` double DEFAULT NULL COMMENT '最后报警纬度',"
                + "PRIMARY KEY (`did`) ) COMMENT='当年车辆报警信息'"
                + "ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci";
            conn.createStatement().executeUpdate(sql);

        }
    }


    /**
     * Recreates a per-code alarm summary table whose full name the caller supplies, with the same
     * layout as the week, month and year alarm tables.
     */
    public static void createAlarmStatTable(Props config, String stat_tb_name) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String dropSql = "drop table if exists " + stat_tb_name;
            conn.createStatement().executeUpdate(dropSql);

            // The composite key (did, code) means that inserting the same pair twice fails unless
            // the caller uses an upsert form.
            String sql = "CREATE TABLE " + stat_tb_name + " ( "
                    + " `did` varchar(17) binary NOT NULL COMMENT '设备编号',"
                    + " `code` varchar(32) NOT NULL COMMENT '内部报警编码',"
                    + " `level` int(11) DEFAULT NULL COMMENT '报警级别',"
                    + " `name` varchar(100) DEFAULT NULL COMMENT '内部报警名称',"
                    + " `total` int(11) DEFAULT NULL COMMENT '相同类型报警，报警数目',"
                    + " `lastTime` datetime DEFAULT NULL COMMENT '相同报警，最后报警时间',"
                    + " `lastAddress` varchar(200) DEFAULT NULL COMMENT '相同报警，最后位置信息',"
                    + " `lastLon` double DEFAULT NULL COMMENT '相同报警，最后经度',"
                    + " `lastLat` double DEFAULT NULL COMMENT '相同报警，最后纬度',"
                    + "PRIMARY KEY (`did`, `code`) ) ENGINE = InnoDB COMMENT='当日设备报警信息'"
                    + " CHARACTER SET = utf8 COLLATE = utf8_general_ci";

            conn.createStatement().executeUpdate(sql);
        }

    }

    /**
     * Recreates a per-vehicle alarm summary table named by the caller.
     */
    public static void createCarAlarmStatTable(Props config, String stat_tb_name) throws SQLException {
        String url = config.getStr("mysql.url");
        String[] split = url.split("\\?");
        url = split[0] + "?user=" + config.getStr("mysql.username") + "&password=" + config.getStr("mysql.password") + "&" + split[1];
        try (Connection conn = DriverManager.getConnection(url)) {

            String dropSql = "drop table if exists " + stat_tb_name;
            conn.createStatement().executeUpdate(dropSql);

            // With did as the only key, a second row for the same device fails unless the caller
            // updates the existing row.
            String sql = "CREATE TABLE " + stat_tb_name + " ( "
                + " `did` varchar(17) binary NOT NULL COMMENT '设备编号',"
                + " `total` int(11) DEFAULT NULL COMMENT '车辆报警数目',"
                + " `lastTime` datetime DEFAULT NULL COMMENT '最后报警时间',"
                + " `lastAddress` varchar(200) DEFAULT NULL COMMENT '最后报警位置信息',"
                + " `lastLon` double DEFAULT NULL COMMENT '最后报警经度',"
                + " `lastLat` double DEFAULT NULL COMMENT '最后报警纬度',"
                + "PRIMARY KEY (`did`) ) ENGINE = InnoDB COMMENT='车辆报警汇总信息' CHARACTER SET = utf8 COLLATE = utf8_general_ci";

            // The final CREATE; once it returns, the try-with-resources block closes the
            // connection.
            conn.createStatement().executeUpdate(sql);
        }

    }
}
