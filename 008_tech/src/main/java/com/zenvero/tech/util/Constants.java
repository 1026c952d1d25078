/*
 * Shared string keys for the parsed protocol maps and the HBase columns; StreamingApp uses a
 * subset of them to read parsed fields and to name the columns it writes.
 */
package com.zenvero.tech.util;

public class Constants {

    /** 日期时间戳 */
    public final static String FORMAT = "yyyyMMddHHmmss";
    /** 大数据协议-网关数据解析 */
    public final static String HEX = "hex";
    /**
     * Column that keeps the raw message in non-packet gateway rows.
     */
    public final static String TRANSFORM = "transform";
    public final static String ROW_KEY = "rowkey";
    /**
     * StreamingApp checks this value against "0" for image results and copies it to STATUS for
     * other replies.
     */
    public final static String RESULT = "result";
    /**
     * Written only when a reply carries a non-blank result, and then set to the gateway TIME.
     */
    public final static String RESPONSE_TIME = "responseTime";
    public final static String STATUS = "status";
    /** 大数据协议-异常解析 */
    public final static String IP = "ip";
    public final static String ERR_TYPE = "errType";
    public final static String DS_RESPONSE_NJ = "DS_RESPONSE_NJ";
    public final static String DS_ERRDATA = "DS_ERRDATA_NJ";
    /** 大数据协议-整体协议字段 */
    public final static String K4040 = "4040";
    public final static String P0 = "0";
    /**
     * When params1 equals this value, a REPORT reply is matched to the day's latest command of any
     * type.
     */
    public final static String P1 = "1";
    public final static String P2 = "2";
    public final static String K4041 = "4041";
    public final static String K4043 = "4043";
    /**
     * Its trimmed value must match the allowed character pattern before any row is built.
     */
    public final static String DID = "did";
    public final static String K3014 = "3014";
    /**
     * Its first eight characters form the day segment of command row keys; FORMAT's pattern starts
     * with yyyyMMdd.
     */
    public final static String TIME = "TIME";
    /**
     * The presence of this key sends a message into the reply-matching branch.
     */
    public final static String DATE_TYPE = "params3";
    public final static String IS_DATA = "isData";
    /**
     * Its value is the last part of gateway row keys and picks the command lookup mode.
     */
    public final static String SERIAL_NUMBER = "params1";
    /** 大数据协议-设置字段 */
    public final static String K4029 = "4029";
    /** 大数据协议-作业字段 */
    public final static String K4035 = "4035";
    public final static String K4036 = "4036";
    public final static String K4037 = "4037";
    public final static String K4038 = "4038";//中英文同样处理
    public final static String K4039 = "4039";//中英文同样处理
    /**
     * Paired with K4038 and K4039, which the comments above mark as handled alike in both
     * languages.
     */
    public final static String K4038_EN = "jobStartLon";
    public final static String K4039_EN = "jobStartLat";
    /** 大数据协议-查询参数字段 */
    public final static String K4027 = "4027";
    /** 大数据协议-查询区域字段 */
    public final static String K2602 = "2602";
    public final static String K2603 = "2603";
    public final static String K2601 = "2601";
    public final static String K4034 = "4034";
    public final static String K4028 = "4028";
    /** 大数据协议-温湿度分布用*/
    public final static String K4025 = "4025";
    public final static String K4026 = "4026";
    public final static String K4024 = "4024";
    /** 大数据协议-flag */
    public final static String K3004 = "3004";
    /** 大数据协议-app拍照字段 */
    public final static String K4190 = "4190";
    public final static String K4191 = "4191";
    public final static String K4192 = "4192";
    public final static String K4188 = "4188";
    public final static String K4197 = "4197";
    public final static String K4198 = "4198";
    public final static String K4209 = "4209";

    public final static String K4201 = "4201";
    public final static String K4202 = "4202";
    public final static String K4210 = "4210";


    /** 大数据协议-app消息字段 */
    public final static String K4277 = "4277";
    public final static String K4275 = "4275";
    public final static String K4341 = "4341";
    public final static String K4343 = "4343";
    public final static String K4342 = "4342";

    /** app定时营养诊断推送字段 */
    public final static String K4213 = "4213";



    /** 大数据协议-公共 */
    public final static String SEMATIC_DESCRIPTION = "sematicDescription";
    public final static String PROVINCE = "province";
    public final static String CITY = "city";
    public final static String DISTRICT = "district";
    /**
     * Always set on a matched command row, holding the whole reply message.
     */
    public final static String REPLY_COMMAND = "replyCommand";
}
