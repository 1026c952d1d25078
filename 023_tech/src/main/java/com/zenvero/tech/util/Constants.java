/*
 * Holds shared directory paths, MySQL table-name prefixes, map keys and codes used across the job.
 * When os.name is exactly Mac OS X, each path points under a local Documents folder and each table
 * name gets a test_ prefix; otherwise the root /spark paths and the plain names are used.
 */
package com.zenvero.tech.util;

public class Constants {
    /**
     * Read once when the class loads, so any os.name other than that exact string picks the second
     * value of every choice below.
     */
    private static final boolean os = System.getProperty("os.name").equals("Mac OS X");

    /**
     * Each path pair shares the same tail, so only the root in front of spark differs between the
     * two settings.
     */
    public static final String SPARK_CAN_PRE = os ? "/Users/devuser/Documents/hdfs/spark/nrmv_can/" : "/spark/nrmv_can/";
    public static final String SPARK_ERROR_FILE_DIR = os ? "/Users/devuser/Documents/hdfs/spark/farm_errorStatus" : "/spark/farm_errorStatus";
    public static final String SPARK_DAY_FILE_DIR = os ? "/Users/devuser/Documents/hdfs/spark/farm_status/day" : "/spark/farm_status/day";

    public static final String MYSQL_ERROR_PRE = os ? "test_farm_errorStatus_" : "farm_errorStatus_";
    public static final String MYSQL_DAY_PRE = os ? "test_farm_day_" : "farm_day_";
    public static final String MYSQL_MONTH_PRE = os ? "test_farm_month_" : "farm_month_";
    public static final String MYSQL_YEAR_PRE = os ? "test_farm_year_" : "farm_year_";
    public static final String MYSQL_STATISTICS = os ? "test_farm_statistics" : "farm_statistics";
    public static final String MYSQL_YEAR_TABLE_REGEX = os ? "test_farm_year_20__" : "farm_year_20__";

    public static final String FILE_NAME = "fileName";
    public static final String ALL = "All";
    public static final String DAY = "Day";
    public static final String MONTH = "Month";
    public static final String YEAR = "Year";
    public static final String STAT = "Stat";

    public static final int BATCH = 10000;
    public static final String DID = "did";
    public static final String K2603 = "2603";
    public static final String K2602 = "2602";
    /**
     * CanComparator reads this key as its preferred time key, ahead of TIME.
     */
    public static final String K3014 = "3014";
    public static final String TIME = "TIME";
    public static final String K2205 = "2205";
    public static final String K4118 = "4118";
    public static final String K4023 = "4023";
    public static final String K4163 = "4163";

    public static final String PARAMS3 = "params3";

    public static final String REALTIME = "REALTIME";
    public static final String HISTORY = "HISTORY";

    public static final String NA = "NA";

    /**
     * Some single-letter names repeat other keys' values: C equals K4163 and G equals K2205.
     */
    public static final String A = "4101";
    public static final String B = "4108";
    public static final String C = "4163";
    public static final String D = "4174";
    public static final String E = "4175";
    public static final String F = "4319";
    public static final String G = "2205";
    public static final String N0 = "0";
    public static final String N1 = "1";
    public static final String N2 = "2";
}
