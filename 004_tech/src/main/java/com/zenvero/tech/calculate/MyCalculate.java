/*
 * Processes farm machinery job segments. It reads a device's track points from HBase and derives a
 * point count, bounding box, mileage and outline polygon. It then writes the results into the maps
 * and beans that callers persist. Real-time and recompute records go through getNjWorkInfo, which
 * calls getCoordinateAndLk, matches the outline against task land polygons in dealWorkTask, and
 * copies results with setPutAndFarmWork. Split records follow the same path through dealSplitData
 * and are stored by saveSplitData. Real-time and RPC updates end in updateWorkInfo, which
 * refreshes the periodic statistics. All methods share the static jtsTool and the static services
 * and objectMapper held by StreamingAppV2.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.bean.FarmWorkTask;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.spark.StreamingAppV2;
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
 * 轨迹计算
 */
public class MyCalculate {

    /**
     * Shared JTS helper, used for point distances, WKT reading, building the outline polygon and
     * measuring intersection areas.
     */
    public static JtsTool jtsTool = JtsTool.INSTANCT;

    //单个轨迹字段最大点数
    private static final int SIZE = 100000;


    /**
     * 获取轮廓,里程,总点数,经纬度范围
     *
     * @return 计算结果数组,不满足计算条件时返回null
     */
    public static String[] getCoordinateAndLk(Map<String, String> trailMap, String did, String startTime,
                                              String endTime, String currentBlockNumber, String jobArea,
                                              boolean isSelectTotalPoints, boolean isCalculatedMileage) {
        // The returned array has fixed slots that other methods read by index. Slot 0 is always
        // null and slot 1 is the point count. Slot 2 is resultPoly[1], stored as "lk", and slot 3
        // is resultPoly[0], the WKT outline. Slots 4 to 7 are max lon, min lon, max lat and min
        // lat. Slot 8 is the mileage or null. trailMap is filled as a side effect. Points go to
        // the Redis GEO set only when a block number is given.
        boolean isSaveGeoRedis = StrUtil.isNotBlank(currentBlockNumber);

        // A blank start or end time returns null before anything is written to trailMap.
        if (StrUtil.isBlank(startTime) || StrUtil.isBlank(endTime)) {
            return null;
        }

        // The times are compared as plain strings, which orders them correctly only because
        // yyyyMMddHHmmss is fixed width. For example, "20190223090000" sorts before
        // "20190223171032".
        if (startTime.compareTo(endTime) > 0) {
            StaticLog.error("结束时间在开始时间之后；startTIME：" + startTime + "," + "endTime：" + endTime);
            return null;
        }
        // between counts whole days, so a span of 5 days and 23 hours counts as 5 and is still
        // processed. Only 6 or more whole days is logged, mailed and rejected.
        if (DateUtil.parse(startTime, "yyyyMMddHHmmss").between(
                DateUtil.parse(endTime, "yyyyMMddHHmmss"), DateUnit.DAY) > 5) {
            StaticLog.error(StrUtil.format("作业时长超过5天,不计算轮廓did:{},jobStartTime:{},jobEndTime:{}",
                    did, startTime, endTime));
            MailUtil.sendMail("作业时长超过5天,不计算轮廓", StrUtil.format("did:{},jobStartTime:{},jobEndTime:{}",
                    did, startTime, endTime), false);
            return null;
        }
        // Each returned element is a "lat,lon" string, as parsed in the loop below. The row key
        // range is did_startTime to did_endTime in table farm_can, family can.
        List<String> collect = HbaseUtil.getAllCoordinate("farm_can", "can", did + "_" + startTime,
                did + "_" + endTime);

        int size = collect.size();
        // With no points, control falls through to the final return null.
        if (size > 0) {

            // On recompute, the stored point count is compared with the fetched count, and a
            // difference under 30 skips the work. For example, stored 1000 and fetched 1020 differ
            // by 20, so the method returns null and trailMap stays empty. With 1040 fetched, the
            // calculation continues.
            if (isSelectTotalPoints) {
                Integer points = StreamingAppV2.farmWorkNjService.selectTotalPoints(did, startTime, endTime);
                if (null != points) {
                    if (Math.abs(points - size) < 30) {
                        return null;
                    }
                }
            }


            // The minima start at Double.MAX_VALUE so that the first point sets them. The maxima
            // start at 0.0.
            double max_lat = 0.0;
            double max_lon = 0.0;
            double min_lat = Double.MAX_VALUE;
            double min_lon = Double.MAX_VALUE;

            // The LinkedHashSet keeps the first-seen order and drops repeated "lon lat" strings.
            // Repeated positions therefore count once toward the 50-point outline threshold and
            // appear once in the MULTIPOINT.
            LinkedHashSet<String> wktPoints = new LinkedHashSet<>();
            // This buffer holds Redis GEO entries, which are flushed in batches so one write never
            // carries the whole trail.
            List<RedisGeoCommands.GeoLocation<String>> points = new ArrayList<>();
            double preLon = 0.0;
            double preLat = 0.0;
            double mileage = 0.0;

            for (int i = 0; i < size; i++) {
                String point = collect.get(i);
                // The first field is latitude and the second is longitude. WKT takes x before y,
                // so the line below writes "lon lat".
                String[] lonAndLat = point.split(",");
                double lat = Double.parseDouble(lonAndLat[0]);
                double lon = Double.parseDouble(lonAndLat[1]);

                wktPoints.add(lon + " " + lat);
                if (lat > max_lat) {
                    max_lat = lat;
                }
                if (lat < min_lat) {
                    min_lat = lat;
                }
                if (lon > max_lon) {
                    max_lon = lon;
                }
                if (lon < min_lon) {
                    min_lon = lon;
                }

                // Each member is named blockNumber$index, for example "B7$0", "B7$1" and so on.
                // The buffer is flushed once it holds 501 entries and then restarts empty.
                if (isSaveGeoRedis) {
                    //保存redis中
                    points.add(new RedisGeoCommands.GeoLocation(currentBlockNumber + "$" + i, new Point(lon, lat)));
                    if (points.size() > 500) {
                        RedisUtil.saveGeo("farm:geo", points);
                        points = new ArrayList<>();
                    }
                }

                // The distance is summed over consecutive raw points, including repeated ones,
                // which add whatever pointDistance returns for two equal positions. The first
                // point only seeds preLon and preLat.
                if (isCalculatedMileage) {
                    if (i != 0) {
                        mileage += jtsTool.pointDistance(preLon, preLat, lon, lat);
                    }
                    preLon = lon;
                    preLat = lat;
                }

            }
            // This flushes the last partial batch, which holds at most 501 entries.
            if (isSaveGeoRedis) {
                if (points.size() > 0) {
                    RedisUtil.saveGeo("farm:geo", points);
                }
            }

            // This is the ceiling of size / SIZE. For example, 250000 points gives 2 + 1 = 3
            // chunks, and exactly 100000 points gives 1.
            int total = size / SIZE + (size % SIZE > 0 ? 1 : 0);

            // Field names are padded to the digit count of total so that they sort in order. For
            // example, total 12 gives len 2 and fields C01 to C12, while total 3 gives C1 to C3.
            // CollUtil.split keeps the point order inside and across chunks.
            if (total > 1) {
                int i = 1;
                int len = (int) Math.log10(total) + 1;
                List<List<String>> cList = CollUtil.split(collect, SIZE);

                for (List<String> c : cList) {
                    String field = "C" + StrUtil.fillBefore(String.valueOf(i++), '0', len);
                    trailMap.put(field, CollUtil.join(c, " "));
                }

            } else {
                // A single chunk is still stored under "C1", so readers use the same key scheme.
                // Points inside a chunk are joined by spaces and each one stays "lat,lon".
                trailMap.put("C1", CollUtil.join(collect, " "));
            }
            trailMap.put("total", String.valueOf(total));

            // Both slots default to null, so slots 2 and 3 of the result stay null whenever the
            // outline is not built.
            String[] resultPoly = new String[2];

            // An outline is attempted only with more than 50 distinct positions. Otherwise
            // dealWorkTask later sees a blank polygon and does nothing.
            if (wktPoints.size() > 50) {
                double jobAreaNum = 0.0;
                try {
                    // A numeric jobArea is divided by 0.0015, so "3" becomes 2000. A value that
                    // cannot be parsed, including the text "null", throws inside this block, and
                    // the empty catch leaves jobAreaNum at 0.0.
                    if (StrUtil.isNotBlank(jobArea)) {
                        jobAreaNum = NumberUtil.parseNumber(jobArea).doubleValue();
                        jobAreaNum = NumberUtil.div(jobAreaNum, 0.0015);
                    }
                } catch (Exception e) {
                }

                // A WKT parse failure is swallowed, which leaves both outline slots null while the
                // other results are still returned.
                try {
                    Geometry multiPoint = jtsTool.getWktReader().read("MULTIPOINT(" + CollUtil.join(wktPoints, ",") + ")");
                    resultPoly = jtsTool.polygonFarm((MultiPoint) multiPoint, jobAreaNum, 10);

                } catch (ParseException e) {
                }

            }

            // Mileage stays null when it is not being calculated or when the sum is exactly 0, for
            // example when every point is at the same spot. setPutAndFarmWork then sets no
            // mileage.
            String jobMileage = null;

            if (isCalculatedMileage && mileage > 0) {
                jobMileage = String.valueOf(mileage);
            }

            // Slot 2 receives resultPoly[1] and slot 3 receives resultPoly[0]. setPutAndFarmWork
            // and getNjWorkInfo depend on this order.
            return new String[]{null, String.valueOf(size), resultPoly[1], resultPoly[0], String.valueOf(max_lon),
                    String.valueOf(min_lon), String.valueOf(max_lat), String.valueOf(min_lat), jobMileage};

        }


        return null;
    }

    /**
     * 获取标准深度
     */
    public static String getDepth(String did, String endTime) {
        // offset changes dateTime itself, so startTime ends up two months before endTime. For
        // example, 20190223171032 becomes 20181223171032.
        DateTime dateTime = DateUtil.parse(endTime, "yyyyMMddHHmmss");
        dateTime.offset(DateField.MONTH, -2);

        String startTime = dateTime.toString("yyyyMMddHHmmss");
        // The first key is built from the later time and the second from the earlier one. For the
        // example above, the keys are did_20190223171032 and then did_20181223171032, passed with
        // the flag true.
        String startRowkey = did + "_" + endTime;
        String endRowKey = did + "_" + startTime;


        return HbaseUtil.getDepth("farm_can", startRowkey, endRowKey, "can", "standardDepth", true);
    }

    public static void updateWorkInfo(String did, String jobEndTime) {
        // This rebuilds the device's day, week, month, year and overall statistics for the
        // calendar day on which the job ended. Each period runs in its own try, so one failure
        // does not stop the rest.
        if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(jobEndTime)) {

            //20190223171032
            jobEndTime = jobEndTime.substring(0, 8);
            DateTime jobEndDate = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT);

            // An end date on or before 20170701 is only reported by mail and never aggregated.
            if (!jobEndDate.isAfter(DateUtil.parse("20170701", DatePattern.PURE_DATE_FORMAT))) {
                MailUtil.sendMail("work-alter作业段结束时间异常", "did:" + did + ",jobEndTime:" + jobEndTime, false);
            } else {
                //today
                DateTime beginOfDay = DateUtil.beginOfDay(new DateTime());

                // Only days strictly before today's midnight are aggregated. A job that ends today
                // leaves every statistics table untouched.
                if (jobEndDate.isBefore(beginOfDay)) {
                    DateTime dateTime = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT);
                    DateTime today = new DateTime();

                    //day
                    UpdateBean selectBean = new UpdateBean();
                    selectBean.setDid(did);

                    try {

                        // The day window runs from the job day to the next day, so 20190223 gives
                        // 20190223 to 20190224 and the table suffix farm_day_20190223.
                        String endDay = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT)
                                .offset(DateField.DAY_OF_YEAR, 1).toString(DatePattern.PURE_DATE_FORMAT);
                        selectBean.setStartDay(jobEndTime);
                        selectBean.setEndDay(endDay);

                        UpdateBean resultBean = StreamingAppV2.farmWorkNjService.selectTotalStatus(selectBean);

                        StreamingAppV2.farmWorkService.updateReport("farm_day_" + jobEndTime, did, resultBean);
                    } catch (Exception e) {
                        StaticLog.error("更新日统计表失败，异常信息：{}", e.getMessage());
                    }

                    //week
                    try {
                        // For a job on 20190223, hutool's week runs from 20190218 to 20190224.
                        // Adding one day gives the end 20190225 and the table farm_week_20190218.
                        String startDay = DateUtil.beginOfWeek(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                        DateTime endDate = DateUtil.endOfWeek(dateTime).offset(DateField.DAY_OF_YEAR, 1);

                        String endDay;
                        // An end date that lies after the current moment is capped at today's
                        // date. This keeps the query from reaching into the future.
                        if (endDate.isAfter(today)) {
                            endDay = today.toString(DatePattern.PURE_DATE_FORMAT);

                        } else {
                            endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                        }


                        selectBean.setStartDay(startDay);
                        selectBean.setEndDay(endDay);

                        UpdateBean resultBean = StreamingAppV2.farmWorkNjService.selectTotalStatus(selectBean);
                        StreamingAppV2.farmWorkService.updateReport("farm_week_" + startDay, did, resultBean);

                    } catch (Exception e) {
                        StaticLog.error("更新周统计表失败，异常信息：{}", e.getMessage());
                    }


                    //month
                    try {
                        String startDay = DateUtil.beginOfMonth(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                        // For 20190223, the month window is 20190201 to 20190301, because the end
                        // of February plus one day is 1 March. The table key keeps only yyyyMM,
                        // giving farm_month_201902.
                        DateTime endDate = DateUtil.endOfMonth(dateTime).offset(DateField.DAY_OF_YEAR, 1);

                        String endDay;
                        if (endDate.isAfter(today)) {
                            endDay = today.toString(DatePattern.PURE_DATE_FORMAT);

                        } else {
                            endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                        }


                        selectBean.setStartDay(startDay);
                        selectBean.setEndDay(endDay);

                        UpdateBean resultBean = StreamingAppV2.farmWorkNjService.selectTotalStatus(selectBean);
                        StreamingAppV2.farmWorkService.updateReport("farm_month_" + startDay.substring(0, 6), did, resultBean);


                    } catch (Exception e) {
                        StaticLog.error("更新月统计表失败，异常信息：{}", e.getMessage());
                    }


                    //year
                    try {
                        String startDay = DateUtil.beginOfYear(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                        // For 20190223, the year window is 20190101 to 20200101, or today if that
                        // is earlier. The key keeps only yyyy, giving farm_year_2019.
                        DateTime endDate = DateUtil.endOfYear(dateTime).offset(DateField.DAY_OF_YEAR, 1);

                        String endDay;
                        if (endDate.isAfter(today)) {
                            endDay = today.toString(DatePattern.PURE_DATE_FORMAT);

                        } else {
                            endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                        }


                        selectBean.setStartDay(startDay);
                        selectBean.setEndDay(endDay);

                        UpdateBean resultBean = StreamingAppV2.farmWorkNjService.selectTotalStatus(selectBean);
                        StreamingAppV2.farmWorkService.updateReport("farm_year_" + startDay.substring(0, 4), did, resultBean);


                    } catch (Exception e) {
                        StaticLog.error("更新年统计表失败，异常信息：{}", e.getMessage());
                    }


                    //stat
                    try {
                        // The overall total always spans from the fixed start 20170901 to today.
                        // Unlike the periodic reports, it is written only when the query returns a
                        // bean.
                        selectBean.setStartDay("20170901");
                        selectBean.setEndDay(today.toString(DatePattern.PURE_DATE_FORMAT));

                        UpdateBean resultBean = StreamingAppV2.farmWorkNjService.selectTotalStatus(selectBean);

                        if (null != resultBean) {
                            StreamingAppV2.farmWorkService.updateStat("farm_statistics", resultBean);
                        }
                    } catch (Exception e) {
                        StaticLog.error("更新汇总统计表失败，farm_statistics，异常信息：{}", e.getMessage());
                    }

                }

            }
        }
    }


    public static int dealRpcData(JsonNode jsonNode, Map<String, String> infoMap, FarmWork farmWork) {
        int i = 9;

        // mod records whether any field was accepted, and saveRpcData uses it through
        // farmWork.isChange() to decide whether to save anything.
        boolean mod = false;

        // Each known field holds an object whose "newValue" is read as a string, and unknown field
        // names are ignored. Accepted values go both onto farmWork and into infoMap. Some fields
        // use a named key and a numeric code key, and others only the code.
        Iterator<String> iterator = jsonNode.fieldNames();
        while (iterator.hasNext()) {
            String field = iterator.next();
            if (StrUtil.isNotBlank(field)) {

                switch (field) {

                    case "jobType":
                        // If the node cannot be converted to a string map, convertValue throws.
                        // Nothing here catches it, so the exception leaves this method, and
                        // saveRpcData calls it outside its own try.
                        String jobType = StreamingAppV2.objectMapper.convertValue(jsonNode.get("jobType"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        // jobType and jobEquipment are only checked for being non-blank. Every
                        // other field must also pass NumberUtil.isNumber.
                        if (StrUtil.isNotBlank(jobType)) {

                            farmWork.setJobType(jobType);
                            infoMap.put("jobType", jobType);
                            infoMap.put("4025", jobType);
                            mod = true;
                        }
                        break;

                    case "jobEquipment":
                        String jobequi = StreamingAppV2.objectMapper.convertValue(jsonNode.get("jobEquipment"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(jobequi)) {

                            farmWork.setJobEquipment(jobequi);
                            infoMap.put("jobEquipment", jobequi);
                            infoMap.put("4026", jobequi);
                            mod = true;
                        }

                        break;


                    case "jobWidth":
                        String jobWidth = StreamingAppV2.objectMapper.convertValue(jsonNode.get("jobWidth"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(jobWidth) && NumberUtil.isNumber(jobWidth)) {

                            farmWork.setJobWidth(Double.parseDouble(jobWidth));
                            infoMap.put("jobWidth", jobWidth);
                            infoMap.put("4027", jobWidth);
                            mod = true;
                        }
                        break;

                    case "avgDepth":
                        String newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("avgDepth"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setAvgDepth(Double.parseDouble(newValue));
                            infoMap.put("avgDepth", newValue);
                            infoMap.put("4190", newValue);
                            mod = true;
                        }
                        break;
                    case "avgPercentOfPass":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("avgPercentOfPass"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setAvgPercentOfPass(Double.parseDouble(newValue));
                            infoMap.put("avgPercentOfPass", newValue);
                            infoMap.put("4191", newValue);
                            mod = true;
                        }
                        break;
                    case "dryingWeight":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("dryingWeight"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setDryingWeight(Double.parseDouble(newValue));
                            // dryingWeight is stored only under its numeric code, with no named
                            // key.
                            infoMap.put("4341", newValue);
                            mod = true;
                        }
                        break;
                    case "bundleWeight":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("bundleWeight"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setBundleWeight(Double.parseDouble(newValue));
                            infoMap.put("4342", newValue);
                            mod = true;
                        }
                        break;

                    case "bundles":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("bundles"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        // isNumber accepts decimals such as "12.5", but Integer.parseInt then
                        // throws NumberFormatException, and that exception leaves this method.
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setBundles(Integer.parseInt(newValue));
                            infoMap.put("4213", newValue);
                            mod = true;
                        }
                        break;
                    case "absoluteJobTime":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("absoluteJobTime"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            // This case has the same decimal issue: a value such as "3600.5"
                            // passes the check but fails Integer.parseInt.
                            farmWork.setAbsoluteJobTime(Integer.parseInt(newValue));
                            infoMap.put("4343", newValue);
                            mod = true;
                        }
                        break;
                    case "jobMileage":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("jobMileage"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setJobMileage(Double.parseDouble(newValue));
                            infoMap.put("4426", newValue);
                            mod = true;
                        }
                        break;
                    case "avgStubbleHeight":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("avgStubbleHeight"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setAvgStubbleHeight(Double.parseDouble(newValue));
                            infoMap.put("4422", newValue);
                            mod = true;
                        }
                        break;

                    case "standardStubbleHeight":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("standardStubbleHeight"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setStandardStubbleHeight(Double.parseDouble(newValue));
                            infoMap.put("4423", newValue);
                            mod = true;
                        }
                        break;

                    case "avgSowingAmount":

                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("avgSowingAmount"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setAvgSowingAmount(Double.parseDouble(newValue));
                            infoMap.put("4382", newValue);
                            mod = true;
                        }
                        break;

                    case "totalSowingAmount":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("totalSowingAmount"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setTotalSowingAmount(Double.parseDouble(newValue));
                            infoMap.put("4579", newValue);
                            mod = true;
                        }
                        break;

                    case "rowSpacing":
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get("rowSpacing"),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");
                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setRowSpacing(Double.parseDouble(newValue));
                            infoMap.put("4580", newValue);
                            mod = true;
                        }
                        break;


                    case "jobArea":
                        // jsonNode.get(field) reads the same node as the literal "jobArea" used by
                        // the other cases.
                        newValue = StreamingAppV2.objectMapper.convertValue(jsonNode.get(field),
                                new TypeReference<Map<String, String>>() {
                                }).get("newValue");

                        if (StrUtil.isNotBlank(newValue) && NumberUtil.isNumber(newValue)) {

                            farmWork.setJobArea(Double.parseDouble(newValue));
                            infoMap.put("jobArea", newValue);
                            infoMap.put("4035", newValue);
                            mod = true;
                        }
                        break;
                }
            }
        }


        // This is written even when nothing matched, so a reused FarmWork is reset to false.
        farmWork.setChange(mod);
        return i;
    }


    /**
     * Plain string fields are copied even when the key is absent, which sets them to null. Numeric
     * fields are copied only when the key is present and NumberUtil.isNumber passes. Otherwise the
     * bean keeps the value it already had, such as the totals from setPutAndFarmWork.
     */
    public static void setNjWorkInfo(NjWorkInfo workInfo, Map<String, String> jsonMap) {


        if (jsonMap.containsKey("brand")) {
            // brand is parsed without a numeric check, so a non-numeric value throws
            // NumberFormatException. dealRealTimeData calls this method outside its try.
            workInfo.setBrand(Integer.parseInt(jsonMap.get("brand")));
        }

        workInfo.setSerialNumber(jsonMap.get("serialNumber"));

        workInfo.setCreateTime(jsonMap.get("createTime"));

        workInfo.setCurrentBlockNumber(jsonMap.get("currentBlockNumber"));

        workInfo.setDATE_TYPE(jsonMap.get("DATE_TYPE"));

        workInfo.setDid(jsonMap.get("did"));

        workInfo.setFarmDataType(jsonMap.get("farmDataType"));

        workInfo.setGPSDateTime(jsonMap.get("GPSDateTime"));

        if (jsonMap.containsKey("GPSLat")) {
            if (NumberUtil.isNumber(jsonMap.get("GPSLat"))) {
                workInfo.setGPSLat(Double.parseDouble(jsonMap.get("GPSLat")));
            }
        }
        if (jsonMap.containsKey("GPSLon")) {
            if (NumberUtil.isNumber(jsonMap.get("GPSLon"))) {
                workInfo.setGPSLon(Double.parseDouble(jsonMap.get("GPSLon")));
            }
        }

        if (jsonMap.containsKey("positionsSum")) {
            if (NumberUtil.isNumber(jsonMap.get("positionsSum"))) {
                workInfo.setPositionsSum(Integer.parseInt(jsonMap.get("positionsSum")));
            }
        }

        workInfo.setIsData(jsonMap.get("isData"));

        if (jsonMap.containsKey("jobArea")) {
            if (NumberUtil.isNumber(jsonMap.get("jobArea"))) {

                workInfo.setJobArea(Double.parseDouble(jsonMap.get("jobArea")));
            }
        }

        workInfo.setJobEndTime(jsonMap.get("jobEndTime"));

        if (jsonMap.containsKey("jobEquipment")) {
            if (NumberUtil.isNumber(jsonMap.get("jobEquipment"))) {

                workInfo.setJobEquipment(Integer.parseInt(jsonMap.get("jobEquipment")));
            }
        }
        if (jsonMap.containsKey("jobStartLat")) {
            if (NumberUtil.isNumber(jsonMap.get("jobStartLat"))) {

                workInfo.setJobStartLat(Double.parseDouble(jsonMap.get("jobStartLat")));
            }
        }
        if (jsonMap.containsKey("jobStartLon")) {
            if (NumberUtil.isNumber(jsonMap.get("jobStartLon"))) {

                workInfo.setJobStartLon(Double.parseDouble(jsonMap.get("jobStartLon")));
            }
        }
        workInfo.setJobStartTime(jsonMap.get("jobStartTime"));
        if (jsonMap.containsKey("jobTime")) {
            if (NumberUtil.isNumber(jsonMap.get("jobTime"))) {

                workInfo.setJobTime(Integer.parseInt(jsonMap.get("jobTime")));
            }
        }
        if (jsonMap.containsKey("jobType")) {
            if (NumberUtil.isNumber(jsonMap.get("jobType"))) {

                workInfo.setJobType(Integer.parseInt(jsonMap.get("jobType")));
            }
        }
        if (jsonMap.containsKey("jobWidth")) {
            if (NumberUtil.isNumber(jsonMap.get("jobWidth"))) {

                workInfo.setJobWidth(Double.parseDouble(jsonMap.get("jobWidth")));
            }
        }

        workInfo.setTIME(jsonMap.get("TIME"));

        workInfo.setUnit(jsonMap.get("unit"));

        if (jsonMap.containsKey("unitPrice")) {
            if (NumberUtil.isNumber(jsonMap.get("unitPrice"))) {

                workInfo.setUnitPrice(Double.parseDouble(jsonMap.get("unitPrice")));
            }
        }

        // "id" is always present on the getNjWorkInfo path, because that method generates one when
        // it is blank.
        workInfo.setUuid(jsonMap.get("id"));

        workInfo.setVehicleTypeCode(jsonMap.get("vehicleTypeCode"));

        if (jsonMap.containsKey("avgDepth")) {
            if (NumberUtil.isNumber(jsonMap.get("avgDepth"))) {

                workInfo.setAvgDepth(Double.parseDouble(jsonMap.get("avgDepth")));
            }
        }
        if (jsonMap.containsKey("avgPercentOfPass")) {
            if (NumberUtil.isNumber(jsonMap.get("avgPercentOfPass"))) {

                workInfo.setAvgPercentOfPass(Double.parseDouble(jsonMap.get("avgPercentOfPass")));
            }
        }

        if (jsonMap.containsKey("standardDepth")) {
            if (NumberUtil.isNumber(jsonMap.get("standardDepth"))) {

                workInfo.setStandardDepth(Double.parseDouble(jsonMap.get("standardDepth")));
            }
        }

        if (jsonMap.containsKey("averageSprayDose")) {
            if (NumberUtil.isNumber(jsonMap.get("averageSprayDose"))) {

                workInfo.setAverageSprayDose(Double.parseDouble(jsonMap.get("averageSprayDose")));
            }
        }
        if (jsonMap.containsKey("totalDose")) {
            if (NumberUtil.isNumber(jsonMap.get("totalDose"))) {

                workInfo.setTotalDose(Double.parseDouble(jsonMap.get("totalDose")));
            }
        }
        if (jsonMap.containsKey("flowCoefficient")) {
            if (NumberUtil.isNumber(jsonMap.get("flowCoefficient"))) {

                workInfo.setFlowCoefficient(Double.parseDouble(jsonMap.get("flowCoefficient")));
            }
        }
        if (jsonMap.containsKey("avgFertilizationRate")) {
            if (NumberUtil.isNumber(jsonMap.get("avgFertilizationRate"))) {

                workInfo.setAvgFertilizationRate(Double.parseDouble(jsonMap.get("avgFertilizationRate")));
            }
        }
        if (jsonMap.containsKey("fertilizationTotal")) {
            if (NumberUtil.isNumber(jsonMap.get("fertilizationTotal"))) {

                workInfo.setFertilizationTotal(Double.parseDouble(jsonMap.get("fertilizationTotal")));
            }
        }
        if (jsonMap.containsKey("fertilizerDischargeCoefficient")) {
            if (NumberUtil.isNumber(jsonMap.get("fertilizerDischargeCoefficient"))) {

                workInfo.setFertilizerDischargeCoefficient(Double.parseDouble(jsonMap.get("fertilizerDischargeCoefficient")));
            }
        }
        if (jsonMap.containsKey("averageYieldPerMu")) {
            if (NumberUtil.isNumber(jsonMap.get("averageYieldPerMu"))) {

                workInfo.setAverageYieldPerMu(Double.parseDouble(jsonMap.get("averageYieldPerMu")));
            }
        }
        if (jsonMap.containsKey("totalPlotYield")) {
            if (NumberUtil.isNumber(jsonMap.get("totalPlotYield"))) {

                workInfo.setTotalPlotYield(Double.parseDouble(jsonMap.get("totalPlotYield")));
            }
        }

        // The location and description strings are guarded by containsKey, so an absent key keeps
        // the earlier value instead of writing null.
        if (jsonMap.containsKey("sematicDescription")) {

            workInfo.setSematicDescription(jsonMap.get("sematicDescription"));
        }
        if (jsonMap.containsKey("province")) {

            workInfo.setProvince(jsonMap.get("province"));
        }
        if (jsonMap.containsKey("city")) {

            workInfo.setCity(jsonMap.get("city"));
        }
        if (jsonMap.containsKey("district")) {

            workInfo.setDistrict(jsonMap.get("district"));
        }

        if (jsonMap.containsKey("dryingWeight")) {
            if (NumberUtil.isNumber(jsonMap.get("dryingWeight"))) {
                workInfo.setDryingWeight(Double.parseDouble(jsonMap.get("dryingWeight")));
            }
        }

        if (jsonMap.containsKey("absoluteJobTime")) {
            if (NumberUtil.isNumber(jsonMap.get("absoluteJobTime"))) {
                workInfo.setAbsoluteJobTime(Integer.parseInt(jsonMap.get("absoluteJobTime")));
            }
        }

        if (jsonMap.containsKey("bundleWeight")) {
            if (NumberUtil.isNumber(jsonMap.get("bundleWeight"))) {
                workInfo.setBundleWeight(Double.parseDouble(jsonMap.get("bundleWeight")));
            }
        }
        if (jsonMap.containsKey("bundles")) {
            if (NumberUtil.isNumber(jsonMap.get("bundles"))) {
                workInfo.setBundles(Integer.parseInt(jsonMap.get("bundles")));
            }
        }

        if (jsonMap.containsKey("jobMileage")) {
            String jobMileage = jsonMap.get("jobMileage");
            if (NumberUtil.isNumber(jobMileage)) {
                // Only a positive reported mileage is applied, and it is marked as type 0. It
                // overrides any computed mileage that setPutAndFarmWork set with type 1.
                if (NumberUtil.parseNumber(jobMileage).doubleValue() > 0) {
                    workInfo.setJobMileage(Double.parseDouble(jobMileage));
                    workInfo.setJobMileageType(0);
                }
            }

        }

        if (jsonMap.containsKey("avgStubbleHeight")) {
            if (NumberUtil.isNumber(jsonMap.get("avgStubbleHeight"))) {
                workInfo.setAvgStubbleHeight(Double.parseDouble(jsonMap.get("avgStubbleHeight")));
            }
        }

        if (jsonMap.containsKey("standardStubbleHeight")) {
            if (NumberUtil.isNumber(jsonMap.get("standardStubbleHeight"))) {
                workInfo.setStandardStubbleHeight(Double.parseDouble(jsonMap.get("standardStubbleHeight")));
            }
        }

        if (jsonMap.containsKey("avgSowingAmount")) {
            if (NumberUtil.isNumber(jsonMap.get("avgSowingAmount"))) {
                workInfo.setAvgSowingAmount(Double.parseDouble(jsonMap.get("avgSowingAmount")));
            }
        }

        if (jsonMap.containsKey("totalSowingAmount")) {
            if (NumberUtil.isNumber(jsonMap.get("totalSowingAmount"))) {
                workInfo.setTotalSowingAmount(Double.parseDouble(jsonMap.get("totalSowingAmount")));
            }
        }

        if (jsonMap.containsKey("rowSpacing")) {
            if (NumberUtil.isNumber(jsonMap.get("rowSpacing"))) {
                workInfo.setRowSpacing(Double.parseDouble(jsonMap.get("rowSpacing")));
            }
        }

        if (jsonMap.containsKey("vin")) {

            // An empty vin is ignored, so the earlier value is kept.
            if (StrUtil.isNotEmpty(jsonMap.get("vin"))) {
                workInfo.setVin(jsonMap.get("vin"));

            }
        }
    }

    public static void setPutAndFarmWork(String[] coorAndLk, NjWorkInfo farmWorkInfo, Map<String, String> infoMap,
                                         boolean isCalculatedMileage) {
        // A null result array, returned when calculation was skipped, leaves both the bean and the
        // map untouched.
        if (coorAndLk != null) {


            if (StrUtil.isNotBlank(coorAndLk[1])) {
                farmWorkInfo.setTotalPoints(Integer.parseInt(coorAndLk[1]));
                infoMap.put("totalPoints", coorAndLk[1]);
            }
            if (StrUtil.isNotBlank(coorAndLk[2])) {
                // lk and the WKT outline are stored on the bean as bytes from getBytes with the
                // platform default charset. The map keeps the strings.
                farmWorkInfo.setLk(coorAndLk[2].getBytes());
                infoMap.put("lk", coorAndLk[2]);
            }

            if (StrUtil.isNotBlank(coorAndLk[3])) {
                farmWorkInfo.setWktPoly(coorAndLk[3].getBytes());
                infoMap.put("wktPoly", coorAndLk[3]);
            }

            if (StrUtil.isNotBlank(coorAndLk[4]) && StrUtil.isNotBlank(coorAndLk[5])) {
                // The centre is the midpoint of the bounding box. For example, max 117.2 and min
                // 117.0 give 117.1.
                double centerLon = (Double.parseDouble(coorAndLk[4]) + Double.parseDouble(coorAndLk[5])) / 2;
                farmWorkInfo.setCenterLon(centerLon);
                infoMap.put("centerLon", String.valueOf(centerLon));
            }

            if (StrUtil.isNotBlank(coorAndLk[6]) && StrUtil.isNotBlank(coorAndLk[7])) {
                double centerLat = (Double.parseDouble(coorAndLk[6]) + Double.parseDouble(coorAndLk[7])) / 2;
                farmWorkInfo.setCenterLat(centerLat);
                infoMap.put("centerLat", String.valueOf(centerLat));
            }

            // When mileage is calculated and slot 8 is present, the mileage is type 1 under code
            // 4426. If slot 8 is null because the sum was 0, no mileage type is set.
            if (isCalculatedMileage) {
                if (StrUtil.isNotBlank(coorAndLk[8])) {
                    farmWorkInfo.setJobMileage(Double.parseDouble(coorAndLk[8]));
                    farmWorkInfo.setJobMileageType(1);
                    infoMap.put("4426", coorAndLk[8]);
                    infoMap.put("jobMileageType", "1");
                }
            } else {
                //手动设置
                farmWorkInfo.setJobMileageType(0);
                infoMap.put("jobMileageType", "0");
            }


        }
    }

    public static void dealHistoryData(Map<String, Map<String, String>> infoMap, Map<String, Map<String, String>>
            taskInfoMap, Map<String, Map<String, String>> trailInfoMap, String line, Map<String, String>
                                               jsonMap, String did, boolean isRepeat) {

        String jobStartTime = jsonMap.get("jobStartTime");
        String jobEndTime = jsonMap.get("jobEndTime");

        // Unless the caller has already checked, a segment with no stored record is only mailed
        // and skipped. The jobArea is then replaced by the stored value.
        if (!isRepeat) {
            boolean repeat = StreamingAppV2.farmWorkNjService.selectRepeat(did, jobStartTime, jobEndTime);

            if (!repeat) {
                MailUtil.sendMail("alter-farm重计算轮廓异常", StrUtil.format("{}该设备,开始时间:{},结束时间:{},无作业地块",
                        did, jobStartTime, jobEndTime), false);
                return;
            }
            Double jobArea = StreamingAppV2.farmWorkNjService.selectJobArea(did, jobStartTime, jobEndTime);
            // If the stored area is null, this writes the text "null". getCoordinateAndLk then
            // fails to parse it and falls back to 0.
            jsonMap.put("jobArea", String.valueOf(jobArea));
        }

        // Passing true turns on the stored-point-count check and the lookup of the stored mileage
        // type. workInfo is therefore null when fewer than 30 points changed, and nothing is
        // updated.
        NjWorkInfo workInfo = getNjWorkInfo(infoMap, taskInfoMap, trailInfoMap, jsonMap, did, jobStartTime, jobEndTime
                , true);

        if (null != workInfo) {
            FarmWork farmWork = new FarmWork();
            farmWork.setDid(did);
            farmWork.setJobStartTime(jobStartTime);
            farmWork.setJobEndTime(jobEndTime);
            farmWork.setId(jsonMap.get("id"));
            farmWork.setLk(workInfo.getLk());
            farmWork.setWkt(workInfo.getWktPoly());
            farmWork.setTotalPoints(workInfo.getTotalPoints());
            farmWork.setCenterLon(String.valueOf(workInfo.getCenterLon()));
            farmWork.setCenterLat(String.valueOf(workInfo.getCenterLat()));

            // Only the geometry-related columns are updated. A failure is mailed together with the
            // raw input line.
            try {
                StreamingAppV2.farmWorkNjService.updateWorkInfo(farmWork);
            } catch (Exception e) {
                MailUtil.sendMail("work-alter项目work数据重新计算轮廓异常", "数据信息：" + line + "异常信息：" +
                        e.getMessage(), false);
            }
        }
    }

    public static void dealRealTimeData(Map<String, Map<String, String>> workInfoMap, Map<String, Map<String,
            String>> taskInfoMap, Map<String, Map<String, String>> calculatedInfoMap, Map<String, Map<String, String>>
                                                trailInfoMap, String line, Map<String, String> jsonMap, String did) {

        String jobStartTime = jsonMap.get("jobStartTime");
        String jobEndTime = jsonMap.get("jobEndTime");

        // false skips the stored-count check, so a non-empty trail is always recalculated here.
        NjWorkInfo workInfo = getNjWorkInfo(workInfoMap, taskInfoMap, trailInfoMap, jsonMap, did, jobStartTime,
                jobEndTime, false);

        // With no trail points, an empty bean is used, so the reported fields below are still
        // saved.
        if (null == workInfo) {
            workInfo = new NjWorkInfo();
        }
        // This must run after getNjWorkInfo, because it relies on the "id" and "standardDepth"
        // values that getNjWorkInfo may have added to jsonMap.
        setNjWorkInfo(workInfo, jsonMap);
        try {

            // CALCULATED records update an existing row and also queue a type "4" message. All
            // other records are inserted as new rows.
            boolean flag = "CALCULATED".equals(jsonMap.get("DATE_TYPE"));

            if (flag) {
                StreamingAppV2.farmWorkNjService.updateCalculated(workInfo);

                HashMap<String, String> data = new HashMap<>(4);
                data.put("type", "4");
                data.put("did", did);
                data.put("msg", StreamingAppV2.objectMapper.writeValueAsString(workInfo));
                DateTime dateTime = new DateTime();
                data.put("processingTime", dateTime.toString(DatePattern.NORM_DATETIME_MS_FORMAT));


                // The key is the reversed did, the serial number and the epoch milliseconds. For
                // example, did "1234" with serial 5 gives "4321_5_<millis>".
                calculatedInfoMap.put(StrUtil.reverse(did) + "_" + jsonMap.get("serialNumber") + "_"
                        + dateTime.getTime(), data);

            } else {
                System.out.println("mysq作业数据:" + StreamingAppV2.objectMapper.writeValueAsString(workInfo));


                StreamingAppV2.farmWorkNjService.insertWorkInfo(workInfo);
            }

            // Statistics are refreshed only when the save above did not throw.
            updateWorkInfo(did, jobEndTime);

        } catch (Exception e) {
            MailUtil.sendMail("work-alter项目work数据计算汇总异常", "数据信息：" + line + "异常信息：" +
                    e.getMessage(), false);
        }


    }

    private static NjWorkInfo getNjWorkInfo(Map<String, Map<String, String>> infoMap, Map<String, Map<String, String>>
            taskInfoMap, Map<String, Map<String, String>> trailInfoMap, Map<String, String> jsonMap, String did, String
                                                    jobStartTime, String jobEndTime, boolean isSelectTotalPoints) {
        String jobArea = jsonMap.get("jobArea");

        // A missing id is generated and written back into jsonMap. The trail, the status map and
        // the later setNjWorkInfo call then all share the same uuid.
        String uuid = jsonMap.get("id");
        if (StrUtil.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            jsonMap.put("id", uuid);
        }


        String blockNumber = null;

        String jobType = jsonMap.get("jobType");
        String jobEquipment = jsonMap.get("jobEquipment");
        // Redis GEO storage is enabled only for jobType "2" with equipment "3" or "4".
        if ("2".equals(jobType) && ("3".equals(jobEquipment) || "4".equals(jobEquipment))) {
            blockNumber = jsonMap.get("currentBlockNumber");
        }


        // The standard depth is looked up only when it was not reported, and only for jobType "2"
        // with equipment "2" or "4". A null result is put into the map and later fails the
        // isNumber check in setNjWorkInfo.
        if (!jsonMap.containsKey("standardDepth")) {
            if ("2".equals(jobType) && ("2".equals(jobEquipment) || "4".equals(jobEquipment))) {

                String depth = getDepth(did, jobEndTime);
                jsonMap.put("standardDepth", depth);
            }
        }


        /**
         * 是否计算里程:
         * 重算时按库中里程类型判断,
         * 实时数据已上报里程时不计算
         */

        boolean isCalculatedMileage = true;

        // On recompute, a stored type of 0 means the mileage was reported, so it is not
        // recalculated. A missing type leaves calculation on.
        if (isSelectTotalPoints) {

            Integer jobMileageType = StreamingAppV2.farmWorkNjService.selectJobMileageType(did, jobStartTime,
                    jobEndTime);
            if (null != jobMileageType) {
                isCalculatedMileage = (jobMileageType != 0);
            }


        } else {
            // In real time, a positive reported mileage turns calculation off. Zero, negative or
            // non-numeric values leave it on.
            if (jsonMap.containsKey("jobMileage")) {
                String jobMileage = jsonMap.get("jobMileage");
                if (NumberUtil.isNumber(jobMileage)) {
                    if (NumberUtil.parseNumber(jobMileage).doubleValue() > 0) {
                        isCalculatedMileage = false;
                    }
                }

            }
        }


        Map<String, String> trailMap = new HashMap<>(4);

        String[] coorAndLk = getCoordinateAndLk(trailMap, did, jobStartTime, jobEndTime, blockNumber, jobArea,
                isSelectTotalPoints, isCalculatedMileage);
        // trailMap is filled only when points were found and no early return happened, so empty
        // maps are never stored.
        if (trailMap.size() > 0) {
            trailInfoMap.put(uuid, trailMap);
        }

        if (null != coorAndLk) {
            // Slot 3 is the outline, and slots 4 to 7 are the bounding box used to find candidate
            // tasks. oldEndTime is null, so no clearing entry is added.
            dealWorkTask(taskInfoMap, jsonMap, jobStartTime, coorAndLk[3], coorAndLk[4], coorAndLk[5], coorAndLk[6],
                    coorAndLk[7], null);
            NjWorkInfo workInfo = new NjWorkInfo();
            Map<String, String> infoStatusMap = new HashMap<>();
            infoStatusMap.put("UUID", uuid);
            /**
             * 设置 总点数,轮廓wkt,中心点,里程等
             */
            setPutAndFarmWork(coorAndLk, workInfo, infoStatusMap, isCalculatedMileage);

            // The status map is keyed by did_jobEndTime and carries the UUID along with the values
            // from setPutAndFarmWork.
            infoMap.put(did + "_" + jobEndTime, infoStatusMap);

            return workInfo;
        }

        return null;
    }

    private static void dealWorkTask(Map<String, Map<String, String>> taskInfoMap, NjWorkInfo njWorkInfo, String
            jobStartTime, String poly, String maxLon, String minLon, String maxLat, String minLat, String oldEndTime) {
        Map<String, String> jsonMap = new HashMap<>();
        // jobArea is not copied into this map, so the area cap in the other overload never applies
        // on this path.
        jsonMap.put("did", njWorkInfo.getDid());
        jsonMap.put("jobStartTime", njWorkInfo.getJobStartTime());
        jsonMap.put("jobEndTime", njWorkInfo.getJobEndTime());
        jsonMap.put("jobType", String.valueOf(njWorkInfo.getJobType()));
        jsonMap.put("jobEquipment", String.valueOf(njWorkInfo.getJobEquipment()));


        dealWorkTask(taskInfoMap, jsonMap, jobStartTime, poly, maxLon, minLon, maxLat, minLat, oldEndTime);
    }

    private static void dealWorkTask(Map<String, Map<String, String>> taskInfoMap, Map<String, String> jsonMap,
                                     String jobStartTime, String poly, String maxLon, String minLon, String maxLat,
                                     String minLat, String oldEndTime) {
        // A blank outline, for example from 50 or fewer distinct points, means there is nothing to
        // intersect.
        if (StrUtil.isBlank(poly)) {
            return;
        }
        try {
            // Candidate tasks are found by the job start time and the outline's bounding box, and
            // the exact intersection test follows below.
            List<FarmWorkTask> workTaskList = StreamingAppV2.farmWorkNjhyService.selectWorkTask(jobStartTime, Double
                    .parseDouble(maxLon), Double.parseDouble(minLon), Double.parseDouble(maxLat), Double.parseDouble
                    (minLat));
            if (CollUtil.isNotEmpty(workTaskList)) {

                WKTReader wktReader = jtsTool.getWktReader();
                Geometry workPoly = wktReader.read(poly);

                for (FarmWorkTask farmWorkTask : workTaskList) {

                    // landPolygon is JSON with a "path" array. Each entry is "first|second" text,
                    // which is reordered to "second first" so the vertices are in WKT x y form.
                    JsonNode jsonNode = StreamingAppV2.objectMapper.readTree(farmWorkTask.getLandPolygon());


                    JsonNode path = jsonNode.get("path");

                    if (null != path && path.isArray()) {

                        if (path.size() > 0) {
                            List<String> polyList = new ArrayList<>(path.size() + 1);

                            for (JsonNode node : path) {
                                // An entry without a "|" makes split[1] throw. The outer catch
                                // then mails once and skips all remaining tasks.
                                String[] split = node.asText().split("\\|");
                                polyList.add(split[1] + " " + split[0]);
                            }
                            // JTS needs a closed ring, so the first vertex is appended again. For
                            // example, three path entries give four coordinates.
                            polyList.add(polyList.get(0));

                            Geometry taskPoly = wktReader.read("POLYGON ((" + CollUtil.join(polyList, ",") + "))");

                            if (workPoly.intersects(taskPoly)) {
                                Geometry intersection = workPoly.intersection(taskPoly);
                                // Only a positive overlap area is reported. Tasks whose polygons
                                // merely touch can intersect with an area of 0 and are skipped.
                                double area = jtsTool.geometryArea(intersection);

                                if (area > 0) {
                                    String jobArea = jsonMap.get("jobArea");

                                    if (StrUtil.isNotBlank(jobArea) && NumberUtil.isNumber(jobArea)) {
                                        if (NumberUtil.parseNumber(jobArea).doubleValue() > 0) {
                                            // The overlap is capped at jobArea * 6000 / 9, which
                                            // is the same scaling as dividing by 0.0015 in
                                            // getCoordinateAndLk. For example, jobArea 3 gives a
                                            // cap of 2000.
                                            area = Math.min(area, NumberUtil.parseNumber(jobArea).doubleValue() * 6000
                                                    / 9);
                                        }
                                    }


                                    Map<String, String> dataMap = new HashMap<>(16);
                                    dataMap.put("startTime", farmWorkTask.getStartTime());
                                    dataMap.put("endTime", farmWorkTask.getEndTime());
                                    dataMap.put("landId", farmWorkTask.getLandId());


                                    Map<String, String> resultMap = new HashMap<>();

                                    String did = jsonMap.get("did");
                                    String jobEndTime = jsonMap.get("jobEndTime");
                                    resultMap.put("did", did);
                                    resultMap.put("jobStartTime", jobStartTime);
                                    resultMap.put("jobEndTime", jobEndTime);
                                    resultMap.put("jobType", jsonMap.get("jobType"));
                                    resultMap.put("jobEquipment", jsonMap.get("jobEquipment"));
                                    resultMap.put("overArea", String.valueOf(area));
                                    // For a split, an empty entry under the old did+endTime key
                                    // sits beside the new one. The keys join did and time with no
                                    // separator.
                                    if (StrUtil.isNotBlank(oldEndTime)) {
                                        dataMap.put(did + oldEndTime, "");
                                    }

                                    dataMap.put(did + jobEndTime, StreamingAppV2.objectMapper.writeValueAsString
                                            (resultMap));

                                    // The map is keyed by taskId, so a later matching segment for
                                    // the same task in the same map replaces this dataMap.
                                    taskInfoMap.put(farmWorkTask.getTaskId(), dataMap);


                                }
                            }


                        }

                    }

                }


            }
        } catch (Exception e) {
            MailUtil.sendMail("农机作业任务完成度校验异常", e.getMessage(), false);
        }
    }

    public static boolean checkWorkInfo(String did, String startTime, String endTime) {
        // This returns true as soon as at least one stored record exists for the device and time
        // range.
        List<NjWorkInfo> resList = StreamingAppV2.farmWorkNjService.selectEntity(did, startTime, endTime);
        if (CollUtil.isNotEmpty(resList)) {
            return true;
        }
        return false;
    }

    public static void saveSplitData(String line, NjWorkInfo farmWorkUpdateBean, List<NjWorkInfo> addList, Map<String,
            Map<String, String>> workSplitMap) {


        try {

            // updateFarmWork returns the split rows being replaced, and their HBase rows are
            // deleted before the new ones are written. Reversing the order would delete fresh rows
            // that share the same did_jobEndTime key.
            List<NjWorkInfo> oldSplitData = StreamingAppV2.farmWorkNjService.updateFarmWork(farmWorkUpdateBean,
                    addList);


            if (CollUtil.isNotEmpty(oldSplitData)) {

                List<String> deleteRowKeyList = new ArrayList<>(oldSplitData.size());

                List<String> deleteIdList = new ArrayList<>(oldSplitData.size());

                for (NjWorkInfo oldSplit : oldSplitData) {
                    deleteIdList.add(oldSplit.getUuid());
                    deleteRowKeyList.add(oldSplit.getDid() + "_" + oldSplit.getJobEndTime());
                }

                // Trails are keyed by uuid, as in trailInfoMap. Split rows are keyed by
                // did_jobEndTime, as in workSplitMap.
                HbaseUtil.delete("nrmv_work_trail", deleteIdList);

                HbaseUtil.delete("nrmv_work_split", deleteRowKeyList);

                oldSplitData.clear();
            }

            HbaseUtil.saveHbase("nrmv_work_split", "f", workSplitMap);

            Map<String, String> saveMap = StreamingAppV2.objectMapper.convertValue(farmWorkUpdateBean, new
                    TypeReference<Map<String, String>>() {
            });

            // The parent bean is flattened to a string map and written under its parent row key.
            HbaseUtil.saveHbase("farm_work", "work", farmWorkUpdateBean.getParentRowKey(), saveMap);

            // addList is cleared only after every write succeeds. On failure it keeps its entries,
            // and the error is mailed.
            addList.clear();


        } catch (Exception e) {
            MailUtil.sendMail("work-alter项目split地块失败", "数据信息：" + line + "异常信息：" +
                    e.getMessage(), false);
        }
    }

    public static boolean checkJobTime(List<Map<String, String>> splitList) {
        // An empty list returns true. The first split with a malformed time, or one that spans
        // more than 10 days, returns false.
        for (Map<String, String> split : splitList) {
            String jobStartTime = split.get("jobStartTime");
            String jobEndTime = split.get("jobEndTime");

            if (checkWorkTime(jobStartTime) && checkWorkTime(jobEndTime)) {


                // For example, a start of 20190201000000 plus 10 days is 20190211000000, so an end
                // of 20190211000001 is rejected.
                if (DateUtil.offset(DateUtil.parse(jobStartTime, "yyyyMMddHHmmss"),
                        DateField.DAY_OF_MONTH, 10).before(DateUtil.parse(jobEndTime, "yyyyMMddHHmmss"))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public static boolean checkWorkTime(String time) {
        // The pattern matches the whole string: 14 digits with a non-zero first digit. It checks
        // only the shape, so a value such as 20191399999999 passes, and a later DateUtil.parse may
        // then fail on it.
        return ReUtil.isMatch("[1-9]{1}[0-9]{13}", time);
    }

    public static void saveRpcData(Map<String, Map<String, String>> infoMap, String line, JsonNode jsonNode, String did
            , String gateWayTime, String startTime, String endTime, String rowKey) throws JsonProcessingException {
        Map<String, String> infoStatusMap = new HashMap<>();
        FarmWork farmWork = new FarmWork();
        // This runs outside the try, so exceptions from dealRpcData reach the caller and are not
        // mailed.
        dealRpcData(jsonNode, infoStatusMap, farmWork);

        try {
            if (farmWork.isChange()) {
                farmWork.setDid(did);
                farmWork.setJobStartTime(startTime);
                farmWork.setJobEndTime(endTime);
                farmWork.setTIME(gateWayTime);


                // The status map is stored before the database update, so it stays in infoMap even
                // if the update throws.
                infoMap.put(rowKey, infoStatusMap);
                StreamingAppV2.farmWorkNjService.updateWorkInfoWithInsertTime(farmWork);


                // Statistics are refreshed only after a successful update.
                updateWorkInfo(did, endTime);


            }
        } catch (Exception e) {
            MailUtil.sendMail("work-alter项目rpc地块失败", "数据信息：" + line + "异常信息：" + e.getMessage(), false);
        }
    }


    public static double dealSplitData(Map<String, Map<String, String>> workSplitMap, Map<String, Map<String,
            String>> taskInfoMap, Map<String, Map<String, String>> trailInfoMap, List<NjWorkInfo> farmWorkSplitList,
                                       List<Map<String, String>> splitMapList, String did, String oldEndTime) {

        double effectiveJobArea = 0;


        for (Map<String, String> addMap : splitMapList) {


            if (addMap.containsKey("jobTime")) {
                String s = addMap.get("jobTime");

                // Any decimal part is dropped before bean conversion, so "3600.5" becomes "3600".
                // The value is then recalculated from the times below.
                addMap.put("jobTime", s.split("\\.")[0]);
            }


            NjWorkInfo njWorkInfo = StreamingAppV2.objectMapper.convertValue(addMap, new TypeReference<NjWorkInfo>() {

            });
            String newStartTime = njWorkInfo.getJobStartTime();
            String newEndTime = njWorkInfo.getJobEndTime();
            // The value is the number of seconds between the times, with a sign. For example,
            // 20190223100000 to 20190223110000 gives 3600, and an end before the start gives a
            // negative number.
            int jobTime = Integer.parseInt(DateUtil.between(DateUtil.parse(newStartTime, "yyyyMMddHHmmss"),
                    DateUtil.parse(newEndTime, "yyyyMMddHHmmss"), DateUnit.SECOND, false) + "");

            njWorkInfo.setJobTime(jobTime);

            addMap.put("jobTime", String.valueOf(jobTime));


            effectiveJobArea += njWorkInfo.getJobArea();


            String jobArea = String.valueOf(njWorkInfo.getJobArea());
            String jobType = String.valueOf(njWorkInfo.getJobType());
            String jobEquipment = String.valueOf(njWorkInfo.getJobEquipment());
            String currentBlockNumber = null;

            // As in getNjWorkInfo, Redis GEO storage is enabled only for jobType "2" with
            // equipment "3" or "4".
            if ("2".equals(jobType) && ("3".equals(jobEquipment) || "4".equals(jobEquipment))) {
                currentBlockNumber = njWorkInfo.getCurrentBlockNumber();
            }

            boolean isCalculatedMileage = true;
            Double jobMileage = njWorkInfo.getJobMileage();
            // A positive reported mileage is kept as type 0. Otherwise type "1" is written up
            // front, and setPutAndFarmWork refines it when a computed mileage exists.
            if (null != jobMileage && jobMileage > 0) {
                isCalculatedMileage = false;

                njWorkInfo.setJobMileageType(0);
                addMap.put("jobMileageType", "0");

            } else {
                addMap.put("jobMileageType", "1");
            }
            Map<String, String> trailMap = new HashMap<>(4);
            // false skips the stored-point-count check, because each split is a new segment with
            // nothing stored to compare against.
            String[] coorAndLk = getCoordinateAndLk(trailMap, did, newStartTime, newEndTime, currentBlockNumber,
                    jobArea, false, isCalculatedMileage);
            // Every split gets a fresh uuid, even one that reuses an old time range. saveSplitData
            // deletes the old trails by their previous uuids.
            String uuid = UUID.randomUUID().toString();

            njWorkInfo.setUuid(uuid);

            addMap.put("UUID", uuid);

            if (trailMap.size() > 0) {
                trailInfoMap.put(uuid, trailMap);

            }


            if (null != coorAndLk) {

                /**
                 * 设置 总点数,轮廓wkt,中心点,里程等
                 */
                setPutAndFarmWork(coorAndLk, njWorkInfo, addMap, isCalculatedMileage);
            }


            // The did_newEndTime key matches the row keys that saveSplitData deletes for replaced
            // splits.
            workSplitMap.put(did + "_" + newEndTime, addMap);

            farmWorkSplitList.add(njWorkInfo);
        }
        // The total is the sum of the reported job areas of all splits, not the computed outlines.
        return effectiveJobArea;


    }

    public static String getVin(String did) {

        List<String> vins = StreamingAppV2.farmWorkService.getVin(did);

        // A vin is returned only when exactly one exists. None or several give null.
        if (CollUtil.isNotEmpty(vins)) {
            if (vins.size() == 1) {
                return vins.get(0);
            }
        }
        return null;

    }
}
