/*
 * Collects the string names used when storing data in HBase: table and column-family names for
 * images, work records and the job trail, plus the key names for job, image and plot fields.
 * Several job fields have a matching *_NUM constant holding a numbered key, declared beside the
 * readable key. HbaseUtil takes its three flush targets from the TABLE_* and *_FAMILY pairs here.
 * The one method, getImageRowKey, builds an image row key from a device number and a compact
 * timestamp.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.util;

import cn.hutool.core.util.StrUtil;

/**
 * @Description hbase常量
 */
public class HbaseConstant {
    /**
     * 图片存储表名
     */
    public static final String TABLE_IMAGE = "image";
    /**
     * 作业存储表名
     */
    public static final String TABLE_WORK = "farm_work";
    /**
     * 图片存储列族
     */
    public static final String TABLE_IMAGE_FAMILY = "f";
    /**
     * 作业存储列族
     */
    public static final String TABLE_WORK_FAMILY = "work";
    /**
     * job_trail行程尺寸存储表名
     */
    public static final String TABLE_TRAIL = "nrmv_work_trail";
    /**
     * job_trail行程尺寸表列簇
     */
    public static final String TABLE_TRAIL_FAMILY = "f";
    /**
     * job_trail表中记录总数列名
     */
    public static final String TABLE_TRAIL_FIELD_TOTAL = "total";
    /**
     * job_trail表中坐标存贮列名前缀
     */
    public static final String TABLE_TRAIL_FIELD_PRE = "C";

    public static final int SIZE = 100000;
    /**
     * 图片内容
     */
    public static final String CONTENT = "content";

    public static final String IMG_PREFIX = "imgPrefix";
    /**
     * 图片类型
     */
    public static final String IMG_TYPE = "imgType";

    public static final String IMG_LEN = "imgLen";
    /**
     * 图片上传时间
     */
    public static final String UPLOAD_TIME = "uploadTime";

    public static final String DID = "did";
    /**
     * 作业结束时间
     */
    public static final String JOB_END_TIME = "jobEndTime";
    /**
     * 作业结束时间号
     */
    public static final String JOB_END_TIME_NUM = "4037";
    /**
     * 作业开始时间
     */
    public static final String JOB_START_TIME = "jobStartTime";
    /**
     * 作业起始点经度
     */
    public static final String JOB_START_LON = "jobStartLon";
    /**
     * 作业起始点经度号
     */
    public static final String JOB_START_LON_NUM = "4039";
    /**
     * 作业起始点纬度
     */
    public static final String JOB_START_LAT = "jobStartLat";
    /**
     * 作业起始点纬度号
     */
    public static final String JOB_START_LAT_NUM = "4038";
    /**
     * 作业开始时间号
     */
    public static final String JOB_START_TIME_NUM = "4036";
    /**
     * 作业类型
     */
    public static final String JOB_TYPE = "jobType";
    /**
     * 作业类型号
     */
    public static final String JOB_TYPE_NUM = "4025";

    /**
     * 作业设备
     */
    public static final String JOB_EQUIPMENT = "jobEquipment";
    /**
     * 作业设备号
     */
    public static final String JOB_EQUIPMENT_NUM = "4026";

    /**
     * 作业面积
     */
    public static final String JOB_AREA = "jobArea";
    /**
     * 作业面积号
     */
    public static final String JOB_AREA_NUM = "4035";

    /**
     * 作业宽度
     */
    public static final String JOB_WIDTH = "jobWidth";
    /**
     * 作业宽度号
     */
    public static final String JOB_WIDTH_NUM = "4027";
    /**
     * 作业公里里程号
     */
    public static final String JOB_MILEAGE_NUM = "4426";

    /**
     * 作业公里里程类型
     */
    public static final String JOB_MILEAGE_TYPE = "jobMileageType";
    /**
     * 作业平均深度
     */
    public static final String AVG_DEPTH = "avgDepth";
    /**
     * 作业平均深度号
     */
    public static final String AVG_DEPTH_NUM = "4190";

    /**
     * 作业绝对时间号
     */
    public static final String ABSOLUTE_JOB_TIME_NUM = "4343";
    /**
     * 作业时间
     */
    public static final String JOB_TIME = "jobTime";
    /**
     * 台账地块边界点集合
     */
    public static final String WKT_POLY = "wktPoly";

    /**
     * 台账左下角点
     */
    public static final String LK = "lk";

    /**
     * 地块uuid
     */
    public static final String UUID = "UUID";
    /**
     * 台账地块中心点经度
     */
    public static final String CENTER_LON = "centerLon";
    /**
     * 台账地块中心点纬度
     */
    public static final String CENTER_LAT = "centerLat";
    /**
     *  台账地块点集合，有顺序
     */
    public static final String TOTAL_POINTS = "totalPoints";
    /**
     * 作业地-省
     */
    public static final String PROVINCE = "province";
    /**
     * 作业地-市
     */
    public static final String CITY = "city";
    /**
     * 作业地所在区县
     */
    public static final String DISTRICT = "district";
    /**
     * 语义化信息
     */
    public static final String SEMATIC_DESCRIPTION = "sematicDescription";
    /**
     * 湖南需要的作业中信息
     */
    public static final String HUNAN_MSG = "hunanMsg";
    /**
     * rowkey模板：反转的设备号_时间
     */
    private static final String ROW_KEY_TEMPLATE = "{}_{}";

    /**
     * 获取rowkey,设备号反转后与时间拼接
     */
    public static String getImageRowKey(String did, String yyyyMMddHHmmss) {
        // StrUtil.reverse flips the device number, and the result is joined to the time with an
        // underscore. For example, did "AB12" and time "T" give "21BA_T". Because HBase orders row
        // keys as strings, rows group by reversed device number and then by time within one
        // device, as long as times keep the fixed 14-digit form. Devices whose numbers share a
        // leading prefix no longer share a row-key prefix.
        return StrUtil.format(ROW_KEY_TEMPLATE, StrUtil.reverse(did), yyyyMMddHHmmss);
    }
}
