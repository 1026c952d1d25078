/*
 * Collects shared constants: the URL scheme prefixes that MinioUtils puts before the server host,
 * zero and one as Integer and String, names of stores, column families and row keys, and many
 * camelCase or upper-case strings used as field keys. Each value is written as a literal and none
 * is built from another, so related constants must be edited together. Keys match only as written,
 * so the case and spelling of each value matter.
 */
package com.zenvero.tech.util;

/**
 * 常用常量类
 *
 */
public class Constants {

    public static String MINIO_WKT = "wkt";
    /**
     * MinioUtils builds its endpoint as MINIO_HTTP plus the host when its flag is "0", and as
     * MINIO_HTTPS plus the host when it is "1". It then passes the port and the secure setting to
     * the client builder separately.
     */
    public static String MINIO_HTTP = "http://";
    public static String MINIO_HTTPS = "https://";


    public static final Integer I0 = 0;
    public static final Integer I1 = 1;
    /**
     * S0 and S1 hold the same strings as the "0" and "1" flags that MinioUtils tests, though that
     * class compares against literals rather than these fields.
     */
    public static final String S0 = "0";
    public static final String S1 = "1";

    public static final String REDIS_GEO_KEY = "farm:geo";
    /*
    hbase table name
     */
    public static final String NRMV_WORK_SPLIT = "nrmv_work_split";

    /**
     * Same family name "f" as NRMV_WORK_TRAIL_FAMILY; the two constants are separate, so changing
     * one leaves the other as it is.
     */
    public static final String NRMV_WORK_SPLIT_FAMILY = "f";

    public static final String FARM_WORK = "farm_work";

    public static final String FARM_WORK_TASK = "farm_work_task";
    public static final String WORK = "work";

    /**
     * FARM_CAN and FARM_WORK equal "farm_" followed by CAN and WORK, but as separate literals, so
     * renaming "can" alone would not change "farm_can".
     */
    public static final String FARM_CAN = "farm_can";
    public static final String CAN = "can";
    /**
     * NRMV_WORK_SPLIT and NRMV_WORK_TRAIL both begin with this value plus an underscore, again as
     * independent literals that do not follow a change here.
     */
    public static final String NRMV = "nrmv";

    /**
     * prefix key name
     */
    public static final String PREFIX = "prefix";
    /**
     * did key name
     */
    public static final String DID = "did";

    /**
     * vin key name
     */
    public static final String VIN = "vin";

    /**
     * gpstime key name
     */
    public static final String GPS_TIME = "GPSDateTime";
    public static final String TIME = "TIME";

    public static final String JOB_END_TIME = "jobEndTime";

    /**
     * P0 to P4 hold the digits "0" through "4"; P0 and P1 equal S0 and S1 by equals().
     */
    public static final String P0 = "0";
    public static final String P1 = "1";
    public static final String P2 = "2";
    public static final String P3 = "3";
    public static final String P4 = "4";

    public static final String FARM_FIX = "FARM_FIX";
    public static final String FARM_WORK_OUTLINE = "FARM_WORK_OUTLINE";

    public static final String PARENT_ROW_KEY = "parentRowKey";

    public static final String UUID = "UUID";
    /**
     * The key is the bare "id", so a map lookup through WORK_ID finds only an entry named id.
     */
    public static final String WORK_ID = "id";

    public static final String JOB_AREA = "jobArea";

    public static final String JOB_TYPE = "jobType";
    public static final String JOB_START_TIME = "jobStartTime";
    public static final String JOB_WIDTH = "jobWidth";
    public static final String JOB_START_LAT = "jobStartLat";
    public static final String JOB_START_LON = "jobStartLon";
    public static final String BRAND = "brand";
    public static final String FARM_DATA_TYPE = "farmDataType";
    public static final String JOB_EQUIPMENT = "jobEquipment";

    public static final String GPS_LAT = "GPSLat";
    public static final String GPS_LON = "GPSLon";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String UPDATE_TYPE = "updateType";
    public static final String SPLIT = "split";
    public static final String RPC = "rpc";
    public static final String UNIT_PRICE = "unitPrice";

    /**
     * Unlike most keys here, this value is upper case with an underscore, as are FARM_FIX,
     * FARM_WORK_OUTLINE, UUID, TIME and CALCULATED; a camelCase spelling would not match.
     */
    public static final String DATE_TYPE = "DATE_TYPE";
    public static final String UNIT = "unit";
    public static final String CURRENT_BLOCK_NUMBER = "currentBlockNumber";
    public static final String IS_DATA = "isData";
    public static final String CREATE_TIME = "createTime";
    public static final String VEHICLE_TYPE_CODE = "vehicleTypeCode";
    public static final String JOB_TIME = "jobTime";
    public static final String NEW_VALUE = "newValue";
    public static final String OLD_VALUE = "oldValue";

    public static final String CENTER_LAT = "centerLat";
    public static final String CENTER_LON = "centerLon";
    public static final String LK = "lk";
    public static final String AVG_DEPTH = "avgDepth";
    public static final String AVG_PERCENT_OF_PASS = "avgPercentOfPass";
    public static final String POSITIONS_SUM = "positionsSum";
    public static final String STANDARD_DEPTH = "standardDepth";

    public static final String AVERAGE_SPRAY_DOSE = "averageSprayDose";
    public static final String TOTAL_DOSE = "totalDose";

    // 施肥合约相关字段
    public static final String FLOW_COEFFICIENT = "flowCoefficient";
    public static final String AVG_FERTILIZATION_RATE = "avgFertilizationRate";
    public static final String FERTILIZATION_TOTAL = "fertilizationTotal";
    public static final String FERTILIZER_DISCHARGE_COEFFICIENT = "fertilizerDischargeCoefficient";

    // 收获合约相关字段
    public static final String AVERAGE_YIELD_PER_MU = "averageYieldPerMu";
    public static final String TOTAL_PLOT_YIELD = "totalPlotYield";

    // 播种 合同相关字段
    public static final String AVG_SOWING_AMOUNT = "avgSowingAmount";
    public static final String TOTAL_SOWING_AMOUNT = "totalSowingAmount";
    public static final String ROW_SPACING = "rowSpacing";
    /**
     * These values are all lower case, "endtime" and "starttime", so they differ from JOB_END_TIME
     * "jobEndTime", from JOB_START_TIME "jobStartTime" and from "endTime".
     */
    public static final String END_TIME = "endtime";
    public static final String START_TIME = "starttime";
    /**
     * The name and its value share the spelling "sematic", so a key spelled "semanticDescription"
     * would not match.
     */
    public static final String SEMATIC_DESCRIPTION = "sematicDescription";
    public static final String PROVINCE = "province";
    public static final String CITY = "city";
    public static final String DISTRICT = "district";
    public static final String TOTAL_POINTS = "totalPoints";
    public static final String WKT_POLY = "wktPoly";

    /**
     * gpstime format
     */
    public static final String GPS_FORMAT = "yyyyMMddHHmmss";

    public static final String DRYING_WEIGHT = "dryingWeight";
    public static final String ABSOLUTE_JOB_TIME = "absoluteJobTime";
    public static final String BUNDLE_WEIGHT = "bundleWeight";
    public static final String BUNDLES = "bundles";
    public static final String JOB_MILEAGE = "jobMileage";
    public static final String JOB_MILEAGE_TYPE = "jobMileageType";
    public static final String AVG_STUBBLE_HEIGHT = "avgStubbleHeight";
    public static final String STANDARD_STUBBLE_HEIGHT = "standardStubbleHeight";


    public static final String[] MAIL_LIST = {"notify@mail.example"};
    public static final String PATH = "path";
    public static final String OVER_AREA = "overArea";
    public static final String CALCULATION_LOG = "calculation_log";
    public static final String TYPE = "type";
    public static final String MSG = "msg";
    public static final String PROCESSING_TIME = "processingTime";
    public static final String CALCULATED = "CALCULATED";
    public static final String NRMV_WORK_TRAIL = "nrmv_work_trail";
    public static final String NRMV_WORK_TRAIL_FAMILY = "f";
    public static final String NRMV_WORK_TRAIL_FIELD_TOTAL = "total";
    /**
     * Holds "C"; like "total" above, it sits with the nrmv_work_trail name and its family "f".
     */
    public static final String NRMV_WORK_TRAIL_FIELD_PRE = "C";

}
