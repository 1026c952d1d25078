/*
 * Shared string constants for the Spark jobs. They cover HBase table and family names, record
 * field keys, database table prefixes and fixed table names, property keys for HDFS directories,
 * the task tags that SparkApp.main compares against args[0], and date patterns. Many field keys
 * come in pairs: a numeric-looking code string plus an _EN name on a neighbouring line. Several
 * constants share the same value under different names, so a reader matching on value cannot tell
 * them apart.
 */
package com.zenvero.tech.sparkUtil;

/**
 * 常量
 */
public class Constants {

    /**
     * Plain key string; comparisons against it are case-sensitive string equality.
     */
    public static final String FILE_NAME = "fileName";

    /**
     * HBASE_TABLE_ALARM and HBASE_FAMILY_ALARM hold the same string "alarm", so swapping one for
     * the other changes nothing at runtime. Editing one does not edit the other.
     */
    public static final String HBASE_TABLE_ALARM = "alarm";
    public static final String HBASE_TABLE_GATEWAY = "gateway";
    public static final String HBASE_TABLE_REPEAT = "repeat";
    public static final String HBASE_TABLE_JOURNEY = "journey";
    public static final String HBASE_FAMILY_ALARM = "alarm";
    public static final String HBASE_FAMILY_LOG = "log";
    public static final String HBASE_FAMILY_NE = "ne";

    /**
     * Field keys for start and end points of a record. START_TIME and END_TIME are camelCase keys,
     * distinct from the uppercase TIME key further down.
     */
    public static final String HEX = "hex";
    public static final String NAME = "name";
    public static final String CODE = "code";
    public static final String LEVEL = "level";
    public static final String START_LON = "startLon";
    public static final String START_LAT = "startLat";
    public static final String START_TIME = "startTime";
    public static final String START_ADDRESS = "startAddress";
    public static final String END_LON = "endLon";
    public static final String END_LAT = "endLat";
    public static final String END_ADDRESS = "endAddress";
    public static final String END_TIME = "endTime";
    public static final String TOTAL_REPEAT = "totalRepeat";

    /**
     * Generic keys; their values are short lowercase words and must match exactly wherever they
     * are looked up.
     */
    public static final String TYPE = "type";
    public static final String TRANSFORM = "transform";
    public static final String RULE = "rule";

    /**
     * Two keys that differ only in their leading word.
     */
    public static final String ELECTRICITY_FTL = "electricity_ftl";
    public static final String ENERGY_FTL = "energy_ftl";


    /**
     * If used as a SQL LIKE pattern, each underscore matches one character. "year_2___" would then
     * match a seven-character-suffix name such as year_2020, but not year_20201 or year_1999.
     */
    public static final String YEAR_REGEX = "year_2___";

    /**
     * Under LIKE the whole name must match, so the alarm pattern matches alarm_year_2020 but not
     * car_alarm_year_2020. The car pattern covers car tables separately.
     */
    public static final String ALARM_YEAR_REGEX = "alarm_year_2___";
    public static final String CAR_ALARM_YEAR_REGEX = "car_alarm_year_2___";

    /**
     * Table prefixes that still need a suffix to form a table name. For example, DAY_TABLE_PREFIX
     * followed by the yyyyMMdd string 20200419 would give day_20200419. ERR_TABLE_PREFIX is the
     * only prefix with uppercase letters.
     */
    public static final String DAY_TABLE_PREFIX = "day_";
    public static final String ERR_TABLE_PREFIX = "errorMileageStatus_";
    public static final String WEEK_TABLE_PREFIX = "week_";
    public static final String MONTH_TABLE_PREFIX = "month_";
    public static final String YEAR_TABLE_PREFIX = "year_";
    /**
     * A full table name used as is, with no suffix added.
     */
    public static final String STAT_TABLE_NAME = "statistics";

    /**
     * Fixed table name, written without a date suffix.
     */
    public static final String OFFLINE_TABLE_NAME = "offline_statistics";

    // 报警、车报警day week month year stat表前缀
    public static final String ALARM_DAY_TABLE_PREFIX = "alarm_day_";
    /**
     * Each alarm prefix is the tail of its car-alarm twin: "car_alarm_day_" ends with
     * "alarm_day_". A contains or endsWith check for an alarm prefix therefore also matches car
     * tables, while a startsWith check tells them apart. The same holds for the week, month and
     * year pairs below.
     */
    public static final String CAR_ALARM_DAY_TABLE_PREFIX = "car_alarm_day_";

    public static final String ALARM_WEEK_TABLE_PREFIX = "alarm_week_";
    public static final String CAR_ALARM_WEEK_TABLE_PREFIX = "car_alarm_week_";

    public static final String ALARM_MONTH_TABLE_PREFIX = "alarm_month_";
    public static final String CAR_ALARM_MONTH_TABLE_PREFIX = "car_alarm_month_";

    public static final String ALARM_YEAR_TABLE_PREFIX = "alarm_year_";
    public static final String CAR_ALARM_YEAR_TABLE_PREFIX = "car_alarm_year_";

    /**
     * Fixed names for the alarm and car-alarm summary tables, again with no suffix.
     */
    public static final String ALARM_STAT_TABLE_NAME = "alarm_statistics";
    public static final String CAR_ALARM_STAT_TABLE_NAME = "car_alarm_statistics";



    /**
     * Property keys to look up, not directories themselves. The directory paths are the values
     * stored under these keys in the loaded configuration.
     */
    public static final String HDFS_CAN_FILEDIR = "hdfs.can.fileDir";
    public static final String HDFS_DAY_FILEDIR = "hdfs.day.fileDir";
    public static final String HDFS_WEEK_FILEDIR = "hdfs.week.fileDir";
    public static final String HDFS_MONTH_FILEDIR = "hdfs.month.fileDir";
    public static final String HDFS_YEAR_FILEDIR = "hdfs.year.fileDir";
    public static final String HDFS_STAT_FILEDIR = "hdfs.stat.fileDir";
    public static final String HDFS_ERROR_FILEDIR = "hdfs.error.fileDir";

    /**
     * One directory key for each alarm and car-alarm period, matching the table prefixes above.
     */
    public static final String HDFS_ALARMDAY_FILEDIR = "hdfs.alarmDay.fileDir";
    public static final String HDFS_CARALARMDAY_FILEDIR = "hdfs.carAlarmDay.fileDir";
    public static final String HDFS_ALARMWEEK_FILEDIR = "hdfs.alarmWeek.fileDir";
    public static final String HDFS_CARALARMWEEK_FILEDIR = "hdfs.carAlarmWeek.fileDir";
    public static final String HDFS_ALARMMONTH_FILEDIR = "hdfs.alarmMonth.fileDir";
    public static final String HDFS_CARALARMMONTH_FILEDIR = "hdfs.carAlarmMonth.fileDir";
    public static final String HDFS_ALARMYEAR_FILEDIR = "hdfs.alarmYear.fileDir";
    public static final String HDFS_CARALARMYEAR_FILEDIR = "hdfs.carAlarmYear.fileDir";
    public static final String HDFS_ALARMSTAT_FILEDIR = "hdfs.alarmStat.fileDir";
    public static final String HDFS_CARALARMSTAT_FILEDIR = "hdfs.carAlarmStat.fileDir";



    /**
     * Property key whose configured value holds the mileage limit; the constant holds only the
     * key.
     */
    public static final String MILEAGE_LIMIT = "mileage.limit";

    /**
     * Task tags matched case-sensitively against args[0] in SparkApp.main. Only these six exact
     * strings are accepted, and All runs every group in turn.
     */
    public static final String ALL = "All";
    public static final String DAY = "Day";
    public static final String WEEK = "Week";
    public static final String MONTH = "Month";
    public static final String YEAR = "Year";
    public static final String STAT = "Stat";
    //报警、车报警
    public static final String DID = "did";
    public static final String ALL_ALARM = "allAlarm";

    /**
     * Each numeric code string is paired with the English key on the next line. Codes are kept as
     * strings, so lookups must use the string "3012", not a number.
     */
    public static final String DIRECTION = "3012";
    public static final String DIRECTION_EN = "direction";

    public static final String MOTOR_RPM = "2305";
    public static final String MOTOR_RPM_EN = "motorRPM";

    public static final String GPS_TIME = "3014";
    public static final String GPS_TIME_EN = "GPSDateTime";

    /**
     * Uppercase key, distinct from GPS_TIME and START_TIME.
     */
    public static final String TIME = "TIME";


    /**
     * Code and English key pairs follow the same code-then-_EN layout as the pairs above.
     */
    public static final String TOTAL_MILEAGE = "2205";
    public static final String TOTAL_MILEAGE_EN = "totalMileage";

    public static final String CHARGE_COUNT = "3035";
    public static final String CHARGE_COUNT_EN = "chargingTimes";

    public static final String VEHICLE_SPEED = "2204";
    public static final String VEHICLE_SPEED_EN = "gpsSpeed";

    public static final String CAN_SPEED = "3040";
    public static final String CAN_SPEED_EN = "CANSpeed";

    /**
     * LATITUDE and LONGITUDE use codes different from GPS_LAT and GPS_LON further down, so the two
     * pairs are not interchangeable.
     */
    public static final String LATITUDE = "2957";     // 纬度
    public static final String LATITUDE_EN = "latitude";

    public static final String LONGITUDE = "2958";
    public static final String LONGITUDE_EN = "longitude";

    /**
     * Date patterns in the SimpleDateFormat letter scheme, where MM is month and mm would be
     * minutes. GPS_FORMAT yields 14 digits, for example 20200419083000. DAY_FORMAT yields 8
     * digits, the same shape as the test dayTime "20200419".
     */
    public static final String GPS_FORMAT = "yyyyMMddHHmmss";
    public static final String DAY_FORMAT = "yyyyMMdd";
    public static final String MONTH_FORMAT = "yyyyMM";
    public static final String YEAR_FORMAT = "yyyy";


    /*
    行程状态
     */
    public static final String RECHARGE_STATUS = "2202";
    /**
     * P1 is the value compared against this status; P1_STR is the text label kept for it.
     */
    public static final String RECHARGE_STATUS_EN = "rechargeStatus";
    public static final String P1 = "1";
    public static final String P1_STR = "停车充电";

    /**
     * Keys for first and last readings and the mileage between them.
     */
    public static final String FIRST_MILEAGE = "firstMileage";
    public static final String FIRST_CHARGE = "firstCharge";
    public static final String MILEAGE = "mileage";
    public static final String LAST_MILEAGE = "lastMileage";
    public static final String LAST_CHARGE = "lastCharge";

    /**
     * RUN_TIME holds "runTime", the same string as TRIP_TIME below, so both refer to the same
     * field.
     */
    public static final String JOURNEY_LIST = "journeyList";
    public static final String JOURNEY_MILEAGE = "journeyMileage";
    public static final String RUN_TIME = "runTime";

    /**
     * Keys for a charge list and its time value.
     */
    public static final String CHARGE_LIST = "chargeList";
    public static final String CHARGE_TIME = "chargeTime";

    /**
     * ALARM holds "alarm", the same value as ALARM_COUNT and HBASE_TABLE_ALARM. AVERAGE_SPEED
     * equals AVG_SPEED.
     */
    public static final String CHARGE = "charge";
    public static final String ALARM = "alarm";
    public static final String ENERGY = "energy";
    public static final String ELECTRIC_QUANTITY = "electricQuantity";
    public static final String AVERAGE_SPEED = "averageSpeed";

    /**
     * Two separate keys for speed values; they are kept apart from AVERAGE_SPEED.
     */
    public static final String SUM_SPEED = "sumSpeed";
    public static final String NUM_SPEED = "numSpeed";

    /**
     * Alarm-related code and English key pairs. From REES_DEVICE_FAULT_CODELIST onward, each pair
     * lists the _EN constant first.
     */
    public static final String ALARM_LIST = "2810";
    public static final String ALARM_LIST_EN = "alarms";

    public static final String GENERAL_ALARM_SIGNAL = "2802";
    public static final String GENERAL_ALARM_SIGNAL_EN = "generalAlarmSignal";

    public static final String REES_DEVICE_FAULT_CODELIST_EN = "REESDeviceFaultCodeList";
    public static final String REES_DEVICE_FAULT_CODELIST = "2804";

    public static final String DRIVE_MOTOR_FAULT_CODELIST_EN = "driveMotorFaultCodeList";
    public static final String DRIVE_MOTOR_FAULT_CODELIST = "2806";

    public static final String ENGINE_FAULTLIST_EN = "engineFaultList";
    public static final String ENGINE_FAULTLIST = "2808";


    // 连接状态统计字段
    /*
        连接状态, TERMIN, TERMOUT,REALTIME, HISTORY
            (连接次数、数据上传总条数、实时上传总条数、补发上传总条数)
     */
    public static final String DATE_TYPE = "params3";
    /**
     * Unlike the other _EN constants, DATE_TYPE_EN holds an uppercase name, and its code "params3"
     * is not numeric.
     */
    public static final String DATE_TYPE_EN = "DATE_TYPE";
    public static final String LINK_STATUS = "LINKSTATUS";


    /**
     * Uppercase values matching the labels named in the comment above; lookups are case-sensitive.
     */
    public static final String TERM_IN = "TERMIN";
    public static final String TERM_OUT = "TERMOUT";
    public static final String REAL_TIME = "REALTIME";
    public static final String HISTORY = "HISTORY";

    /**
     * Keys for running totals of the four connection counters and the link status.
     */
    public static final String TOTAL_LINK_STATUS = "totalLinkStatus";
    public static final String TOTAL_TERM_IN = "totalTermin";
    public static final String TOTAL_TERM_OUT = "totalTermout";
    public static final String TOTAL_REALTIME = "totalRealtime";
    public static final String TOTAL_HISTORY = "totalHistory";

    /**
     * Key for the last GPS time seen.
     */
    public static final String LAST_GPS_TIME = "lastGpsTime";

    /**
     * P0 is the value compared against this location status.
     */
    public static final String GPS_LOCATION_STATUS = "2601";
    public static final String GPS_LOCATION_STATUS_EN = "GPSLocationStatus";
    public static final String P0 = "0";


    /**
     * Code and English key pairs for ACC and vehicle status.
     */
    public static final String TERMINAL_ACC_STATUS = "3020";
    public static final String TERMINAL_ACC_STATUS_EN = "terminalACCStatus";
    public static final String VEHICLE_STATUS = "2201";
    public static final String VEHICLE_STATUS_EN = "vehicleStatus";

    /**
     * Code and English key pair for total charge capacity.
     */
    public static final String TOTAL_CHARGE_CAPACITY = "2903";
    public static final String TOTAL_CHARGE_CAPACITY_EN = "totalChargeCapacity";

    /**
     * This group puts the _EN constant before the code. GPS_LON's code "2602" is lower than
     * GPS_LAT's "2603".
     */
    public static final String GPS_LAT_EN = "GPSLat";
    public static final String GPS_LAT = "2603";
    public static final String GPS_LON_EN = "GPSLon";
    public static final String GPS_LON = "2602";


    /**
     * Keys for the first and last total charge capacity readings.
     */
    public static final String LAST_TOTAL_CHARGE_CAPACITY = "lastTotalChargeCapacity";
    public static final String FIRST_TOTAL_CHARGE_CAPACITY = "firstTotalChargeCapacity";

    /**
     * Aliases: TRIP_TIME equals RUN_TIME and ALARM_COUNT equals ALARM, so renaming a value here
     * also changes the field those constants address.
     */
    public static final String TRIP_TIME = "runTime";
    public static final String ALARM_COUNT = "alarm";

    /**
     * The week and month constants share the values "runDays" and "stopDays", so both periods
     * write and read the same key.
     */
    public static final String NUM_WEEK_TRIP = "runDays";
    public static final String NUM_MONTH_TRIP = "runDays";

    public static final String NUM_WEEK_STOP_TRIP = "stopDays";
    public static final String NUM_MONTH_STOP_TRIP = "stopDays";

    /**
     * AVG_SPEED repeats AVERAGE_SPEED's value "averageSpeed".
     */
    public static final String AVG_ENERGY = "averageEnergy";
    public static final String AVG_ELECTRIC_QUANTITY = "averageElectricQuantity";
    public static final String AVG_SPEED = "averageSpeed";
    public static final String AVG_MILEAGE = "averageMileage";

    /**
     * Average keys for the connection counters, parallel to the TOTAL_* keys above.
     */
    public static final String AVG_LINK_STATUS = "averageLinkStatus";
    public static final String AVG_TERM_IN = "averageTermin";
    public static final String AVG_TERM_OUT = "averageTermout";
    public static final String AVG_REALTIME = "averageRealtime";
    public static final String AVG_HISTORY = "averageHistory";
    public static final String AVG_CHARGE_COUNT = "averageCharge";
    public static final String AVG_CHARGE_TIME = "averageChargeTime";


    /**
     * Key named tableNameTime; only the key string is defined here.
     */
    public static final String TABLE_NAME_TIME = "tableNameTime";

}
