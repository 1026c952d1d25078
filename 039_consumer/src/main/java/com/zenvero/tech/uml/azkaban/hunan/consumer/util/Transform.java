/*
 * Turns raw key/value readings of farm machinery work into one of two outputs: a comma-separated
 * ",code:value" string, or a FarmWork object plus a parallel String map. Callers pass entries one
 * at a time, so the output builds up across calls, and blank values or unrecognised keys leave it
 * unchanged. Numeric fields are rescaled with BigDecimal and rounded half-up to two decimals.
 * PTime, and the job start and end times on the FarmWork path, are reformatted to compact digit
 * strings. Job type codes expand into a type/equipment pair, and region values are looked up
 * through a PcasUtil shared by every call.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.util;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pcas.PcasUtil;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.FarmWork;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 转换工具类
 */
public class Transform {
    /**
     * Created by the first transformProvince call and reused by every later call, so an
     * ObjectMapper passed to a later call is not used to build it.
     */
    private static PcasUtil pcasUtil;

    /**
     * 转换数据
     */
    public static void transformData(Map.Entry<String, String> entry, StringBuilder buffer) {
        // Appends one ",code:value" pair to buffer for each recognised key. Every pair starts with
        // a comma, so the caller owns any prefix before the first pair, and the order of entries
        // decides the order of pairs.
        String key = entry.getKey();
        String value = entry.getValue();
        // Blank or null values are dropped, so a field that is present but empty produces no pair
        // at all.
        if (StrUtil.isNotBlank(value)) {
            switch (key) {
                case "Lon":
                    buffer.append(",2602:").append(value);
                    break;
                case "Lat":
                    buffer.append(",2603:").append(value);
                    break;
                case "PTime":
                    // Shifts the time by eight hours and reformats it before appending, unlike
                    // JobStartTime and JobEndTime below, which are appended as given.
                    value = transformUTCDate(value);
                    buffer.append(",3014:").append(value);
                    break;
                case "Elevation":
                    buffer.append(",3013:").append(value);
                    break;
                case "Speed":
                    // Non-numeric speed is skipped, whereas Lon, Lat and the other unguarded keys
                    // are appended verbatim whatever their text.
                    if (NumberUtil.isNumber(value)) {
                        // 海里转公里
                        double speed = NumberUtil.mul(value, "1.852").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // Example: a value of 10 becomes 10 × 1.852 = 18.52 and is appended as
                        // ",2204:18.52".
                        buffer.append(",2204:").append(speed);
                    }
                    break;
                case "Course":
                    buffer.append(",3012:").append(value);
                    break;
                case "IsWork":
                    buffer.append(",4031:").append(value);
                    break;
                case "JobWidth":
                    if (NumberUtil.isNumber(value)) {
                        // 厘米转米
                        double jobWidth = NumberUtil.div(value, "100").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // Example: 255 becomes 2.55 and is appended as ",4027:2.55".
                        buffer.append(",4027:").append(jobWidth);
                    }
                    break;
                case "WorkDeep":
                    if (NumberUtil.isNumber(value)) {
                        // 毫米转厘米
                        double workDee = NumberUtil.div(value, "10").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // Example: 125 becomes 12.5; doubleValue drops trailing zeros, so the text
                        // is "12.5", not "12.50".
                        buffer.append(",4193:").append(workDee);
                    }
                    break;
                case "JobArea":
                    buffer.append(",4035:").append(value);
                    break;
                case "JobHour":
                    if (NumberUtil.isNumber(value)) { // 小时转分钟
                        double jobTime = NumberUtil.mul(value, "60").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // Example: 1.5 hours becomes 90.0 minutes and is appended as ",4343:90.0".
                        buffer.append(",4343:").append(jobTime);
                    }
                    break;
                case "WorkDist":
                    buffer.append(",4426:").append(value);
                    break;
                case "AvgDeep":
                    if (NumberUtil.isNumber(value)) {
                        // Uses the same tenfold division as WorkDeep, so 87 becomes 8.7 under code
                        // 4190.
                        double avgDeep = NumberUtil.div(value, "10").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        buffer.append(",4190:").append(avgDeep);
                    }
                    break;
                case "StandardDeep":
                    if (NumberUtil.isNumber(value)) {
                        double standardDeep = NumberUtil.div(value, "10").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        buffer.append(",4188:").append(standardDeep);
                    }
                    break;
                case "JobType":
                    // Delegates to the StringBuilder overload, which appends 4025 and 4026
                    // together, or neither when the code is not in its table.
                    transformJobType(value, buffer);
                    break;
                case "JobStartTime":
                    buffer.append(",4036:").append(value);
                    break;
                case "JobEndTime":
                    buffer.append(",4037:").append(value);
                    break;
                case "VMEID":
                    // The device id is matched here so that it produces no pair; only the FarmWork
                    // overload captures it.
                    break;
            }
        }
    }

    /**
     * Sets one FarmWork property and mirrors it into map, usually under both a named key and its
     * numeric code. The map values are always strings, even when the property is numeric.
     */
    public static void transformData(Map.Entry<String, String> entry, FarmWork farmWork, Map<String, String> map) {
        String key = entry.getKey();
        String value = entry.getValue();
        if (StrUtil.isNotBlank(value)) {
            switch (key) {
                case "VMEID":
                    farmWork.setDid(value);
                    map.put("did", value);
                    break;
                case "JobStartTime":
                    // Reformats "yyyy-MM-dd HH:mm:ss" (full-width colons accepted) into
                    // "yyyyMMddHHmmss" before storing. No timezone shift is applied, unlike PTime
                    // in the other overload.
                    value = transformDate(value);
                    farmWork.setJobStartTime(value);
                    map.put("jobStartTime", value);
                    map.put("4036", value);
                    break;
                case "JobEndTime":
                    value = transformDate(value);
                    farmWork.setJobEndTime(value);
                    map.put("4037", value);
                    map.put("jobEndTime", value);
                    break;
                case "JobArea": // 作业面积
                    // Has no isNumber guard, so Double.parseDouble throws NumberFormatException
                    // for non-numeric text; the map keeps the original text rather than the parsed
                    // double.
                    farmWork.setJobArea(Double.parseDouble(value));
                    map.put("jobArea", value);
                    map.put("4035", value);
                    break;
                case "JobWidth": // 作业幅宽
                    if (NumberUtil.isNumber(value)) { // 厘米转米
                        double jobWidth = NumberUtil.div(value, "100").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        farmWork.setJobWidth(jobWidth);
                        map.put("jobWidth", String.valueOf(jobWidth));
                        map.put("4027", String.valueOf(jobWidth));
                    }
                    break;
                case "WorkDist": // 作业里程、作业里程类型
                    farmWork.setJobMileage(Double.parseDouble(value));
                    // Mileage is always flagged with type false, which map records as "0".
                    farmWork.setJobMileageType(false);
                    map.put("4426", value);
                    map.put("jobMileageType", "0");
                    break;
                case "AvgDeep": // 平均深度
                    if (NumberUtil.isNumber(value)) { // 毫米转厘米
                        double avgDeep = NumberUtil.div(value, "10").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        farmWork.setAvgDepth(avgDeep);
                        map.put("avgDepth", String.valueOf(avgDeep));
                        map.put("4190", String.valueOf(avgDeep));
                    }
                    break;
                case "JobHour": // 绝对作业时间，作业时间
                    if (NumberUtil.isNumber(value)) { // 小时转分钟
                        // Minutes are rounded to two decimals and then truncated by intValue: 1.5
                        // hours gives 90, while 1.999 hours gives 119.94 and then 119.
                        int jobTime = NumberUtil.mul(value, "60").setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
                        farmWork.setAbsoluteJobTime(jobTime);
                        map.put("4343", String.valueOf(jobTime));
                        // jobTime stores sixty times the minute count, so 1.5 hours gives 5400.
                        farmWork.setJobTime(jobTime * 60);
                        map.put("jobTime", String.valueOf(jobTime * 60));
                    }
                    break;
                case "JobType":
                    transformJobType(value, farmWork, map);
                    break;
                case "PlotBoundry":
                    // Stores the raw WKT bytes, and also the latitude-first array form when
                    // conversion succeeds. A boundary without a comma makes wktToGoogleStr return
                    // null, and lk is then left unset.
                    farmWork.setWktPoly(value.getBytes());
                    map.put("wktPoly", value);
                    String lk = wktToGoogleStr(value);
                    if (StrUtil.isNotBlank(lk)) {
                        farmWork.setLk(lk.getBytes());
                        map.put("lk", lk);
                    }
                    break;
                // Both spellings of this key, and SematicDescription below, fill the same
                // property, so whichever entry comes last wins. Their map keys differ in case.
                case "WokPlace": // 同 WorkPlace 处理
                case "WorkPlace":
                    farmWork.setSematicDescription(value);
                    map.put("sematicDescription", value);
                    break;
                case "ImpeachFlag":
                    if (NumberUtil.isNumber(value)) {
                        // Maps to a 1/2 scheme: 0 becomes 1, and any other number, for example 3,
                        // becomes 2.
                        int impeachFlag = NumberUtil.parseInt(value) == 0 ? 1 : 2;
                        farmWork.setImpeachFlag(impeachFlag);
                        map.put("ImpeachFlag", String.valueOf(impeachFlag));
                    }
                    break;
                case "ImpeachReason":
                    farmWork.setImpeachReason(value);
                    map.put("ImpeachReason", value);
                    break;
                case "Province":
                    // These capitalised map keys are separate from the lowercase "province",
                    // "city" and "district" keys that transformProvince writes, so both sets can
                    // be present.
                    farmWork.setProvince(value);
                    map.put("Province", value);
                    break;
                case "City":
                    farmWork.setCity(value);
                    map.put("City", value);
                    break;
                case "District":
                    farmWork.setDistrict(value);
                    map.put("District", value);
                    break;
                case "SematicDescription":
                    farmWork.setSematicDescription(value);
                    map.put("SematicDescription", value);
                    break;
                case "OverlapArea": // 重叠面积
                    farmWork.setOverlapArea(Double.parseDouble(value));
                    map.put("OverlapArea", value);
                    break;
                case "HistOverlapArea": // 历史重叠面积
                    farmWork.setHistOverlapArea(Double.parseDouble(value));
                    map.put("HistOverlapArea", value);
                    break;
            }
        }
    }

    /**
     * Maps a protocol job type to a (jobType, jobEquipment) pair and writes each to FarmWork and
     * to map, under a named key and under code 4025 or 4026. For example, "4" gives jobType 3 and
     * equipment 3. Codes not listed, such as "7" or "11", leave everything untouched. Codes 101,
     * 102 and 103 appear only in this table, not in the StringBuilder variant.
     */
    private static void transformJobType(String value, FarmWork farmWork, Map<String, String> map) {
        switch (value) {
            case "1":
                farmWork.setJobType(2);
                map.put("jobType", "2");
                map.put("4025", "2");
                farmWork.setJobEquipment(4);
                map.put("jobEquipment", "4");
                map.put("4026", "4");
                break;
            case "2":
                farmWork.setJobType(1);
                map.put("jobType", "1");
                map.put("4025", "1");
                farmWork.setJobEquipment(255);
                map.put("jobEquipment", "255");
                map.put("4026", "255");
                break;
            case "3":
                farmWork.setJobType(4);
                map.put("jobType", "4");
                map.put("4025", "4");
                farmWork.setJobEquipment(1);
                map.put("jobEquipment", "1");
                map.put("4026", "1");
                break;
            case "4":
                farmWork.setJobType(3);
                map.put("jobType", "3");
                map.put("4025", "3");
                farmWork.setJobEquipment(3);
                map.put("jobEquipment", "3");
                map.put("4026", "3");
                break;
            case "5":
                farmWork.setJobType(2);
                map.put("jobType", "2");
                map.put("4025", "2");
                farmWork.setJobEquipment(3);
                map.put("jobEquipment", "3");
                map.put("4026", "3");
                break;
            case "6":
                farmWork.setJobType(4);
                map.put("jobType", "4");
                map.put("4025", "4");
                farmWork.setJobEquipment(5);
                map.put("jobEquipment", "5");
                map.put("4026", "5");
                break;
            case "8":
                farmWork.setJobType(2);
                map.put("jobType", "2");
                map.put("4025", "2");
                farmWork.setJobEquipment(1);
                map.put("jobEquipment", "1");
                map.put("4026", "1");
                break;
            case "9":
                farmWork.setJobType(3);
                map.put("jobType", "3");
                map.put("4025", "3");
                farmWork.setJobEquipment(255);
                map.put("jobEquipment", "255");
                map.put("4026", "255");
                break;
            case "10":
                farmWork.setJobType(1);
                map.put("jobType", "1");
                map.put("4025", "1");
                farmWork.setJobEquipment(8);
                map.put("jobEquipment", "8");
                map.put("4026", "8");
                break;
            case "12":
                farmWork.setJobType(4);
                map.put("jobType", "4");
                map.put("4025", "4");
                farmWork.setJobEquipment(2);
                map.put("jobEquipment", "2");
                map.put("4026", "2");
                break;
            case "16":
                farmWork.setJobType(3);
                map.put("jobType", "3");
                map.put("4025", "3");
                farmWork.setJobEquipment(7);
                map.put("jobEquipment", "7");
                map.put("4026", "7");
                break;
            case "101":
                farmWork.setJobType(3);
                map.put("jobType", "3");
                map.put("4025", "3");
                farmWork.setJobEquipment(12);
                map.put("jobEquipment", "12");
                map.put("4026", "12");
                break;
            case "102":
                farmWork.setJobType(3);
                map.put("jobType", "3");
                map.put("4025", "3");
                farmWork.setJobEquipment(13);
                map.put("jobEquipment", "13");
                map.put("4026", "13");
                break;
            case "103":
                farmWork.setJobType(4);
                map.put("jobType", "4");
                map.put("4025", "4");
                farmWork.setJobEquipment(8);
                map.put("jobEquipment", "8");
                map.put("4026", "8");
                break;

        }
    }

    /**
     * 转换日期格式
     */
    public static String transformDate(String dateStr) {
        // Replacing full-width colons lets input such as 08：30：00 parse as 08:30:00. The result is
        // the fourteen-digit "yyyyMMddHHmmss" form, and a null dateStr throws NullPointerException
        // at replaceAll.
        return DateUtil.parse(dateStr.replaceAll("：", ":"), DatePattern.NORM_DATETIME_FORMAT).toString(DatePattern.PURE_DATETIME_FORMAT);
    }

    /**
     * UTC时间 转 北京时间
     */
    public static String transformUTCDate(String dateStr) {
        // Adds eight hours and rolls the calendar over as needed, so 20:00:00 on one day becomes
        // 04:00:00 on the next.
        DateTime dateTime = DateUtil.parse(dateStr.replaceAll("：", ":"), DatePattern.NORM_DATETIME_FORMAT).offset(DateField.HOUR_OF_DAY, 8);
        return dateTime.toString(DatePattern.PURE_DATETIME_FORMAT);
    }

    /**
     * 转换作业类型 4025、4026
     *
     * @param jobType 协议作业类型
     */
    public static void transformJobType(String jobType, StringBuilder builder) {
        // For codes 1 to 16 this agrees with the FarmWork table; for example, "10" appends
        // ",4025:1,4026:8". Unlisted codes append nothing, so both codes are always omitted
        // together.
        switch (jobType) {
            case "1":
                builder.append(",4025:2,4026:4");
                break;
            case "2":
                builder.append(",4025:1,4026:255");
                break;
            case "3":
                builder.append(",4025:4,4026:1");
                break;
            case "4":
                builder.append(",4025:3,4026:3");
                break;
            case "5":
                builder.append(",4025:2,4026:3");
                break;
            case "6":
                builder.append(",4025:4,4026:5");
                break;
            case "8":
                builder.append(",4025:2,4026:1");
                break;
            case "9":
                builder.append(",4025:3,4026:255");
                break;
            case "10":
                builder.append(",4025:1,4026:8");
                break;
            case "12":
                builder.append(",4025:4,4026:2");
                break;
            case "16":
                builder.append(",4025:3,4026:7");
                break;
        }
    }

    /**
     * 将 WKT格式的地块边界 转 google格式的地块边界
     */
    public static String wktToGoogleStr(String wktStr) {
        // A string without any comma, such as a single point, returns null without any parsing.
        if (wktStr.contains(",")) {
            // Skipping two characters after the first "(" and one before the last ")" expects a
            // double-parenthesised polygon. For example, "POLYGON((112.1 28.2,112.3 28.4))" leaves
            // "112.1 28.2,112.3 28.4".
            wktStr = wktStr.substring(wktStr.indexOf("(") + 2, wktStr.lastIndexOf(")") - 1);
            StringBuilder builder = new StringBuilder();
            String[] wktArr = wktStr.split(",");
            if (wktArr.length > 0) {
                for (String wkt : wktArr) {
                    String[] xyArr = wkt.trim().split(" ");
                    // Each WKT pair is "x y" (longitude, then latitude) and is written swapped as
                    // [latitude,longitude]. A point without a space throws
                    // ArrayIndexOutOfBoundsException.
                    builder.append('[').append(xyArr[1]).append(',').append(xyArr[0]).append("],");
                }
            }
            if (builder.length() > 0) {
                // Drops the trailing comma; continuing the example, the result is
                // "[[28.2,112.1],[28.4,112.3]]".
                String substring = builder.substring(0, builder.length() - 1);
                if (substring.length() > 0) {
                    return '[' + substring + ']';
                }
            }
        }
        return null;
    }

    /**
     * 转换行政区域
     */
    public static void transformProvince(Map<String, String> data, FarmWork farmWork, Map<String, String> map, ObjectMapper objectMapper) {
        if (null == pcasUtil) {
            pcasUtil = new PcasUtil(objectMapper);
        }
        // Looks up each level from its own entry in data (WorkProv, WorkCity, WorkCounty) and
        // stops at the first blank code. A blank city therefore leaves the district unset even
        // when WorkCounty is present, while the levels already written stay in place.
        String province = pcasUtil.getProvinceCode(data.get("WorkProv"));
        if (StrUtil.isBlank(province)) {
            return;
        }
        farmWork.setProvince(province);
        map.put("province", province);

        String city = pcasUtil.getCityCode(data.get("WorkCity"));
        if (StrUtil.isBlank(city)) {
            return;
        }
        farmWork.setCity(city);
        map.put("city", city);

        String district = pcasUtil.getDistrictCode(data.get("WorkCounty"));
        if (StrUtil.isBlank(district)) {
            return;
        }
        farmWork.setDistrict(district);
        map.put("district", district);
    }

}
