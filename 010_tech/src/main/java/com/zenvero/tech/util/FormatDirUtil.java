/*
 * Clamps the first and last day of a processing range to yesterday, and builds HDFS path patterns
 * for the history and CAN folders. Yesterday is computed once, when the class loads. It is kept
 * both as a yyyyMMdd string and as a DateTime at the start of that day, which both clamps compare
 * against. A JVM still running after midnight keeps the old day.
 */
package com.zenvero.tech.util;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.log.StaticLog;

import java.util.ArrayList;
import java.util.List;

public class FormatDirUtil {

    private static DateTime todayDate;

    private static String yesterday;

    static {
        DateTime yesterdayDate = new DateTime().offset(DateField.DAY_OF_YEAR, -1);
        yesterday = yesterdayDate.toString(DatePattern.PURE_DATE_FORMAT);
        // Parsing the formatted string back drops the hours, so the clamps compare whole days.
        todayDate = DateUtil.parse(yesterday, DatePattern.PURE_DATE_FORMAT);
    }

    public static String formatStartDate(String startTime) {

        //修正当日时间
        DateTime startDate = DateUtil.parse(startTime, DatePattern.PURE_DATE_FORMAT);
        // A start equal to yesterday passes unchanged. Only today or later is replaced by
        // yesterday.
        if (startDate.isAfter(todayDate)) {
            StaticLog.error("处理数据的开始日期不在今日之前，开始时间：{}，修正结束日期的今日：{}", startTime, yesterday);
            return yesterday;
        }
        return startTime;
    }

    public static String formatEndDate(String endTime) {

        //修正当日时间
        DateTime endDate = DateUtil.parse(endTime, DatePattern.PURE_DATE_FORMAT);
        // Here an end equal to yesterday also enters this branch, and it returns the same string.
        // So any end of yesterday or later comes out as yesterday.
        if (!endDate.isBefore(todayDate)) {
            StaticLog.error("处理数据的结束日期不在今日之前，结束时间：{}，修正结束日期的今日：{}", endTime, yesterday);
            return yesterday;
        }
        return endTime;
    }

    /**
     * dayTime is appended as given, so its format decides the folder name.
     */
    public static String getHistoryDir(String dayTime) {
        //获取HDFS下所有的历史目录数据
        return Constants.HDFS_HISTORY_FILE_DIR + dayTime + "/*";
    }

    /**
     * The CAN folders of the days from startTime to endTime (yyyyMMdd), as one path pattern: a day
     * without a folder is left out.
     */
    public static String getCanDir(String startTime, String endTime) {
        List<String> days = new ArrayList<>();
        DateTime end = DateUtil.parse(endTime, DatePattern.PURE_DATE_FORMAT);
        // Both ends are inclusive. If start is after end, the list stays empty and the pattern
        // ends in {}.
        for (DateTime day = DateUtil.parse(startTime, DatePattern.PURE_DATE_FORMAT); !day.isAfter(end); day = DateUtil.offsetDay(day, 1)) {
            days.add(day.toString("yyyy/MM/dd"));
        }
        // For three days this gives the root followed by {yyyy/MM/dd,yyyy/MM/dd,yyyy/MM/dd}, the
        // brace alternation that Hadoop globs expand.
        return Constants.HDFS_CAN_FILE_DIR + "{" + String.join(",", days) + "}";
    }
}
