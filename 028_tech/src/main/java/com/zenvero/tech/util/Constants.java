/*
 * Holds string constants used as HBase table names, column families, column qualifiers and map
 * keys for farm work and trail data, plus a Redis key, a timestamp pattern and a mail list. The
 * values come in two kinds: purely numeric codes such as "4035", used as column qualifiers and
 * record keys, and readable words such as "createTime". HbaseUtil reads several of them directly:
 * WORK is the family for its work-row lookups, and the GPS and coordinate codes are the columns
 * its coordinate scan selects. Only the constant name ties a code to its meaning, so changing a
 * value changes which stored column is read or written.
 */
package com.zenvero.tech.util;

public class Constants {

    /**
     * The values of these first three table names end in _test, so the tables touched are the test
     * ones, whatever the constant names suggest.
     */
    public static final String NRMV_WORK_SPLIT = "nrmv_work_split_test";
    public static final String NRMV_WORK_TRAIL = "nrmv_work_trail_test";
    public static final String FARM_WORK = "farm_work_test";
    /**
     * This is a Redis key, not an HBase table; it uses the colon-separated form common for Redis
     * key namespaces.
     */
    public static final String REDIS_GEO_KEY="farm:geo";
    /**
     * Has the same value "f" as NRMV_WORK_TRAIL_FAMILY, but the two are separate constants, so
     * changing one leaves the other unchanged.
     */
    public static final String NRMV_WORK_SPLIT_FAMILY = "f";

    public static final String FARM_WORK_TASK = "farm_work_task";
    /**
     * HbaseUtil.getExistFarmWork and getFarmWork use this as the column family, joined to the
     * table name as table#work.
     */
    public static final String WORK = "work";
    public static final String FARM_CAN = "farm_can";
    public static final String CAN = "can";
    public static final String NRMV = "nrmv";
    public static final String PREFIX = "prefix";
    public static final String DID = "did";
    /**
     * GPS_TIME, GPS_LAT, GPS_LON, LATITUDE and LONGITUDE are the five qualifiers read by
     * HbaseUtil.getAllCoordinate. GPS_LAT and GPS_LON must hold positive numbers for a row to be
     * kept, while LATITUDE and LONGITUDE are passed through and default to "0".
     */
    public static final String GPS_TIME = "3014";
    public static final String TIME = "TIME";
    public static final String JOB_END_TIME = "4037";
    public static final String P0 = "0";
    public static final String P1 = "1";
    public static final String P2 = "2";
    public static final String P3 = "3";
    public static final String P4 = "4";
    public static final String FARM_FIX = "FARM_FIX";
    public static final String FARM_WORK_OUTLINE = "FARM_WORK_OUTLINE";
    public static final String PARENT_ROW_KEY = "parentRowKey";
    public static final String UUID = "UUID";
    public static final String WORK_ID = "id";
    public static final String JOB_AREA = "4035";
    public static final String JOB_TYPE = "4025";
    public static final String JOB_START_TIME = "4036";
    public static final String JOB_WIDTH = "4027";
    public static final String JOB_START_LAT = "4038";
    public static final String JOB_START_LON = "4039";
    public static final String BRAND = "4024";
    public static final String FARM_DATA_TYPE = "farmDataType";
    public static final String JOB_EQUIPMENT = "4026";
    /**
     * GPS_LAT is "2603" and GPS_LON is "2602". The coordinate scan still writes latitude before
     * longitude in its output, whatever this numeric order is.
     */
    public static final String GPS_LAT = "2603";
    public static final String GPS_LON = "2602";
    public static final String LATITUDE = "2957";
    public static final String LONGITUDE = "2958";
    public static final String UPDATE_TYPE = "updateType";
    public static final String SPLIT = "split";
    public static final String RPC = "rpc";
    public static final String UNIT_PRICE = "4029";
    public static final String DATE_TYPE = "DATE_TYPE";
    public static final String UNIT = "unit";
    public static final String CURRENT_BLOCK_NUMBER = "4034";
    public static final String IS_DATA = "isData";
    public static final String CREATE_TIME = "createTime";
    public static final String VEHICLE_TYPE_CODE = "3004";
    public static final String JOB_TIME = "jobTime";
    public static final String NEW_VALUE = "newValue";
    public static final String OLD_VALUE = "oldValue";
    public static final String CENTER_LAT = "centerLat";
    public static final String CENTER_LON = "centerLon";
    public static final String LK = "lk";
    public static final String AVG_DEPTH = "4190";
    public static final String AVG_PERCENT_OF_PASS = "4191";
    public static final String POSITIONS_SUM = "4192";
    public static final String STANDARD_DEPTH = "4211";
    public static final String AVERAGE_SPRAY_DOSE = "4197";
    public static final String TOTAL_DOSE = "4198";
    public static final String FLOW_COEFFICIENT = "4209";
    public static final String AVG_FERTILIZATION_RATE = "4201";
    public static final String FERTILIZATION_TOTAL = "4202";
    public static final String FERTILIZER_DISCHARGE_COEFFICIENT = "4210";
    public static final String AVERAGE_YIELD_PER_MU = "4277";
    public static final String TOTAL_PLOT_YIELD = "4275";
    public static final String END_TIME = "endtime";
    public static final String START_TIME = "starttime";
    public static final String SEMATIC_DESCRIPTION = "sematicDescription";
    public static final String PROVINCE = "province";
    public static final String CITY = "city";
    public static final String DISTRICT = "district";
    public static final String TOTAL_POINTS = "totalPoints";
    public static final String WKT_POLY = "wktPoly";
    /**
     * A pattern for 14-character timestamps in SimpleDateFormat-style letters: a four-digit year,
     * then month, day, 24-hour hour, minute and second, with no separators.
     */
    public static final String GPS_FORMAT = "yyyyMMddHHmmss";
    public static final String DRYING_WEIGHT = "dryingWeight";
    public static final String ABSOLUTE_JOB_TIME = "absoluteJobTime";
    public static final String BUNDLE_WEIGHT = "bundleWeight";
    public static final String BUNDLES = "4213";
    public static final String JOB_MILEAGE = "4426";
    public static final String JOB_MILEAGE_TYPE = "jobMileageType";
    public static final String AVG_STUBBLE_HEIGHT = "avgStubbleHeight";
    public static final String STANDARD_STUBBLE_HEIGHT = "standardStubbleHeight";
    public static final String[] MAIL_LIST = {"alerts@mail.example"};
    public static final String PATH = "path";
    public static final String OVER_AREA = "overArea";
    public static final String CALCULATION_LOG = "calculation_log";
    public static final String TYPE = "type";
    public static final String MSG = "msg";
    public static final String PROCESSING_TIME = "processingTime";
    /**
     * CALCULATED is upper-case like FARM_FIX and FARM_WORK_OUTLINE, while most keys around it are
     * camelCase. Stored keys and qualifiers are case-sensitive, so the exact spelling matters.
     */
    public static final String CALCULATED = "CALCULATED";

    /*轨迹表参数*/
    public static final String NRMV_WORK_TRAIL_FAMILY = "f";
    /**
     * "C" is named as a prefix rather than as a full qualifier, unlike "total", which is a
     * complete field name.
     */
    public static final String NRMV_WORK_TRAIL_FIELD_TOTAL = "total";
    public static final String NRMV_WORK_TRAIL_FIELD_PRE = "C";

}
