package com.zenvero.tech.util;

/**
 * Tags, keys, tables and settings names of the farm statistics.
 */
public class Constants {
    public static final String ALL = "All";
    public static final String DAY = "Day";
    public static final String WEEK = "Week";
    public static final String MONTH = "Month";
    public static final String YEAR = "Year";
    public static final String STAT = "Stat";

    /**
     * HBase: the gateway's raw messages (row key md5(did)_TIME_params1, column hex) and the
     * repeated messages of a day (row key GPSDateTime_did).
     */
    public static final String HBASE_TABLE_GATEWAY = "farm_gateway";
    public static final String LOG = "log";
    public static final String HEX = "hex";
    public static final String HBASE_TABLE_REPEAT = "farm_repeat";
    public static final String HBASE_FAMILY_REPEAT = "f";

    /**
     * Keys of a CAN message line (one JSON object a message).
     */
    public static final String DID = "did";
    public static final String GPS_TIME_EN = "GPSDateTime";
    public static final String TIME = "TIME";
    public static final String PARAMS1 = "params1";
    public static final String PARAMS3 = "params3";

    /**
     * Settings holding the HDFS folders: split job corrections (fix), the day statistics
     * backups (work) and the CAN messages (can); each has yyyy/MM/dd below it.
     */
    public static final String HDFS_FIX_FILEDIR = "hdfs.fix.fileDir";
    public static final String HDFS_WORK_FILEDIR = "hdfs.work.fileDir";
    public static final String HDFS_CAN_FILEDIR = "hdfs.can.fileDir";

    public static final String MYSQL_DAY_PRE = "farm_day_";
    public static final String MYSQL_WEEK_PRE = "farm_week_";
    public static final String MYSQL_MONTH_PRE = "farm_month_";
    public static final String MYSQL_YEAR_PRE = "farm_year_";
    public static final String MYSQL_STATISTICS = "farm_statistics";
    public static final String MYSQL_YEAR_TABLE_REGEX = "^farm_year_[0-9]{4}$";
}
