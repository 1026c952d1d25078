package com.zenvero.tech.util;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.log.StaticLog;

public class FormatDirUtil {

    private static DateTime todayDate;

    private static String yesterday;

    static {
        // Computed once at class load, so todayDate is yesterday at 00:00 and does not advance if
        // the process runs past midnight.
        DateTime yesterdayDate = new DateTime().offset(DateField.DAY_OF_YEAR, -1);
        yesterday = yesterdayDate.toString(DatePattern.PURE_DATE_FORMAT);
        todayDate = DateUtil.parse(yesterday, DatePattern.PURE_DATE_FORMAT);
    }

    public static String formatStartDate(String startTime) {

        //修正当日时间
        DateTime startDate = DateUtil.parse(startTime, DatePattern.PURE_DATE_FORMAT);
        // A start equal to yesterday passes unchanged; only later dates are replaced by yesterday.
        if (startDate.isAfter(todayDate)) {
            StaticLog.error("处理数据的开始日期不在今日之前，开始时间：{}，修正结束日期的今日：{}", startTime, yesterday);
            return yesterday;
        }
        return startTime;
    }

    public static String formatEndDate(String endTime) {

        //修正当日时间
        DateTime endDate = DateUtil.parse(endTime, DatePattern.PURE_DATE_FORMAT);
        // Any end on or after yesterday becomes yesterday; inputs must be yyyyMMdd.
        if (!endDate.isBefore(todayDate)) {
            StaticLog.error("处理数据的结束日期不在今日之前，结束时间：{}，修正结束日期的今日：{}", endTime, yesterday);
            return yesterday;
        }
        return endTime;
    }

    public static String getHistoryDir(String dayTime) {
        //获取HDFS下所有的历史目录数据
        return Constants.HDFS_HISTORY_FILE_DIR + dayTime + "/*";
    }
}
