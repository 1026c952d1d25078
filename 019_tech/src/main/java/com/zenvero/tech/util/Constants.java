/*
 * Holds the output directories and the field keys and values that SparkApp uses on maps from
 * parseProtocolString. The directories are fixed once at class load. When os.name is exactly "Mac
 * OS X" they resolve under a local Documents path, and otherwise under /spark/. Each path ends
 * with a slash.
 */
package com.zenvero.tech.util;

/**
 * @Describe: constants
 */
public class Constants {

    private static final boolean os = System.getProperty("os.name").equals("Mac OS X");

    public static final String PREFIX = "prefix";

    public static final String NRMV_CAN_DIR = os ? "/Users/devuser/Documents/hdfs/spark/nrmv_can/" : "/spark/nrmv_can/";
    public static final String NRMV_WORK_DIR = os ? "/Users/devuser/Documents/hdfs/spark/nrmv_work/" : "/spark/nrmv_work/";
    public static final String NRMV_HISTORY_DIR = os ? "/Users/devuser/Documents/hdfs/spark/nrmv_history/" : "/spark/nrmv_history/";

    /**
     * Keys into the parsed field map; HISTORY and REALTIME are the DATE_TYPE values that qualify
     * for the history output.
     */
    public static final String DATE_TYPE = "params3";
    public static final String HISTORY = "HISTORY";
    public static final String REALTIME = "REALTIME";

    public static final String TYPE = "4040";
    public static final String DID = "did";
    public static final String GPS_TIME = "3014";
    public static final String TIME = "TIME";
    public static final String JOB_END_TIME = "4037";

    /**
     * Values of the TYPE field: CAN routes a record to the CAN output, MU and MUC to the work
     * output.
     */
    public static final String CAN = "0";
    public static final String MU = "1";
    public static final String MUC = "2";
}
