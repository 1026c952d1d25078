/*
 * Collects shared keys: numeric protocol field codes such as "2602", device-info and alarm field
 * names, Redis key names and the mail recipient list. RedisUtil uses the hash key names to read
 * and write alarm, fault and device-info entries, and MailTool sends each mail to MAIL_LIST.
 */
package com.zenvero.tech.util;

import java.util.Arrays;
import java.util.List;

public class Constants {


    //设备ID
    public static final String DID = "did";
    //K字段:vehicle type code
    public static final String VEHICLE_TYPE_CODE = "3004";
    //v字段:asset Code
    public static final String PARAMS3 = "params3";
    //时间
    public static final String TIME = "TIME";
    //gis_time
    public static final String GPS_TIME = "3014";
    //告警协议字段
    public static final String ALARM = "2810";
    //经度
    public static final String GPS_LON = "2602";
    //纬度
    public static final String GPS_LAT = "2603";
    //实验字段
    public static final String REALTIME = "REALTIME";

    // 2601 gps定位信息 2602 经度 2603 纬度
    public static final String GPS_LOCATION = "2601";
    // 3037	电池组温度列表
    public static final String BATT_GROUP_TEMP_LIST = "3037";
    // 3038	电池组电压列表
    public static final String BATT_GROUP_VOLT_LIST = "3038";
    // 2202	充电状态
    public static final String RECHARGE_STATUS = "2202";
    //v字段:VEHICLE_STATUS
    public static final String VEHICLE_STATUS = "2201";
    // 2208	SOC 电压值 (SOCV)
    public static final String SOC_VOLT = "2208";
    // 2207	电池包总电流
    public static final String BATT_PACK_TOTAL_CURR = "2207";
    //绝缘检测字段
    public static final String INSULATION_RESISTANCE = "2211";



    /**
     * Five alarm protocol codes; the last, "2810", equals ALARM. Arrays.asList gives a fixed-size
     * list, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> ALARM_PROTOCOL_KEY_LIST = Arrays.asList("2802","2804","2806","2808","2810");


    /**
     * Ten keys in argument order, mixing the literal "did" with numeric codes; GPS_TIME, ALARM,
     * INSULATION_RESISTANCE, TIME and REALTIME are not in it.
     */
    public static final List<String>  SAVE_KEY_LIST =Arrays.asList(DID, GPS_LON,
            GPS_LAT, BATT_GROUP_TEMP_LIST, BATT_GROUP_VOLT_LIST,
            VEHICLE_TYPE_CODE, BATT_PACK_TOTAL_CURR, SOC_VOLT,VEHICLE_STATUS, RECHARGE_STATUS
    );


    public static final String N0 = "0";
    public static final String N1 = "1";
    public static final String N2 = "2";
    public static final String N3 = "3";


    /**
     * 设备信息字段：
     *     "groupName":设备组名称
     *     "groupId":设备组id
     *     "groupPath": 设备组路径
     *     "vin":VIN码
     *     "lpn": 车牌
     */
    public static final String GROUP_NAME="groupName";
    public static final String GROUP_ID="groupId";
    public static final String GROUP_PATH="groupPath";
    public static final String VIN="vin";
    public static final String LPN="lpn";

    /**
     * 告警字段定义
     */
    public static final String CODE="code";
    /**
     * Field names of an alarm record; time, longitude and latitude each have a start and an end
     * field.
     */
    public static final String START_TIME="startTime";
    public static final String END_TIME="endTime";
    public static final String START_LON="startLon";
    public static final String END_LON="endLon";
    public static final String START_LAT="startLat";
    public static final String END_LAT="endLat";
    public static final String TYPE="type";
    public static final String PRE_CODE="EC01200";
    public static final String K19000101 = "19000101";
    public static final String K19000201 = "19000201";
    public static final String K19000301 = "19000301";
    public static final String K19000401 = "19000401";
    public static final String K19000501 = "19000501";
    public static final String K19000601 = "19000601";
    public static final String K19000701 = "19000701";
    public static final String K19000801 = "19000801";




    /**
     * redis key
     */
    //设备告警key:hashkey为设备id;
    public static final String MAJOR_ALARM_KEY = "ne:major:alarm";
    //普通国标+特标重大故障key:hashkey为设备id;
    public static final String MAJOR_DID_KEY = "ne:major:did";


    //设备基础信息key：hashkey为设备id;
    public static final String DEVICE_INFO = "device:info";
    //字符重发key
    public static final String REISSUE_KEY = "kafka:reissue";


    public static final String MAJOR_ALARM = "major_alarm";

    /**
     * The family value "ne" is also the first segment of both "ne:major" Redis keys above.
     */
    public static final String MAJOR_ALARM_FAMILY = "ne";
    /**
     * Encoded once at class initialisation with the platform default charset; for the ASCII text
     * "ne" that gives two bytes in any ASCII-compatible charset.
     */
    public static final byte[] NE_BYTES =  MAJOR_ALARM_FAMILY.getBytes();



    /**
     * Pattern for a 14-character timestamp with no separators: uppercase MM is month, lowercase mm
     * is minute, HH is a 24-hour hour.
     */
    public static final String yyyyMMddHHmmss ="yyyyMMddHHmmss";


    /**
     * Every mail sent by MailTool goes to all addresses in this list at once.
     */
    public static final List<String> MAIL_LIST = Arrays.asList("alerts-one@mail.example","alerts-two@mail.example");

}
