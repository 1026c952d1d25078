/*
 * Gathers the string keys the job shares: HBase table, family and qualifier names, numeric message
 * field codes with short status values, and names for derived job fields. The numeric codes double
 * as HBase column qualifiers; for example, HbaseUtil reads 2602, 2603, 3014, 2957, 2958 and 4188
 * from nrmv_can rows.
 */
package com.zenvero.tech.util;

import java.util.Arrays;
import java.util.List;

public class Constants {
    /**
     * HbaseUtil.saveFarmWork writes job rows here under keys made of the reversed did, '_' and the
     * 4037 end time. checkTable creates this table with NRMV_WORK_FAMILY when it is absent.
     */
    public final static String NRMV_WORK_TABLE = "nrmv_work";
    public final static String NRMV_WORK_FAMILY = "f";
    /**
     * Trail rows are keyed by job id. OutlineCalculationUtil fills columns named C plus a
     * zero-padded chunk index, such as C01 to C12 for 12 chunks, and a total column holding the
     * chunk count.
     */
    public final static String NRMV_WORK_TRAIL = "nrmv_work_trail";
    public final static String NRMV_WORK_TRAIL_FAMILY = "f";
    public final static String NRMV_WORK_TRAIL_FIELD_TOTAL = "total";
    public final static String NRMV_WORK_TRAIL_FIELD_PRE = "C";

    /**
     * DID is lower case but TIME is upper case; map and qualifier lookups are case-sensitive, so
     * the exact spelling matters.
     */
    public final static String DID = "did";
    public final static String TIME = "TIME";
    public final static String K3014 = "3014";
    public final static String K4040 = "4040";//作业类型
    /**
     * N0 also serves as the "0" default in HbaseUtil when a coordinate or depth column is missing.
     */
    public final static String N0 = "0";//心跳包
    public final static String N1 = "1";//开始
    public final static String N2 = "2";//结束
    public final static String N3 = "3";//工作中
    public final static String N4 = "4";//停止上报
    public final static String K4041 = "4041";//作业状态
    public final static String K4043 = "4043";//作业状态
    public final static String PARAMS0 = "params0";
    public final static String PARAMS1 = "params1";
    public final static String PARAMS3 = "params3";

    public final static String UUID = "UUID";
    public final static String WORK_ID = "id";
    /**
     * Camel-case names for derived job values, kept apart from the numeric message codes.
     */
    public final static String TOTAL_POINTS = "totalPoints";
    public final static String WKT_POLY = "wktPoly";
    public final static String JOB_TIME = "jobTime";
    public final static String CENTER_LAT = "centerLat";
    public final static String CENTER_LON = "centerLon";
    public final static String LK = "lk";
    public final static String JOB_MILEAGE = "jobMileage";
    public final static String JOB_MILEAGE_TYPE = "jobMileageType";

    /**
     * Same value as PARAMS1, so both names address one key.
     */
    public final static String SERIAL_NUMBER = "params1";
    public final static String K4029 = "4029";//累计作业面积
    public final static String K4035 = "4035";//累计作业时间
    public final static String K4036 = "4036";//累计作业里程
    public final static String K4037 = "4037";//作业结束时间
    public final static String K4038 = "4038";//开始工作点经度
    public final static String K4039 = "4039";//开始工作点纬度
    public final static String K4038_EN = "jobStartLon";//开始工作点经度
    public final static String K4039_EN = "jobStartLat";//开始工作点纬度
    public final static String K4027 = "4027";//拖斗升降
    public final static String K2602 = "2602";//gps经度
    public final static String K2603 = "2603";//gps纬度
    public final static String K2958 = "2958";//谷歌地图 经度
    public final static String K2957 = "2957";//谷歌地图 纬度
    /**
     * HbaseUtil keeps only the rows whose 2601 equals "0".
     */
    public final static String K2601 = "2601";//定位数据项格式

    public final static String K4034 = "4034";//累计作业时间
    public final static String K4028 = "4028";//作物总类

    public final static String K4025 = "4025";//料门打开时间
    public final static String K4026 = "4026";//料门关闭时间
    /**
     * 撒肥料
     */
    public final static String K4024 = "4024";//料门状态

    public final static String K3004 = "3004";

    //深耕
    public final static String K4190 = "4190";//开始工作点经度
    public final static String K4191 = "4191";//开始工作点纬度
    public final static String K4192 = "4192";//作业里程
    public final static String K4188 = "4188";//作业深度 厘米

    //补植
    public final static String K4197 = "4197";//开始工作点经度
    public final static String K4198 = "4198";//开始工作点纬度
    public final static String K4209 = "4209";//作业里程

    //播种
    public final static String K4201= "4201";//开始工作点经度
    public final static String K4202 = "4202";//开始工作点纬度
    public final static String K4210 = "4210";//作业里程

    //喷药
    public final static String K4277 = "4277";//累计用药量
    public final static String K4275 = "4275";//瞬时用药量

    //施肥
    public final static String K4341 = "4341";//累计施肥量
    public final static String K4343 = "4343";//瞬时施肥量
    public final static String K4342 = "4342";//接触搅龙检查

    //收割
    public final static String K4213 = "4213";//累计脱粒时间

    //旋耕
    public final static String K4426 = "4426";//耕深数据
    //起垄
    public final static String K4422 = "4422";//起垄高度
    //覆膜
    public final static String K4423 = "4423";//打孔状态


    public final static String SEMATIC_DESCRIPTION = "sematicDescription";
    public final static String PROVINCE = "province";
    public final static String CITY = "city";
    public final static String DISTRICT = "district";

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public final static List<String> MAIL_LIST = Arrays.asList("ops.alpha@mail.example", "ops.beta@mail.example");
}
