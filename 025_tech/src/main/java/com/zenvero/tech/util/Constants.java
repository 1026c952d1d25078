/*
 * Holds the shared string constants the stream job works with: Redis key prefixes and fixed keys,
 * field codes read from each vehicle's data map, message and date patterns, and lists of fields to
 * cache or keep. Prefixed keys are built by appending an id, for example REALTIME_PRE plus a did
 * gives ne:realtime:<did>, and RedisUtil strips the same prefix back off by its length. FieldUtil
 * reads alarm codes through ALARM_KEY_LIST and the K-constants, so changing a string here changes
 * every key written or read under it.
 */
package com.zenvero.tech.util;

import java.util.Arrays;
import java.util.List;

/**
 * @Description: 常量表
 */
public class Constants {

    /**
     * 需要缓存的数据
     */
    public static final List<String> KEEP_DATA = Arrays.asList("vin", "lpn", "groupId", "groupName", "vehicleModel",
            "todayFirstTotalMileage", "todayFirstTotalMileageTime", "routeBegin", "alarmLastStatus",
            "1001", "1002", "1003", "1004", "1005", "RESULT", "1101", "2201", "2202", "2205", "2209", "2210",
            "2601", "2602", "2603", "3006", "3014", "3202", "3203", "3020", "2307", "3026", "2960", "3042", "3037", "3243",
            "4790", "2208");

    /**
     * 报警字段keys
     */
    public static final String[] ALARM_KEY_LIST = {"2802", "2804", "2806", "2808", "2810"};


    /**
     * 需要保持字段
     */
    public static final String[] KEY_LIST = {"2205", "2307", "3026"};

    public static final String SESSION_TIME_KEY = "ne:session";

    /**
     * 通知消息模板
     */
    public static final String MSG = "SUBMIT$1${did}$NOTIFY$TIME:{time},TYPE:1,2810:{2810},2602:{2602},2603:{2603},3014:{3014}";


    /**
     * 上次报警时间key
     */
    public static final String ALARM_TIME_KEY = "ne:alarm:time";

    /**
     * 实时数据key前缀
     */
    public static final String REALTIME_PRE = "ne:realtime:";

    public static final String HEARTBEAT_PRE = "ne:heartbeat:";

    /**
     * Command keys append the did, a colon and a message name, as in ne:command:<did>:<msg>, which
     * getCommand builds for each entry of its list.
     */
    public static final String COMMAND_PRE = "ne:command:";

    public static final String ROUTE_PRE = "ne:route:";

    public static final String ALARM_PRE = "ne:alarm:";

    public static final String RUN_PRE = "ne:run:";

    /**
     * 上次充电状态---redis内
     */
    public static final String CHARGE_PRE = "ne:charge:";

    /**
     * 锁
     */
    public static final String CHARGE_KEY = "ne:charge";
    public static final String LOCK_KEY = "ne:lock";
    public static final String LOCATION_KEY = "ne:location";

    /**
     * 补发ack缓存
     */
    public static final String REISSUE_KEY = "kafka:reissue";

    /**
     * 上次车辆的报警
     */
    public static final String CAR_ALARM_PRE = "ne:car:alarm:";


    /**
     * 消息通知
     */
    public static final String US_NOTIFY = "US_NOTIFY";


    public static final String N0 = "0";
    public static final String N1 = "1";
    public static final String REALTIME = "REALTIME";
    public static final String TERMIN = "TERMIN";
    public static final String TERMOUT = "TERMOUT";
    public static final String CONTROL = "CONTROL";
    public static final String B001 = "B001";
    public static final String B002 = "B002";
    public static final String B003 = "B003";
    public static final String HISTORY = "HISTORY";
    public static final String TIME = "TIME";
    public static final String RESULT = "RESULT";
    public static final String DATA_TYPE = "params3";
    public static final String PARAMS1 = "params1";

    /**
     * These are field codes used as keys into a vehicle's data map. K2205, K2208, K2601, K2602,
     * K2603, K3014, K2201, K3020, K2202, K3202 and K3203 also appear in KEEP_DATA, while K3040,
     * K2204 and K3003 do not. K2205 is the field getTotalMileage reads, and K2201 with K3020 is
     * the pair getAcc picks from.
     */
    public static final String DID = "did";
    public static final String K2205 = "2205";
    public static final String K2208 = "2208";
    public static final String K2601 = "2601";
    public static final String K2602 = "2602";
    public static final String K2603 = "2603";
    public static final String K3014 = "3014";
    public static final String K2201 = "2201";
    public static final String K3020 = "3020";
    public static final String K3040 = "3040";
    public static final String K2204 = "2204";
    public static final String K2202 = "2202";
    public static final String K3202 = "3202";
    public static final String K3203 = "3203";
    public static final String K3003 = "3003";
    public static final String ROUTE_BEGIN = "routeBegin";
    public static final String ALARM_LAST_STATUS = "alarmLastStatus";
    public static final String TODAY_FIRST_TOTAL_MILEAGE = "todayFirstTotalMileage";
    public static final String TODAY_FIRST_TOTAL_MILEAGE_TIME = "todayFirstTotalMileageTime";

    /**
     * GPS_FORMAT yields a 14-digit timestamp and DAY_FORMAT an 8-digit day, both as plain digits
     * with no separators.
     */
    public static final String GPS_FORMAT = "yyyyMMddHHmmss";
    public static final String DAY_FORMAT = "yyyyMMdd";

    public static final String UNDER_LINE = "_";
    public static final String COLON = ":";

    public static final List<String> MAIL_LIST = Arrays.asList("alerts@mail.example", "ops@mail.example");

    public static final String YADI_3003 = "40";

    /**
     * 电池冗余key
     */
    public static final String BATTERY_PRE = "ne:battery:";

    /**
     * 电池日耗电key
     */
    public static final String ELECTRICITY_PRE = "ne:electricity:";
    /**
     * These are the field names inside each ne:electricity:<today>:<did> hash. ALL accumulates
     * added electricity through a float increment, while MAX and MIN are overwritten on every
     * save.
     */
    public static final String ALL = "all";
    public static final String MAX = "max";
    public static final String MIN = "min";
}
