/*
 * Builds HDFS directory paths of the form prefix/yyyy/MM/dd from an eight-character day string,
 * taking the prefix from a different property per data kind. For example a dayTime of "12345678"
 * with prefix P gives "P/1234/56/78".
 */
package com.zenvero.tech.util;

import com.zenvero.tech.spark.SparkApp;

/**
 * 格式化文件目录工具类
 */
public class FormatDirUtil extends SparkApp {

    /**
     * 整车补发数据所在目录
     *
     * @param dayTime
     * @return
     */
    public static String getFixDir(String dayTime) {
        // dayTime must have at least eight characters or substring throws; characters after the
        // eighth are ignored.
        String year = dayTime.substring(0, 4);
        String month = dayTime.substring(4, 6);
        String day = dayTime.substring(6, 8);
        String fixPre = props.getStr(Constants.HDFS_FIX_FILEDIR);
        return fixPre + "/" + year + "/" + month + "/" + day;
    }

    /**
     * 整车数据所在目录
     *
     * @param dayTime
     * @return
     */
    public static String getWorkDir(String dayTime) {
        // Same split as getFixDir; only the property key for the prefix differs.
        String year = dayTime.substring(0, 4);
        String month = dayTime.substring(4, 6);
        String day = dayTime.substring(6, 8);
        String workPre = props.getStr(Constants.HDFS_WORK_FILEDIR);
        return workPre + "/" + year + "/" + month + "/" + day;
    }

    /**
     * 整车CAN通信数据所在目录
     *
     * @param dayTime
     * @return
     */
    public static String getCanDir(String dayTime) {
        // Same split again, with the CAN-data prefix key.
        String year = dayTime.substring(0, 4);
        String month = dayTime.substring(4, 6);
        String day = dayTime.substring(6, 8);
        String canPre = props.getStr(Constants.HDFS_CAN_FILEDIR);
        return canPre + "/" + year + "/" + month + "/" + day;
    }
}
