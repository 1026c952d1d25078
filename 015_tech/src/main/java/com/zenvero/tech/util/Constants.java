/*
 * Shared string constants for the streaming job: keys for vehicle data maps (numeric codes, some
 * with an English alias), Redis key prefixes and channel names, message templates, separators and
 * date patterns. FieldUtil reads ALARM_KEY to gather alarm codes, and RedisUtil appends vehicle
 * ids to the prefixes and searches GEO_PRE as its geo set. REMOVE_KEY and REMOVE_GPS_KEY list each
 * numeric code next to its English name, so either form of a field can be dropped.
 */
package com.zenvero.tech.util;

import java.util.Arrays;
import java.util.List;

/**
 * Every member is public static final and the class keeps no instance state.
 */
public class Constants {


    /* *****************************Gotham 标题字段start******************************* */

    /**
     * 聚合报警信息字段（字符串数组类型）
     */
    public static final String[] ALARM_KEY = new String[]{"2802", "2804", "2806", "2808", "2810"};

    /**
     * 需要从参数中去除的字段
     */
    public static final String[] REMOVE_KEY = new String[]{"6037", "faultCodeTotal", "6038", "YCfaultCodeList",
            "2802", "generalAlarmSignal", "2804", "REESDeviceFaultCodeList", "2806", "driveMotorFaultCodeList",
            "2808", "engineFaultList", "2810", "alarms"};

    /**
     * 需要去除的经纬度字段
     */
    public static final String[] REMOVE_GPS_KEY = new String[]{"2602", "2603", "GPSLon", "GPSLat"};

    /**
     * 上条报警状态
     */
    public static final String ALARM_LAST_STATUS = "alarmLastStatus";

    /**
     * 区块内时使用，区块内上条报警信息
     */
    public static final String LAST_BLOCK_ALARM_INFO = "lastBlockAlarmInfo";

    /**
     * 区块内时使用，区块内上条报警信息时间
     */
    public static final String LAST_BLOCK_ALARM_TIME = "lastBlockAlarmTime";


    /* *****************************Gotham 标题字段end******************************* */


    /* *****************************Map key 公共字段start******************************* */

    /**
     * yc字段
     */
    public static final String DID = "did";

    /**
     * yc字段，time
     */
    public static final String TIME = "TIME";

    /**
     * df字段，dateType
     */
    public static final String DATE_TYPE = "DATE_TYPE";

    public static final String PARAMS3 = "params3";

    /**
     * The K-prefixed keys use the numeric field code as both the constant's name and its value.
     */
    public static final String K2601 = "2601";


    /*******************************Map key 各字段start******************************/

    /**
     * 速度字段
     */
    public static final String K2205 = "2205";

    /**
     * 作业状态
     */
    public static final String K4023 = "4023";

    /**
     * 工况
     */
    public static final String K4118 = "4118";

    /**
     * 驾驶记录
     */
    public static final String K4163 = "4163";

    /**
     * 经度
     */
    public static final String K2602 = "2602";
    /**
     * The _EN value is the English alias of the same longitude field, so a record may carry 2602
     * or GPSLon.
     */
    public static final String K2602_EN = "GPSLon";

    /**
     * 纬度
     */
    public static final String K2603 = "2603";
    /**
     * Latitude follows the same pairing; RedisUtil.getNearbyBlock takes longitude first, then
     * latitude, matching the Point it builds.
     */
    public static final String K2603_EN = "GPSLat";

    /**
     * 大数据标志字段，用于区分实时和历史
     */
    public static final String REALTIME = "REALTIME";
    /**
     * Each flag's value equals its name, so it can be compared directly with the stored text.
     */
    public static final String HISTORY = "HISTORY";

    /**
     * 是否绑定作业，工作中
     */
    public static final String K4031 = "4031";

    /**
     * 作业开始时间
     */
    public static final String K3014 = "3014";

    /**
     * 作业面积
     */
    public static final String K4040 = "4040";

    /**
     * 操作方式 3-遥控驾驶、2-远程驾驶、1-GPS自驾
     */
    public static final String K4193 = "4193";

    /**
     * 作业种类，当前查询作业类型的字段
     */
    public static final String K4025 = "4025";
    /**
     * jobType pairs with 4025 in the same way as the GPS aliases.
     */
    public static final String K4025_EN = "jobType";


    /**
     * 插秤，同作业种类字段，当前查询车辆绑定作业插秤字段
     */
    public static final String K4026 = "4026";
    /**
     * jobEquipment pairs with 4026 in the same way.
     */
    public static final String K4026_EN = "jobEquipment";

    /**
     * 油箱液位列表
     */
    public static final String K4592 = "4592";

    /**
     * 电池组总电量
     */
    public static final String K4619 = "4619";

    /**
     * 公共数组，实时、历史数据交互提供
     */
    public static final String N0 = "0";
    /**
     * The digits are kept as strings so they compare with string map values without parsing.
     */
    public static final String N1 = "1";
    public static final String N2 = "2";
    public static final String N3 = "3";
    public static final String N4 = "4";

    /* *****************************Map key 公共字段end******************************* */

    /**
     * redis key前缀
     */
    public static final String REALTIME_PRE = "farm:realtime:";
    /**
     * A vehicle id is appended to a prefix like this, for example farm:work:status:<did>;
     * RedisUtil strips the prefix again to key its result map.
     */
    public static final String STATUS_PRE = "farm:work:status:";
    /**
     * WORK_PRE starts with the REALTIME_PRE text, so keys built from it also match the
     * farm:realtime: prefix.
     */
    public static final String WORK_PRE = "farm:realtime:work:";

    /**
     * 历史存放sessionid前缀
     */
    public static final String SESSION_KEY = "farm:session";

    /**
     * 历史存放车辆id坐标信息
     */
    public static final String GEO_PRE = "farm:geo";

    /**
     * 历史存放车辆报警状态信息
     */
    public static final String ALARM_TIME_KEY = "farm:alarm:time";
    /**
     * ALARM_PRE ends in a colon so an id can be appended, while ALARM_TIME_KEY has none and names
     * one whole key.
     */
    public static final String ALARM_PRE = "farm:alarm:";

    /**
     * 位置及补发数据key
     */
    public static final String LOCATION_KEY = "nrmv:location";
    public static final String REISSUE_KEY = "kafka:reissue";

    /**
     * redis sub channel
     * 前台请求
     */
    public static final String DS_REQUEST = "DS_REQUEST_NJ";
    /**
     * 推送前台消息格式
     */
    public static final String REPEAT_MSG = "SUBMIT$1${}$CONTROL$TIME:{},F005:{}";

    /**
     * redis pub channel
     * 推送前台
     */
    public static final String US_NOTIFY = "US_NOTIFY_NJ";
    /**
     * 推送前台消息格式
     */
    public static final String NOTIFY_MSG = "SUBMIT$1${}$NOTIFY$TIME:{},TYPE:4,CONTENT:{},2602:{},2603:{}";
    /**
     * Each {} is a positional slot: NOTIFY_MSG has five and ALARM_MSG has six, the first slot in
     * each sitting after SUBMIT$1$.
     */
    public static final String ALARM_MSG = "SUBMIT$1${}$NOTIFY$TIME:{},TYPE:1,2810:{},2602:{},2603:{},3014:{}";

    /**
     * 字符常量
     */
    public static final String UNDER_LINE = "_";
    public static final String COLON = ":";

    /**
     * 时间格式常量
     */
    public static final String DAY_FORMAT = "yyyyMMdd";
    /**
     * GPS_FORMAT is DAY_FORMAT followed by hours, minutes and seconds, 14 digits in all, so the
     * first eight characters of a GPS time match the day pattern.
     */
    public static final String GPS_FORMAT = "yyyyMMddHHmmss";

    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> MAIL_LIST = Arrays.asList("ops1@mail.example", "ops2@mail.example");

    /**
     * 切换作业状态监听的字段
     */
    public static final String[] WORK_STATUS_KEY = new String[]{"4101", "4108", "4163", "4174", "4175", "4319", "2205"};

    /**
     * "NA"字符串
     */
    public static final String NA = "NA";

}
