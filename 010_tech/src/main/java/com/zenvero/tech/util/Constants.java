/*
 * Holds the string keys the utilities share: the Redis set name, the HDFS history and CAN roots,
 * the HBase location table and family, the CAN column names read from query results, and field
 * names for dates and GPS fields.
 */
package com.zenvero.tech.util;

public class Constants {

    //farm_work_outline type
    public static final String FARM_WORK_OUTLINE = "FARM_WORK_OUTLINE";

    /**
     * Key of the Redis set whose members RedisUtil.getDidSet returns. It is package-private, like
     * the two HDFS roots below.
     */
    static final String SAVE_DID = "nrmv:calculate:device";

    static final String HDFS_HISTORY_FILE_DIR = "/spark/nrmv_history/";
    /** The farm CAN lines, a folder a day (yyyy/MM/dd). */
    static final String HDFS_CAN_FILE_DIR = "/spark/nrmv_can/";
    //定位存储
    public static final String LOCATION_TABLE_NAME = "nrmv_location";

    //定位存储
    public static final String LOCATION_TABLE_FAMILY = "f";

    public static final String DID = "did";

    public static final String TIME = "TIME";

    public static final String K3014 = "3014";

    public static final String K4031 = "4031";

    public static final String K4040 = "4040";

    public static final String K4043 = "4043";

    public static final String K2601 = "2601";

    /**
     * saveNrmvLocation reads this column as the longitude and 2603 as the latitude. The key is the
     * bare column number because the query selects 2602,2603 and the result map is read by these
     * same names.
     */
    public static final String K2602 = "2602";

    public static final String K2603 = "2603";

    public static final String K4036 = "4036";

    public static final String K4037 = "4037";

    public static final String K4038 = "4038";

    public static final String K4039 = "4039";

    public static final String N0 = "0";

    public static final String N1 = "1";

    public static final String N2 = "2";

    public static final String DATE_TYPE = "DATE_TYPE";

    public static final String HISTORY = "HISTORY";

    public static final String REALTIME = "REALTIME";

    public static final String JOB_END_TIME = "jobEndTime";

    //HBASE 查询日作业开始时间
    public static final String START_TIME = "startTime";

    //HBASE 查询日作业结束时间
    public static final String END_TIME = "endTime";

    public static final String GPS_TIME = "GPSDateTime";

    public static final String GPS_LAT = "GPSLat";

    public static final String GPS_LON = "GPSLon";

    public static final String LATITUDE = "latitude";

    public static final String LONGITUDE = "longitude";

}
