/*
 * Builds a job's outline, bounding box, point count and optional mileage from a device's stored
 * track points, then pushes those results into job records, farm-task overlap entries and day,
 * week, month, year and total report refreshes. getCoordinateAndLk reads the points from the HBase
 * table farm_can, fills a caller-supplied trail map and returns a nine-slot string array.
 * setPutAndFarmWork copies that array into an NjWorkInfo and a status map, and getNjWorkInfo joins
 * the two and passes the outline to dealWorkTask. The real-time, history, split and RPC entry
 * points all use the static services on App and fill caller-owned maps keyed by did_endTime, uuid
 * or task id. In the RPC path updateWorkInfo runs after the job update, so its summaries read the
 * new values; in the real-time path it runs whether or not that write happened.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.bean.FarmWorkTask;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.spark.App;
import com.zenvero.tech.util.HbaseUtil;
import com.zenvero.tech.util.MailUtil;
import com.zenvero.tech.util.RedisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;

import sunyu.toolkit.jts.JtsTool;

/**
 * 作业轮廓、统计等计算工具类
 */
public class MyCalculate2 {

    /**
     * Shared static instance used for point distance, WKT parsing, outline building and polygon
     * area by every method here.
     */
    public static JtsTool jtsTool = JtsTool.INSTANCT;

    /**
     * 轨迹坐标按照100000个点一行进行拆分存储
     */
    private static final int SIZE = 100000;

    /**
     * 获取WKT轮廓、最小，最大经纬度，总点数，坐标
     *
     * @param trailMap            轨迹坐标分行数据
     * @param did                 设备id
     * @param startTime           作业开始时间
     * @param endTime             作业结束时间
     * @param currentBlockNumber  当前地块序号，不为空时将坐标存储到redis geo中
     * @param jobArea             地块面积
     * @param isSelectTotalPoints 是否查询作业总点数进行重复校验
     * @param isCalculatedMileage 是否计算作业里程
     * @return 0空,1总点数,2轮廓LK,3轮廓WKT,4作业最大经度,5作业最小经度,6作业最大纬度,7作业最小纬度,8里程
     */
    public static String[] getCoordinateAndLk(Map<String, String> trailMap, String did,
                                              String startTime, String endTime, String currentBlockNumber, String jobArea, boolean isSelectTotalPoints,boolean isCalculatedMileage) {
        // 是否需要存储位置信息到redis
        boolean isSaveGeoRedis = StrUtil.isNotBlank(currentBlockNumber);
        // A null return means "no result"; setPutAndFarmWork returns at once on null, and
        // getNjWorkInfo then returns no entity.
        if (StrUtil.isBlank(startTime) || StrUtil.isBlank(endTime)) {
            return null;
        }
        // The times are compared as strings, which orders them correctly only while both use the
        // same fixed-width digit layout, such as yyyyMMddHHmmss.
        if (startTime.compareTo(endTime) > 0) {
            StaticLog.error("结束时间在开始时间之后；startTIME：" + startTime + ",endTime：" + endTime);
            return null;
        }
        // Scans row keys from did_startTime to did_endTime; each returned element is a
        // comma-separated pair that the loop below reads as latitude first, then longitude.
        List<String> collect = HbaseUtil.getAllCoordinate("farm_can", "can", did + "_" + startTime, did + "_" + endTime);
        int size = collect.size();
        // With no points, the method returns before touching trailMap, so callers that test
        // trailMap.size() store no trail.
        if (size <= 0) {
            return null;
        }
        // 开启重复校验
        if(isSelectTotalPoints) {
            // Only the history path asks for this check; it compares the point count already
            // stored for this interval with the fresh count.
            Integer points =App.farmWorkNjService.selectTotalPoints(did, startTime, endTime);
            // 两者的点数之差在30点以内视为重复，略过本次内容
            if(null != points && Math.abs(points-size)<30) {
                return null;
            }
        }
        // 记录经纬度最大/最小值
        double max_lat = 0, max_lon = 0, min_lat = Double.MAX_VALUE, min_lon = Double.MAX_VALUE;
        // 用来计算多边形轮廓
        LinkedHashSet<String> wktPoints = new LinkedHashSet<>();
        // 存储到redis的geo数据
        List<RedisGeoCommands.GeoLocation<String>> points = new ArrayList<>();
        // 累计里程
        double minleng = 0;
        // Previous point for the mileage sum; these are only updated while mileage is being
        // computed.
        double preLon = 0;
        double preLat = 0;
        // A single pass over all points builds the bounding box, the outline input, the Redis geo
        // batch and the running mileage.
        for (int i = 0; i < size; i++) {
            String point = collect.get(i);
            String[] lonAndLat = point.split(",");
            // The first field is latitude and the second longitude, matching how the points are
            // written to WKT and Redis below.
            double lat = Double.parseDouble(lonAndLat[0]);
            double lon = Double.parseDouble(lonAndLat[1]);
            // WKT needs "x y", so longitude comes first. The LinkedHashSet drops repeated
            // positions while keeping first-seen order, so the outline test further down counts
            // distinct points, whereas size counts every row.
            wktPoints.add(lon + " " + lat);
            /* 计算最大最小经纬度 */
            if (lat > max_lat) {
                max_lat = lat;
            }
            // min_lat and min_lon start at Double.MAX_VALUE, so the first point always sets them.
            if (lat < min_lat) {
                min_lat = lat;
            }
            if (lon > max_lon) {
                max_lon = lon;
            }
            if (lon < min_lon) {
                min_lon = lon;
            }
            /* 将现有点保存到redis geo中 */
            if (isSaveGeoRedis) {
                // The member name is the block number, a "$" and the point's index in the full
                // list, so each point of one block gets its own member in farm:geo.
                points.add(new RedisGeoCommands.GeoLocation<>(currentBlockNumber + "$" + i, new Point(lon,lat)));
                if (points.size() > 500) {
                    RedisUtil.saveGeo("farm:geo", points);
                }
            }

            /* 计算里程 */
            if (isCalculatedMileage) {
                // The first point has no predecessor, so distance starts at the second; for points
                // A, B, C the sum is d(A,B) + d(B,C).
                if (i != 0) {
                    double len = jtsTool.pointDistance(preLon, preLat, lon, lat);
                    minleng += len;
                }
                preLon = lon;
                preLat = lat;
            }
        }
        /* 将剩余点保存到redis geo中 */
        if (isSaveGeoRedis) {
            // Writes whatever is still in the batch after the loop.
            if (points.size() > 0) {
                RedisUtil.saveGeo("farm:geo", points);
            }
        }
        /* 存储轨迹坐标数据 */
        final int divisor = size / SIZE + (size % SIZE > 0 ? 1 : 0);
        // divisor is the number of chunks, size divided by SIZE rounded up; for example 250000
        // points give 2 + 1 = 3 chunks, and 100000 points give exactly 1.
        if (divisor > 1) {
            int i = 1;
            // Field numbers are zero-padded to the digit count of divisor so they sort as text; 12
            // chunks give len 2 and fields C01 to C12.
            int len = (int) Math.log10(divisor) + 1;
            // CollUtil.split cuts the list into chunks of SIZE points with a shorter last chunk,
            // so it yields exactly divisor chunks.
            for (List<String> c : CollUtil.split(collect, SIZE)) {
                String field = "C" + StrUtil.fillBefore(String.valueOf(i++), '0', len);
                trailMap.put(field, CollUtil.join(c, " "));
            }
        } else {
            // A single chunk is stored as C1 without padding; points are joined with spaces and
            // each keeps its comma-separated form.
            trailMap.put("C1", CollUtil.join(collect, " "));
        }
        // Records how many C fields were written, so a reader knows how many to fetch.
        trailMap.put("total", String.valueOf(divisor));

        /* 计算轮廓WKT和LK */
        String[] resultPoly = new String[2];
        // The outline is only computed for more than 50 distinct points; otherwise resultPoly
        // keeps two nulls and slots 2 and 3 of the result stay null.
        if (wktPoints.size() > 50) {
            // Stays 0 when jobArea is blank or cannot be parsed, because the exception is
            // swallowed.
            double jobAreaNum = 0.0;
            try {
                if (StrUtil.isNotBlank(jobArea)) {
                    jobAreaNum = NumberUtil.parseNumber(jobArea).doubleValue();
                    // Example: a job area of "3" becomes 3 / 0.0015 = 2000, which is handed to
                    // polygonFarm together with the constant 10.
                    jobAreaNum = NumberUtil.div(jobAreaNum, 0.0015);
                }
            } catch (Exception ignored) {
            }
            try {
                // Builds a MULTIPOINT from the distinct points; a ParseException is swallowed and
                // leaves both outline slots null.
                Geometry multiPoint = jtsTool.getWktReader().read("MULTIPOINT(" + CollUtil.join(wktPoints, ",") + ")");
                // Index 0 of polygonFarm's result goes to result slot 3 (WKT) and index 1 to slot
                // 2 (LK), as the return statement shows.
                resultPoly = jtsTool.polygonFarm((MultiPoint) multiPoint, jobAreaNum, 10);
            } catch (ParseException ignored) {
            }
        }
        String jobMileage = null;
        if(isCalculatedMileage) {
            // Mileage is only reported when it is positive; a zero sum leaves slot 8 null, so
            // setPutAndFarmWork keeps any existing mileage.
            if (minleng > 0) {
                jobMileage = String.valueOf(minleng);
            }
        }
        // Slot 0 is always null. The bounding box values are returned as text, and
        // setPutAndFarmWork later averages them into a center point.
        return new String[]{null, String.valueOf(size), resultPoly[1], resultPoly[0],
                String.valueOf(max_lon), String.valueOf(min_lon), String.valueOf(max_lat), String.valueOf(min_lat), jobMileage};
    }

    /**
     * Looks up a value from column 4211 of family can in farm_can over a window that reaches two
     * months back from endTime. The key built from endTime is passed first and the earlier key
     * second, along with a true flag, and the value HbaseUtil returns is passed back unchanged.
     * getNjWorkInfo stores it under 4211 when the message lacks it.
     */
    public static String getDepth(String did, String endTime) {

        DateTime dateTime = DateUtil.parse(endTime, "yyyyMMddHHmmss");
        // hutool's DateTime is mutable, so offset moves dateTime itself two months back before it
        // is formatted as the start time.
        dateTime.offset(DateField.MONTH, -2);
        String startTime = dateTime.toString("yyyyMMddHHmmss");

        String startRowkey = did + "_" + endTime;
        String endRowKey = did + "_" + startTime;
        return HbaseUtil.getDepth("farm_can", startRowkey, endRowKey, "can", "4211", true);
    }


    /**
     * 更新日、周、月、年及汇总统计表
     *
     * @param did        设备id
     * @param jobEndTime 作业结束时间
     */
    public static void updateWorkInfo(String did, String jobEndTime) {
        // Blank input does nothing; no summary tables are touched.
        if (StrUtil.isBlank(did) || StrUtil.isBlank(jobEndTime)) {
            return;
        }
        // Keeps only the yyyyMMdd prefix, which assumes at least eight characters; a shorter
        // string makes substring throw.
        jobEndTime = jobEndTime.substring(0, 8);
        final DateTime jobEndDate = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT);
        // An end day on or before the fixed cutoff is reported by mail and skipped.
        if (!jobEndDate.isAfter(DateUtil.parse("20170701", DatePattern.PURE_DATE_FORMAT))) {
            MailUtil.sendMail("work-alter作业段结束时间异常", "did:" + did + ",jobEndTime:" + jobEndTime, false);
            return;
        }
        final DateTime beginOfDay = DateUtil.beginOfDay(new DateTime());
        // Only jobs that ended before today are summarized; a job ending today updates no table
        // here.
        if (jobEndDate.isBefore(beginOfDay)) {
            DateTime dateTime = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT);
            DateTime today = new DateTime();
            // A single query bean is reused; each block below sets both the start and end day
            // before it queries, so no window carries over into the next.
            UpdateBean selectBean = new UpdateBean();
            selectBean.setDid(did);
            // Each period runs in its own try, so a failure in one period is logged and the
            // remaining periods still update.
            try {
                // A fresh DateTime is offset here because offset changes its receiver, and
                // dateTime must stay on the end day for the week, month and year windows. The day
                // window runs from the end day to the next day, for example start X and end X+1.
                String endDay = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT).offset(DateField.DAY_OF_YEAR, 1).toString(DatePattern.PURE_DATE_FORMAT);
                selectBean.setStartDay(jobEndTime);
                selectBean.setEndDay(endDay);
                UpdateBean resultBean = App.farmWorkNjService.selectTotalStatus(selectBean);
                // The day table name ends with the yyyyMMdd day.
                App.farmWorkService.updateReport("farm_day_" + jobEndTime, did, resultBean);
            } catch (Exception e) {
                StaticLog.error("更新日统计表失败，异常信息：{}", e.getMessage());
            }
            try {
                DateTime startOfWeek = DateUtil.beginOfWeek(dateTime);
                String startDay = startOfWeek.toString(DatePattern.PURE_DATE_FORMAT);
                // The window ends one day after hutool's end of week. If that moment is still
                // ahead of now, which happens when the job fell in the current week, the end is
                // capped at today's date.
                DateTime endOfWeek = DateUtil.endOfWeek(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                String endDay;
                if (endOfWeek.isAfter(today)) {
                    endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                } else {
                    endDay = endOfWeek.toString(DatePattern.PURE_DATE_FORMAT);
                }
                selectBean.setStartDay(startDay);
                selectBean.setEndDay(endDay);
                UpdateBean resultBean = App.farmWorkNjService.selectTotalStatus(selectBean);
                // The week table is named after the week's first day.
                App.farmWorkService.updateReport("farm_week_" + startDay, did, resultBean);
            } catch (Exception e) {
                StaticLog.error("更新周统计表失败，异常信息：{}", e.getMessage());
            }
            try {
                String startDay = DateUtil.beginOfMonth(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                // Same capping rule as the week window: one day past the month end, or today if
                // that is still ahead.
                DateTime endOfMonth = DateUtil.endOfMonth(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                String endDay;
                if (endOfMonth.isAfter(today)) {
                    endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                } else {
                    endDay = endOfMonth.toString(DatePattern.PURE_DATE_FORMAT);
                }
                selectBean.setStartDay(startDay);
                selectBean.setEndDay(endDay);
                UpdateBean resultBean = App.farmWorkNjService.selectTotalStatus(selectBean);
                // The month table name uses the yyyyMM part of the month's first day.
                App.farmWorkService.updateReport("farm_month_" + startDay.substring(0, 6), did, resultBean);
            } catch (Exception e) {
                StaticLog.error("更新月统计表失败，异常信息：{}", e.getMessage());
            }
            try {
                String startDay = DateUtil.beginOfYear(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                // One day past the year end, capped at today.
                DateTime endOfYear = DateUtil.endOfYear(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                String endDay;
                if (endOfYear.isAfter(today)) {
                    endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                } else {
                    endDay = endOfYear.toString(DatePattern.PURE_DATE_FORMAT);
                }
                selectBean.setStartDay(startDay);
                selectBean.setEndDay(endDay);
                UpdateBean resultBean = App.farmWorkNjService.selectTotalStatus(selectBean);
                // The year table name uses the four-digit year.
                App.farmWorkService.updateReport("farm_year_" + startDay.substring(0, 4), did, resultBean);
            } catch (Exception e) {
                StaticLog.error("更新年统计表失败，异常信息：{}", e.getMessage());
            }
            // 更新汇总统计数据
            try {
                //总统计更新 farm_statistics 表
                selectBean.setStartDay("20170901");
                // The all-time window runs from a fixed start day to today; the result is stored
                // only when the query returns something.
                selectBean.setEndDay(today.toString(DatePattern.PURE_DATE_FORMAT));
                UpdateBean resultBean = App.farmWorkNjService.selectTotalStatus(selectBean);

                if (null != resultBean) {
                    // updateStat receives only the table name and the totals bean, not the device
                    // id.
                    App.farmWorkService.updateStat("farm_statistics", resultBean);
                }
            } catch (Exception e) {
                StaticLog.error("更新汇总统计表失败，farm_statistics，异常信息：{}", e.getMessage());
            }
        }
    }

    /**
     * 处理变更数据并封装到FarmWork对象
     *
     * @param jsonNode 变更数据，各字段包含newValue
     * @return 固定值9
     */
    public static int dealRpcData(JsonNode jsonNode, Map<String, String> infoMap, FarmWork farmWork) {
        // i is never reassigned, so every call returns 9.
        int i = 9;
        // Each recognised top-level field holds an object whose newValue entry is read;
        // unrecognised or blank field names change nothing.
        Iterator<String> iterator = jsonNode.fieldNames();
        // mod turns true when at least one field is accepted; it ends up in farmWork.setChange,
        // which saveRpcData checks before writing anything.
        boolean mod = false;
        while (iterator.hasNext()) {
            String field = iterator.next();
            // No try here: a field whose value cannot be turned into a string map throws out of
            // this method, and saveRpcData calls it outside its own try.
            if (StrUtil.isNotBlank(field)) {
                switch (field) {
                    // 作业面积
                    case "4035":
                        Map<String, String> map = App.objectMapper.convertValue(jsonNode.get(field), new TypeReference<Map<String, String>>() {
                        });
                        String newValue = map.get("newValue");
                        // The numeric check runs before parsing, so a value such as "abc" or a
                        // blank one is skipped and leaves the FarmWork field and infoMap
                        // unchanged.
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {
                            farmWork.setJobArea(Double.parseDouble(newValue));
                            infoMap.put("4035", newValue);
                            infoMap.put("4035", newValue);
                            mod = true;
                        }
                        break;
                    // 4025作业类型
                    case "4025":
                        String jobType = App.objectMapper.convertValue(jsonNode.get("4025"), new TypeReference<Map<String, String>>() {
                        }).get("newValue");
                        // Job type only has to be non-blank, not numeric, because it is stored as
                        // a string.
                        if (StrUtil.isNotBlank(jobType)) {
                            farmWork.setJobType(jobType);
                            infoMap.put("4025", jobType);
                            infoMap.put("4025", jobType);
                            mod = true;
                        }
                        break;
                    // 作业部件
                    case "4026":
                        String jobequi = App.objectMapper.convertValue(jsonNode.get("4026"), new TypeReference<Map<String, String>>() {
                        }).get("newValue");
                        if (StrUtil.isNotBlank(jobequi)) {
                            farmWork.setJobEquipment(jobequi);
                            infoMap.put("4026", jobequi);
                            infoMap.put("4026", jobequi);
                            mod = true;
                        }
                        break;
                    // 作业幅宽
                    case "4027":
                        String jobWidth = App.objectMapper.convertValue(jsonNode.get("4027"), new TypeReference<Map<String, String>>() {
                        }).get("newValue");
                        if (StrUtil.isNotBlank(jobWidth) && NumberUtil.isNumber(jobWidth)) {
                            farmWork.setJobWidth(Double.parseDouble(jobWidth));
                            infoMap.put("4027", jobWidth);
                            infoMap.put("4027", jobWidth);
                            mod = true;
                        }
                        break;
                    // 均耕深
                    case "4190":
                        newValue = App.objectMapper.convertValue(jsonNode.get("4190"), new TypeReference<Map<String, String>>() {
                        }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {
                            farmWork.setAvgDepth(Double.parseDouble(newValue));
                            infoMap.put("4190", newValue);
                            infoMap.put("4190", newValue);
                            mod = true;
                        }
                        break;
                    // 平均合格率
                    case "4191":
                        newValue = App.objectMapper.convertValue(jsonNode.get("4191"), new TypeReference<Map<String, String>>() {
                        }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {
                            farmWork.setAvgPercentOfPass(Double.parseDouble(newValue));
                            infoMap.put("4191", newValue);
                            infoMap.put("4191", newValue);
                            mod = true;
                        }
                        break;
                    // 烘干后重量
                    case "dryingWeight":
                        // The named fields dryingWeight, bundleWeight, absoluteJobTime,
                        // avgStubbleHeight and standardStubbleHeight are written to infoMap under
                        // numeric keys 4341, 4342, 4343, 4422 and 4423, while the numeric-named
                        // fields keep their own names as keys.
                        newValue = App.objectMapper.convertValue(jsonNode.get("dryingWeight"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {
                            farmWork.setDryingWeight(Double.parseDouble(newValue));
                            infoMap.put("4341", newValue);
                            mod = true;
                        }
                        break;
                    // 平均草捆重
                    case "bundleWeight":
                        newValue = App.objectMapper.convertValue(jsonNode.get("bundleWeight"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {
                            farmWork.setBundleWeight(Double.parseDouble(newValue));
                            infoMap.put("4342", newValue);
                            mod = true;
                        }
                        break;
                    // 草捆个数
                    case "4213":
                        newValue = App.objectMapper.convertValue(jsonNode.get("4213"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {
                            farmWork.setBundles(Integer.parseInt(newValue));
                            infoMap.put("4213", newValue);
                            mod = true;
                        }
                        break;
                    case "absoluteJobTime":
                        newValue = App.objectMapper.convertValue(jsonNode.get("absoluteJobTime"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {
                            farmWork.setAbsoluteJobTime(Integer.parseInt(newValue));
                            infoMap.put("4343", newValue);
                            mod = true;
                        }
                        break;
                    case "4426":
                        newValue= App.objectMapper.convertValue(jsonNode.get("4426"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if(StrUtil.isNotBlank(newValue)&&NumberUtil.isNumber(newValue)) {
                            farmWork.setJobMileage(Double.parseDouble(newValue));
                            infoMap.put("4426", newValue);
                            mod = true;
                        }
                        break;
                    case "avgStubbleHeight":
                        newValue= App.objectMapper.convertValue(jsonNode.get("avgStubbleHeight"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if(StrUtil.isNotBlank(newValue)&&NumberUtil.isNumber(newValue)) {
                            farmWork.setAvgStubbleHeight(Double.parseDouble(newValue));
                            infoMap.put("4422", newValue);
                            mod = true;
                        }
                        break;
                    case "standardStubbleHeight":
                        newValue= App.objectMapper.convertValue(jsonNode.get("standardStubbleHeight"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if(StrUtil.isNotBlank(newValue)&&NumberUtil.isNumber(newValue)) {
                            farmWork.setStandardStubbleHeight(Double.parseDouble(newValue));
                            infoMap.put("4423", newValue);
                            mod = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Set after the loop, so the flag reflects every accepted field of the message.
        farmWork.setChange(mod);
        return i;
    }

    /**
     * 消息数据转NjWorkInfo对象
     *
     * @param farmWorkInfo 作业数据实体
     * @param jsonMap      消息数据
     */
    public static void setNjWorkInfo(NjWorkInfo farmWorkInfo, Map<String, String> jsonMap) {
        // Numeric fields are only set when their key is present, but a present value is parsed
        // without a numeric check, so a non-numeric value throws and the fields after it stay
        // unset.
        if (jsonMap.containsKey("4024")) {
            farmWorkInfo.setBrand(Integer.parseInt(jsonMap.get("4024")));
        }
        // Plain string fields are copied unconditionally, so a missing key writes null over any
        // value the entity already held, including values set by setPutAndFarmWork.
        farmWorkInfo.setSerialNumber(jsonMap.get("serialNumber"));
        farmWorkInfo.setCreateTime(jsonMap.get("createTime"));
        farmWorkInfo.setCurrentBlockNumber(jsonMap.get("4034"));
        farmWorkInfo.setDATE_TYPE(jsonMap.get("DATE_TYPE"));
        farmWorkInfo.setDid(jsonMap.get("did"));
        farmWorkInfo.setFarmDataType(jsonMap.get("farmDataType"));
        farmWorkInfo.setGPSDateTime(jsonMap.get("3014"));
        if (jsonMap.containsKey("2603")) {
            farmWorkInfo.setGPSLat(Double.parseDouble(jsonMap.get("2603")));
        }
        if (jsonMap.containsKey("2602")) {
            farmWorkInfo.setGPSLon(Double.parseDouble(jsonMap.get("2602")));
        }
        if (jsonMap.containsKey("4192")) {
            farmWorkInfo.setPositionsSum(Integer.parseInt(jsonMap.get("4192")));
        }
        farmWorkInfo.setIsData(jsonMap.get("isData"));
        if (jsonMap.containsKey("4035")) {
            farmWorkInfo.setJobArea(Double.parseDouble(jsonMap.get("4035")));
        }
        farmWorkInfo.setJobEndTime(jsonMap.get("4037"));
        if (jsonMap.containsKey("4026")) {
            farmWorkInfo.setJobEquipment(Integer.parseInt(jsonMap.get("4026")));
        }
        if (jsonMap.containsKey("4038")) {
            farmWorkInfo.setJobStartLat(Double.parseDouble(jsonMap.get("4038")));
        }
        if (jsonMap.containsKey("4039")) {
            farmWorkInfo.setJobStartLon(Double.parseDouble(jsonMap.get("4039")));
        }
        farmWorkInfo.setJobStartTime(jsonMap.get("4036"));
        // Job time comes from 4033 when present. Otherwise the gap between end and start is taken
        // in milliseconds and divided by 1000; for example a two-hour job gives 7,200,000 ms and
        // then 7200 seconds.
        if (jsonMap.containsKey("4033")) {
            farmWorkInfo.setJobTime(Integer.parseInt(jsonMap.get("4033")));
        } else {
            farmWorkInfo.setJobTime((int) (DateUtil.parse(farmWorkInfo.getJobEndTime(), "yyyyMMddHHmmss").getTime() - DateUtil.parse(farmWorkInfo.getJobStartTime(), "yyyyMMddHHmmss").getTime()));
            farmWorkInfo.setJobTime(farmWorkInfo.getJobTime() / 1000);
        }
        if (jsonMap.containsKey("4025")) {
            farmWorkInfo.setJobType(Integer.parseInt(jsonMap.get("4025")));
        }
        if (jsonMap.containsKey("4027")) {
            farmWorkInfo.setJobWidth(Double.parseDouble(jsonMap.get("4027")));
        }
        farmWorkInfo.setTIME(jsonMap.get("TIME"));
        farmWorkInfo.setUnit(jsonMap.get("unit"));
        if (jsonMap.containsKey("4029")) {
            farmWorkInfo.setUnitPrice(Double.parseDouble(jsonMap.get("4029")));
        }
        farmWorkInfo.setUuid(jsonMap.get("id"));
        farmWorkInfo.setVehicleTypeCode(jsonMap.get("3004"));
        if (jsonMap.containsKey("4190")) {
            farmWorkInfo.setAvgDepth(Double.parseDouble(jsonMap.get("4190")));
        }
        if (jsonMap.containsKey("4191")) {
            farmWorkInfo.setAvgPercentOfPass(Double.parseDouble(jsonMap.get("4191")));
        }
        if (jsonMap.containsKey("4211")) {
            farmWorkInfo.setStandardDepth(Double.parseDouble(jsonMap.get("4211")));
        }
        if (jsonMap.containsKey("4197")) {
            farmWorkInfo.setAverageSprayDose(Double.parseDouble(jsonMap.get("4197")));
        }
        if (jsonMap.containsKey("4198")) {
            farmWorkInfo.setTotalDose(Double.parseDouble(jsonMap.get("4198")));
        }
        if (jsonMap.containsKey("4209")) {
            farmWorkInfo.setFlowCoefficient(Double.parseDouble(jsonMap.get("4209")));
        }
        if (jsonMap.containsKey("4201")) {
            farmWorkInfo.setAvgFertilizationRate(Double.parseDouble(jsonMap.get("4201")));
        }
        if (jsonMap.containsKey("4202")) {
            farmWorkInfo.setFertilizationTotal(Double.parseDouble(jsonMap.get("4202")));
        }
        if (jsonMap.containsKey("4210")) {
            farmWorkInfo.setFertilizerDischargeCoefficient(Double.parseDouble(jsonMap.get("4210")));
        }
        if (jsonMap.containsKey("4277")) {
            farmWorkInfo.setAverageYieldPerMu(Double.parseDouble(jsonMap.get("4277")));
        }
        if (jsonMap.containsKey("4275")) {
            farmWorkInfo.setTotalPlotYield(Double.parseDouble(jsonMap.get("4275")));
        }
        if (jsonMap.containsKey("sematicDescription")) {
            farmWorkInfo.setSematicDescription(jsonMap.get("sematicDescription"));
        }
        if (jsonMap.containsKey("province")) {
            farmWorkInfo.setProvince(jsonMap.get("province"));
        }
        if (jsonMap.containsKey("city")) {
            farmWorkInfo.setCity(jsonMap.get("city"));
        }
        if (jsonMap.containsKey("district")) {
            farmWorkInfo.setDistrict(jsonMap.get("district"));
        }

        // 烘干后重量
        if (jsonMap.containsKey("dryingWeight")) {
            farmWorkInfo.setDryingWeight(Double.parseDouble(jsonMap.get("dryingWeight")));
        }
        // 作业绝对时长
        if (jsonMap.containsKey("absoluteJobTime")) {
            farmWorkInfo.setAbsoluteJobTime(Integer.parseInt(jsonMap.get("absoluteJobTime")));
        }
        // 平均草捆重
        if (jsonMap.containsKey("bundleWeight")) {
            farmWorkInfo.setBundleWeight(Double.parseDouble(jsonMap.get("bundleWeight")));
        }
        // 草捆个数
        if (jsonMap.containsKey("4213")) {
            farmWorkInfo.setBundles(Integer.parseInt(jsonMap.get("4213")));
        }
        // Mileage from the message is only taken when it is numeric and positive; it is then
        // marked with type 0, the same value setPutAndFarmWork uses when mileage is not computed
        // from the track.
        if (jsonMap.containsKey("4426")) {
            String jobMileage = jsonMap.get("4426");
            if(NumberUtil.isNumber(jobMileage)) {
                if(NumberUtil.parseNumber(jobMileage).doubleValue()>0){
                    farmWorkInfo.setJobMileage(Double.parseDouble(jobMileage));
                    farmWorkInfo.setJobMileageType(0);
                }
            }
        }
        //平均茬高
        if (jsonMap.containsKey("avgStubbleHeight")) {
            farmWorkInfo.setAvgStubbleHeight(Double.parseDouble(jsonMap.get("avgStubbleHeight")));
        }

        //标准茬高
        if (jsonMap.containsKey("standardStubbleHeight")) {
            farmWorkInfo.setStandardStubbleHeight(Double.parseDouble(jsonMap.get("standardStubbleHeight")));
        }
    }

    /**
     * 往NjWorkInfo和infoMap添加通过WKT轮廓计算得到的中心经纬度、总点数、轮廓以及作业里程
     *
     * @param coorAndLk           0空,1总点数,2轮廓LK,3轮廓WKT,4作业最大经度,5作业最小经度,6作业最大纬度,7作业最小纬度,8里程
     * @param farmWorkInfo        作业实体
     * @param infoMap             待插入数据信息
     * @param isCalculatedMileage 是否计算作业里程
     */
    public static void setPutAndFarmWork(String[] coorAndLk, NjWorkInfo farmWorkInfo, Map<String, String> infoMap,boolean isCalculatedMileage) {
        // With a null result, neither the entity nor the map changes.
        if (coorAndLk == null) {
            return;
        }
        if (StrUtil.isNotBlank(coorAndLk[1])) {
            farmWorkInfo.setTotalPoints(Integer.parseInt(coorAndLk[1]));
            infoMap.put("totalPoints", coorAndLk[1]);
        }
        if (StrUtil.isNotBlank(coorAndLk[2])) {
            // LK and WKT go into the entity as bytes in the platform default charset and into the
            // map as text.
            farmWorkInfo.setLk(coorAndLk[2].getBytes());
            infoMap.put("lk", coorAndLk[2]);
        }
        if (StrUtil.isNotBlank(coorAndLk[3])) {
            farmWorkInfo.setWktPoly(coorAndLk[3].getBytes());
            infoMap.put("wktPoly", coorAndLk[3]);
        }
        if (StrUtil.isNotBlank(coorAndLk[4]) && StrUtil.isNotBlank(coorAndLk[5])) {
            // The center is the middle of the bounding box, not the polygon's centroid; a maximum
            // of 120.4 and a minimum of 120.2 give 120.3.
            double centerLon = (Double.parseDouble(coorAndLk[4]) + Double.parseDouble(coorAndLk[5])) / 2;
            farmWorkInfo.setCenterLon(centerLon);
            infoMap.put("centerLon", String.valueOf(centerLon));
        }
        if (StrUtil.isNotBlank(coorAndLk[6]) && StrUtil.isNotBlank(coorAndLk[7])) {
            double centerLat = (Double.parseDouble(coorAndLk[6]) + Double.parseDouble(coorAndLk[7])) / 2;
            farmWorkInfo.setCenterLat(centerLat);
            infoMap.put("centerLat", String.valueOf(centerLat));
        }
        // When mileage was computed but slot 8 is null, the type is not set and the map gets no
        // jobMileageType entry; when mileage was not computed, the type is 0.
        if(isCalculatedMileage) {
            if (StrUtil.isNotBlank(coorAndLk[8])) {
                farmWorkInfo.setJobMileage(Double.parseDouble(coorAndLk[8]));
                farmWorkInfo.setJobMileageType(1);
                infoMap.put("4426", coorAndLk[8]);
                infoMap.put("jobMileageType", "1");
            }
        }else {
            farmWorkInfo.setJobMileageType(0);
            infoMap.put("jobMileageType", "0");
        }
    }

    /**
     * Recomputes the outline, point count and center of a job that is already stored and writes
     * them back through updateWorkInfo.
     */
    public static void dealHistoryData(Map<String, Map<String, String>> infoMap, Map<String, Map<String, String>> taskInfoMap,
                                        Map<String, Map<String, String>> trailInfoMap, String line, Map<String, String> jsonMap, String did,boolean isRepeat ) {
        String jobStartTime = jsonMap.get("4036");
        String jobEndTime = jsonMap.get("4037");
        // When isRepeat is false, a stored job must already exist, otherwise an alert is mailed
        // and nothing happens. Its stored area then replaces 4035; a null area becomes the text
        // "null", which getCoordinateAndLk cannot parse, so the outline is built with area 0.
        if(!isRepeat) {
            boolean repeat = App.farmWorkNjService.selectRepeat(did, jobStartTime, jobEndTime);
            if(!repeat) {
                MailUtil.sendMail("alter-farm重计算轮廓异常", StrUtil.format("{}该设备,开始时间:{},结束时间:{},无作业地块", did, jobStartTime, jobEndTime), false);
                return;
            }
            Double jobArea = App.farmWorkNjService.selectJobArea(did, jobStartTime, jobEndTime);
            jsonMap.put("4035", String.valueOf(jobArea));
        }
        // Passing true turns on the duplicate-count check and makes the mileage decision follow
        // the stored mileage type.
        NjWorkInfo njWorkInfo = getNjWorkInfo(infoMap, taskInfoMap, trailInfoMap, jsonMap, did, jobStartTime, jobEndTime, true);
        // A null entity, caused by bad times, no points or a repeat, means nothing is written
        // back.
        if (null != njWorkInfo) {
            FarmWork farmWork = new FarmWork();
            farmWork.setDid(did);
            farmWork.setJobStartTime(jobStartTime);
            farmWork.setJobEndTime(jobEndTime);
            // Reads the id after getNjWorkInfo, which writes a new UUID into jsonMap when the id
            // is missing, so the trail and this update use the same id.
            farmWork.setId(jsonMap.get("id"));
            farmWork.setLk(njWorkInfo.getLk());
            farmWork.setWkt(njWorkInfo.getWktPoly());
            farmWork.setTotalPoints(njWorkInfo.getTotalPoints());
            farmWork.setCenterLon(String.valueOf(njWorkInfo.getCenterLon()));
            farmWork.setCenterLat(String.valueOf(njWorkInfo.getCenterLat()));
            try {
                // A failed update is reported by mail together with the raw message line and is
                // not rethrown.
                App.farmWorkNjService.updateWorkInfo(farmWork);
            } catch (Exception e) {
                MailUtil.sendMail("work-alter项目work数据重新计算轮廓异常", "数据信息：" + line + "异常信息：" + e.getMessage(), false);
            }
        }
    }

    public static void dealRealTimeData(Map<String, Map<String, String>> workInfoMap, Map<String, Map<String, String>> taskInfoMap,
                                        Map<String, Map<String, String>> trailInfoMap, String line, Map<String, String> jsonMap, String did) {
        String jobStartTime = jsonMap.get("4036");
        String jobEndTime = jsonMap.get("4037");
        // Real-time data skips the duplicate-count check, and reported mileage decides whether
        // mileage is computed.
        NjWorkInfo njWorkInfo = getNjWorkInfo(workInfoMap, taskInfoMap, trailInfoMap, jsonMap, did, jobStartTime, jobEndTime, false);
        if (null == njWorkInfo) {
            // An empty entity is used when nothing was computed, so the message fields can still
            // be applied and saved.
            njWorkInfo = new NjWorkInfo();
        }
        // Message fields are applied after the computed ones, so message values overwrite computed
        // fields wherever setNjWorkInfo sets them.
        setNjWorkInfo(njWorkInfo, jsonMap);
        try {
            // The job is only written to the database and logged when params3 is CALCULATED; the
            // summary refresh runs in both cases.
            boolean flag = "CALCULATED".equals(jsonMap.get("params3"));
            if(flag) {
                App.farmWorkNjService.updateCalculated(njWorkInfo);
                // The log entry stores the constant 4 and the whole entity serialized as JSON.
                App.farmWorkService.saveCalcAreaLog(did, jobStartTime, jobEndTime, 4, App.objectMapper.writeValueAsString(njWorkInfo), "数据保存到mysql");
            }
            updateWorkInfo(did, jobEndTime);
        } catch (Exception e) {
            MailUtil.sendMail("work-alter项目work数据计算汇总异常", "数据信息：" + line + "异常信息：" + e.getMessage(), false);
        }
    }

    /**
     * 获取作业轮廓等计算信息
     *
     * @param infoMap        work_info表对应数据key为"did_endTime"
     * @param taskInfoMap    农事任务和作业信息hbase存储
     * @param trailInfoMap   轨迹信息hbase存储
     * @param jsonMap        统一的mq消息数据
     * @param did            设备id
     * @param jobStartTime   作业开始时间
     * @param jobEndTime     作业结束时间
     * @param isSelectPoints 是否查询作业总点数进行重复校验，实时数据不需要，历史数据需要
     * @return NjWorkInfo 作业实体数据
     */
    private static NjWorkInfo getNjWorkInfo(Map<String, Map<String, String>> infoMap, Map<String, Map<String, String>> taskInfoMap, Map<String, Map<String, String>> trailInfoMap,
                                            Map<String, String> jsonMap, String did, String jobStartTime, String jobEndTime,boolean isSelectPoints) {
        NjWorkInfo njWorkInfo = null;
        String jobArea = jsonMap.get("4035");
        String uuid = jsonMap.get("id");
        // A missing id gets a random UUID that is written back into jsonMap; the trail is stored
        // under it and dealHistoryData reads it back as the job id.
        if (StrUtil.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            jsonMap.put("id", uuid);
        }
        String blockNumber = null;
        String jobType = jsonMap.get("4025");
        String jobEquipment = jsonMap.get("4026");
        // A block number, and with it the Redis geo write, is only used for job type 2 with
        // equipment 3 or 4.
        if ("2".equals(jobType) && ("3".equals(jobEquipment) || "4".equals(jobEquipment))) {
            blockNumber = jsonMap.get("4034");
        }
        //无标准深度数据时从历史数据中获取
        if(!jsonMap.containsKey("4211")) {
            // The depth is only looked up for job type 2 with equipment 2 or 4, and only when the
            // message has no 4211.
            if ("2".equals(jobType) && ("2".equals(jobEquipment) || "4".equals(jobEquipment))) {
                String depth = getDepth(did, jobEndTime);
                jsonMap.put("4211", depth);
            }
        }
        // isSelectType chooses whether mileage is computed from the track. History: a stored type
        // of 0 turns computing off, and a null or other type leaves it on. Real time: a positive
        // reported 4426 turns it off.
        boolean isSelectType = true;
        if (isSelectPoints) {
            Integer jobMileageType = App.farmWorkNjService.selectJobMileageType(did, jobStartTime, jobEndTime);
            if(null!=jobMileageType) {
                isSelectType = (jobMileageType != 0);
            }
        }else{
            if(jsonMap.containsKey("4426")) {
                String jobMileage = jsonMap.get("4426");
                if(NumberUtil.isNumber(jobMileage)) {
                    if(NumberUtil.parseNumber(jobMileage).doubleValue()>0){
                        isSelectType = false;
                    }
                }
            }
        }
        Map<String, String> trailMap = new HashMap<String, String>(4);
        String[] coorAndLk = getCoordinateAndLk(trailMap,
                did, jobStartTime, jobEndTime, blockNumber, jobArea, isSelectPoints,isSelectType);
        // getCoordinateAndLk only fills trailMap after its duplicate check has passed, so the
        // trail is stored exactly when a non-null result comes back.
        if (trailMap.size() > 0) {
            trailInfoMap.put(uuid, trailMap);
        }
        if (null != coorAndLk) {
            // dealWorkTask returns at once when the outline is null, which is the case with 50 or
            // fewer distinct points.
            dealWorkTask(taskInfoMap, jsonMap, jobStartTime, coorAndLk[3], coorAndLk[4], coorAndLk[5], coorAndLk[6], coorAndLk[7], null);
            njWorkInfo = new NjWorkInfo();
            // Expects the caller to have put a map under did_endTime already; this code writes
            // UUID into it without a null check.
            Map<String, String> infoStatusMap = infoMap.get(did + "_" + jobEndTime);
            infoStatusMap.put("UUID", uuid);
            setPutAndFarmWork(coorAndLk, njWorkInfo, infoStatusMap,isSelectType);
            // Puts the same map object back under the same key.
            infoMap.put(did + "_" + jobEndTime, infoStatusMap);
        }
        return njWorkInfo;
    }

    /**
     * 保存和作业相关联的农事任务信息
     *
     * @param trailLonMax     作业轮廓最大经度
     * @param trailLonMin     作业轮廓最小经度
     * @param trailLatMax     作业轮廓最大维度
     * @param trailLatMIn     作业轮廓最小纬度
     * @param trailWkt        作业轮廓wkt格式
     * @param taskInfoMap     农事任务相关统计信息
     * @param njWorkInfo      作业实体
     * @param oldEndTime      命令下发对应的任务时间
     * @param jobStartTime    作业开始时间
     */
    private static void dealWorkTask(Map<String, Map<String, String>> taskInfoMap, NjWorkInfo njWorkInfo, String jobStartTime, String trailWkt, String trailLonMax, String trailLonMin, String trailLatMax, String trailLatMIn, String oldEndTime) {
        // Copies only the ids, times, job type and equipment from the entity; 4035 is not copied,
        // so the area cap in the other overload never applies through this path.
        Map<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put("did", njWorkInfo.getDid());
        jsonMap.put("4036", njWorkInfo.getJobStartTime());
        jsonMap.put("4037", njWorkInfo.getJobEndTime());
        jsonMap.put("4025", String.valueOf(njWorkInfo.getJobType()));
        jsonMap.put("4026", String.valueOf(njWorkInfo.getJobEquipment()));
        dealWorkTask(taskInfoMap, jsonMap, jobStartTime, trailWkt, trailLonMax, trailLonMin, trailLatMax, trailLatMIn, oldEndTime);
    }

    /**
     * 保存和作业相关联的农事任务信息
     *
     * @param jsonMap         统一mq结构
     * @param trailLonMax     作业轮廓最大经度
     * @param trailLonMin     作业轮廓最小经度
     * @param trailLatMax     作业轮廓最大维度
     * @param trailLatMIn     作业轮廓最小纬度
     * @param trailWkt        作业轮廓wkt格式
     * @param taskInfoMap     农事任务相关统计信息
     * @param oldEndTime      命令下发对应的任务时间
     * @param jobStartTime    作业开始时间
     */
    private static void dealWorkTask(Map<String, Map<String, String>> taskInfoMap, Map<String, String> jsonMap, String jobStartTime, String trailWkt, String trailLonMax, String trailLonMin, String trailLatMax, String trailLatMIn, String oldEndTime) {
        // A job without an outline cannot overlap a task, so nothing is recorded.
        if (StrUtil.isBlank(trailWkt)) {
            return;
        }
        try {
            // Candidate tasks are selected by the job start time and the outline's bounding box;
            // the exact test is up to selectWorkTask.
            List<FarmWorkTask> workTaskList =
                    App.farmWorkNjhyService.selectWorkTask(jobStartTime, Double.parseDouble(trailLonMax), Double.parseDouble(trailLonMin),
                            Double.parseDouble(trailLatMax), Double.parseDouble(trailLatMIn));
            if (CollUtil.isNotEmpty(workTaskList)) {
                WKTReader wktReader = jtsTool.getWktReader();
                Geometry workPoly = wktReader.read(trailWkt);
                for (FarmWorkTask farmWorkTask : workTaskList) {
                    // landPolygon is JSON with a path array of "a|b" strings; the second part
                    // becomes the WKT x value and the first part the y value.
                    JsonNode jsonNode = App.objectMapper.readTree(farmWorkTask.getLandPolygon());
                    JsonNode path = jsonNode.get("path");
                    if (null != path && path.isArray() && path.size() > 0) {
                        List<String> polyList = new ArrayList<>(path.size() + 1);
                        for (JsonNode node : path) {
                            String[] split = node.asText().split("\\|");
                            polyList.add(split[1] + " " + split[0]);
                        }
                        // Repeats the first vertex to close the ring, as a WKT polygon requires.
                        polyList.add(polyList.get(0));
                        Geometry taskPoly = wktReader.read("POLYGON ((" + CollUtil.join(polyList, ",") + "))");
                        if (workPoly.intersects(taskPoly)) {
                            Geometry intersection = workPoly.intersection(taskPoly);
                            // Overlap area is measured on the intersection. When the job area is
                            // positive it is capped at jobArea * 6000 / 9; a job area of 3 caps it
                            // at 2000.
                            double area = jtsTool.geometryArea(intersection);
                            if (area > 0) {
                                String jobArea = jsonMap.get("4035");
                                if (StrUtil.isNotBlank(jobArea) && NumberUtil.isNumber(jobArea)) {
                                    if (NumberUtil.parseNumber(jobArea).doubleValue() > 0) {
                                        area = Math.min(area, NumberUtil.parseNumber(jobArea).doubleValue() * 6000 / 9);
                                    }
                                }

                                // Each overlapping task gets its start, end and land id, plus an
                                // entry keyed by did and job end time with no separator, which
                                // holds the JSON of the job's ids, times, type, equipment and
                                // overlap area.
                                Map<String, String> dataMap = new HashMap<>(16);
                                dataMap.put("startTime", farmWorkTask.getStartTime());
                                dataMap.put("endTime", farmWorkTask.getEndTime());
                                dataMap.put("landId", farmWorkTask.getLandId());

                                Map<String, String> resultMap = new HashMap<>();
                                String did = jsonMap.get("did");
                                String jobEndTime = jsonMap.get("4037");
                                resultMap.put("did", did);
                                resultMap.put("4036", jobStartTime);
                                resultMap.put("4037", jobEndTime);
                                resultMap.put("4025", jsonMap.get("4025"));
                                resultMap.put("4026", jsonMap.get("4026"));
                                resultMap.put("overArea", String.valueOf(area));
                                if (StrUtil.isNotBlank(oldEndTime)) {
                                    // When oldEndTime is given, the entry for the old end time is
                                    // set to an empty string in the same map.
                                    dataMap.put(did + oldEndTime, "");
                                }
                                dataMap.put(did + jobEndTime, App.objectMapper.writeValueAsString(resultMap));
                                // Keyed by task id, so a later overlapping job in the same batch
                                // replaces the whole map stored for that task.
                                taskInfoMap.put(farmWorkTask.getTaskId(), dataMap);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad task polygon, is mailed and ends the loop, so the
            // remaining tasks of this job are not checked.
            MailUtil.sendMail("农机作业任务完成度校验异常", e.getMessage(), false);
        }
    }

    /**
     * 查询当前时间段内的作业是否存在数据
     *
     * @param did            设备id
     * @param jobStartTime   作业开始时间
     * @param jobEndTime     作业结束时间
     * @return 存在数据
     */
    public static boolean checkWorkInfo(String did, String jobStartTime, String jobEndTime) {
        // Returns true when at least one stored job matches the device and interval.
        List<NjWorkInfo> resList = App.farmWorkNjService.selectEntity(did, jobStartTime, jobEndTime);
        return CollUtil.isNotEmpty(resList);
    }

    /**
     * 保存作业分割或拼接的数据
     *
     * @param farmWorkUpdateBean 重新计算的作业数据
     * @param addList            新增数据
     * @param workSplitMap       存储到hbase的对象
     */
    public static void saveSplitData(String line, NjWorkInfo farmWorkUpdateBean, List<NjWorkInfo> addList, Map<String, Map<String, String>> workSplitMap) {
        try {
            // updateFarmWork returns the split records that existed before. Their trails, keyed by
            // uuid, and their split rows, keyed by did_jobEndTime, are deleted before the new
            // split rows are saved, because new pieces can share a did_jobEndTime key and saving
            // first would let the delete remove them.
            List<NjWorkInfo> oldSplitData = App.farmWorkNjService.updateFarmWork(farmWorkUpdateBean, addList);
            if (CollUtil.isNotEmpty(oldSplitData)) {
                List<String> deleteRowKeyList = new ArrayList<>(oldSplitData.size());
                List<String> deleteIdList = new ArrayList<>(oldSplitData.size());
                for (NjWorkInfo oldSplit : oldSplitData) {
                    deleteIdList.add(oldSplit.getUuid());
                    deleteRowKeyList.add(oldSplit.getDid() + "_" + oldSplit.getJobEndTime());
                }
                HbaseUtil.delete("nrmv_work_trail_test", deleteIdList);
                HbaseUtil.delete("nrmv_work_split_test", deleteRowKeyList);
                oldSplitData.clear();
            }
            HbaseUtil.saveHbase("nrmv_work_split_test", "f", workSplitMap);
            // The updated parent job is converted to a string map and written to farm_work_test
            // under its parent row key.
            Map<String, String> saveMap = App.objectMapper.convertValue(farmWorkUpdateBean, new TypeReference<Map<String, String>>() {
            });
            HbaseUtil.saveHbase("farm_work_test", "work", farmWorkUpdateBean.getParentRowKey(), saveMap);
            // addList is only cleared on success; on failure it keeps its entries and the error is
            // mailed with the raw line.
            addList.clear();
        } catch (Exception e) {
            MailUtil.sendMail("work-alter项目split地块失败", "数据信息：" + line + "异常信息：" + e.getMessage(), false);
        }
    }

    public static void saveRpcData(Map<String, Map<String, String>> infoMap, String line, JsonNode jsonNode, String did, String gateWayTime, String startTime, String endTime, String rowKey) throws JsonProcessingException {
        // A fresh status map receives the changed values under their infoMap keys.
        Map<String, String> infoStatusMap = new HashMap<String, String>();
        FarmWork farmWork = new FarmWork();
        // Exceptions thrown by dealRpcData are not caught here and propagate to the caller.
        dealRpcData(jsonNode, infoStatusMap, farmWork);
        try {
            // Only a message with at least one accepted field is written. The status map is
            // registered under rowKey, the job is updated, and then the summaries are refreshed so
            // they read the new values.
            if (farmWork.isChange()) {
                farmWork.setDid(did);
                farmWork.setJobStartTime(startTime);
                farmWork.setJobEndTime(endTime);
                farmWork.setTIME(gateWayTime);
                infoMap.put(rowKey, infoStatusMap);
                App.farmWorkNjService.updateWorkInfoWithInsertTime(farmWork);
                updateWorkInfo(did, endTime);
            }
        } catch (Exception e) {
            MailUtil.sendMail("work-alter项目rpc地块失败", "数据信息：" + line + "异常信息：" + e.getMessage(), false);
        }
    }

    /**
     * Turns each split map into an NjWorkInfo, fills in its duration, outline, center and a new
     * uuid, records it under did_endTime and returns the summed area of all pieces.
     */
    public static double dealSplitData(Map<String, Map<String, String>> workSplitMap, Map<String, Map<String, String>> taskInfoMap,
                                       Map<String, Map<String, String>> trailInfoMap, List<NjWorkInfo> farmWorkSplitList, List<Map<String, String>> splitMapList, String did,String oldEndTime) {
        Map<String, String> addMap;
        double effectiveJobArea = 0;
        for (Iterator<Map<String, String>> iterator = splitMapList.iterator(); iterator.hasNext(); ) {
            addMap = iterator.next();
            NjWorkInfo njWorkInfo = App.objectMapper.convertValue(addMap, new TypeReference<NjWorkInfo>() {
            });
            String newStartTime = njWorkInfo.getJobStartTime();
            String newEndTime = njWorkInfo.getJobEndTime();
            // 计算作业时长（秒）
            int jobTime = Integer.parseInt(
                    DateUtil.between(
                            DateUtil.parse(newStartTime, "yyyyMMddHHmmss"),
                            DateUtil.parse(newEndTime, "yyyyMMddHHmmss"),
                            DateUnit.SECOND,
                            false
                    ) + "");
            // Duration in seconds, signed because the between call is not absolute; 10:00:00 to
            // 10:30:00 gives 1800, and an end before the start gives a negative value.
            njWorkInfo.setJobTime(jobTime);
            addMap.put("jobTime", String.valueOf(jobTime));
            // Example: pieces of 2.5 and 1.5 return 4.0.
            effectiveJobArea += njWorkInfo.getJobArea();
            String jobArea = String.valueOf(njWorkInfo.getJobArea());
            String jobType = String.valueOf(njWorkInfo.getJobType());
            String jobEquipment = String.valueOf(njWorkInfo.getJobEquipment());
            String currentBlockNumber = null;
            // Same block-number rule as getNjWorkInfo: only job type 2 with equipment 3 or 4
            // writes Redis geo points.
            if ("2".equals(jobType) && ("3".equals(jobEquipment) || "4".equals(jobEquipment))) {
                currentBlockNumber = njWorkInfo.getCurrentBlockNumber();
            }
            boolean isSelectType = true;
            Double jobMileage = njWorkInfo.getJobMileage();
            // Positive mileage on the piece turns computing off and sets type 0. Otherwise the map
            // gets type "1" even if computing later yields no mileage.
            if(null!=jobMileage && jobMileage>0) {
                isSelectType= false;
                njWorkInfo.setJobMileageType(0);
                addMap.put("jobMileageType", "0");
            }else{
                addMap.put("jobMileageType", "1");
            }
            Map<String, String> trailMap = new HashMap<String, String>(4);
            // Passing false skips the duplicate-count check for split pieces.
            String[] coorAndLk = getCoordinateAndLk(trailMap, did,
                    newStartTime, newEndTime, currentBlockNumber, jobArea, false,isSelectType);
            // Every piece gets a new UUID, so any id already in the split map is not reused for
            // its trail or row.
            String uuid = UUID.randomUUID().toString();
            njWorkInfo.setUuid(uuid);
            addMap.put("UUID", uuid);
            if (trailMap.size() > 0) {
                trailInfoMap.put(uuid, trailMap);
            }
            if (null != coorAndLk) {
                setPutAndFarmWork(coorAndLk, njWorkInfo, addMap,isSelectType);
            }
            // Keyed by did and the piece's end time, so two pieces that end at the same time leave
            // only the last one in this map.
            workSplitMap.put(did + "_" + newEndTime, addMap);
            farmWorkSplitList.add(njWorkInfo);
        }
        return effectiveJobArea;
    }

}
