/*
 * Turns a job's GPS points into trail chunks, a bounding-box centre, an optional travelled
 * distance and, above 50 points, an outline from JtsTool.polygonFarm. Points come from
 * HbaseUtil.getAllCoordinate. The work is skipped when FarmService already holds the same point
 * count. trailMap is filled for HbaseUtil.saveTrail. The result array is [point count,
 * resultPoly[1], resultPoly[0], centre lon, centre lat, mileage or null]; a null result means
 * nothing to store.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.SparkApp;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPoint;

import sunyu.toolkit.jts.JtsTool;

import static com.zenvero.tech.util.Constants.NRMV_WORK_TRAIL_FIELD_PRE;
import static com.zenvero.tech.util.Constants.NRMV_WORK_TRAIL_FIELD_TOTAL;

public class OutlineCalculationUtil {
    private final static JtsTool jtsTool = JtsTool.INSTANCT;
    private final static int SIZE = 100000;

    public static String[] getCoordinatesAndOutline(Map<String, String> trailMap, String did, String jobStartTime, String jobEndTime, String jobArea, boolean isSelectTotalPoints, boolean isCalculatedMileage) {

        if (StrUtil.isBlank(jobStartTime) || StrUtil.isBlank(jobEndTime)) {
            return null;
        }
        // Times compare as strings, which orders them correctly only while both share one
        // fixed-width format such as yyyyMMddHHmmss.
        if (jobStartTime.compareTo(jobEndTime) > 0) {
            StaticLog.error("结束时间在开始时间之后；" + "startTIME：" + jobStartTime + ",jobEndTime：" + jobEndTime);
            return null;
        }


        List<String> allCoordinateList = HbaseUtil.getAllCoordinate(did, jobStartTime, jobEndTime);
        int size = allCoordinateList.size();
        if (size <= 0) {
            return null;
        }

        //坐标点总数与上一次一致， 则直接跳过， 不做后续计算了。 直接返回null
        if (isSelectTotalPoints) {
            // A job whose stored point total equals the fresh count returns null, just as an empty
            // point list does.
            int totalPoints = SparkApp.farmService.selectTotalPoints(did, jobStartTime, jobEndTime);
            if (totalPoints == size) {
                return null;
            }
        }

        // Maxima start at 0, which holds because getAllCoordinate keeps only positive lat and lon.
        double max_lat = 0.0;
        double max_lon = 0.0;
        double min_lat = Double.MAX_VALUE;
        double min_lon = Double.MAX_VALUE;

        Set<String> wktCoordinateSet = new LinkedHashSet<>();

        double preLon = 0;
        double preLat = 0;
        double mileage = 0;
        for (int i = 0; i < size; i++) {
            String point = allCoordinateList.get(i);
            String[] latAndLon = point.split(",");
            // WKT takes "lon lat". The LinkedHashSet drops repeated positions but keeps first-seen
            // order.
            wktCoordinateSet.add(latAndLon[1] + " " + latAndLon[0]);

            double lat = Double.parseDouble(latAndLon[0]);
            double lon = Double.parseDouble(latAndLon[1]);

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
            if (isCalculatedMileage) {
                if (i != 0) {
                    // Distance accumulates between consecutive points in query order; the first
                    // point only seeds preLon and preLat.
                    mileage += jtsTool.pointDistance(preLon, preLat, lon, lat);
                }
                preLon = lon;
                preLat = lat;
            }
        }

        //准备轨迹坐标数据
        int i = 1;
        // This is the ceiling of size / SIZE: 250000 points give 2 + 1 = 3 chunks.
        int trailSize = (size / SIZE) + ((size % SIZE) > 0 ? 1 : 0);
        // Pads chunk indexes to the digit count of the chunk total: 3 chunks give C1 to C3, and 12
        // chunks give len 2 with C01 to C12.
        int len = (int) Math.log10(trailSize) + 1;
        for (List<String> c : CollUtil.split(allCoordinateList, SIZE)) {
            String field = NRMV_WORK_TRAIL_FIELD_PRE + StrUtil.fillBefore(String.valueOf(i++), '0', len);
            trailMap.put(field, CollUtil.join(c, " "));
        }
        trailMap.put(NRMV_WORK_TRAIL_FIELD_TOTAL, String.valueOf(trailSize));

        String[] resultPoly = new String[2];

        //面积计算
        if (size > 50) {
            double jobAreaNum = 0;
            try {
                if (StrUtil.isNotBlank(jobArea)) {
                    jobAreaNum = NumberUtil.parseNumber(jobArea).doubleValue();
                    // jobArea is divided by 0.0015 before it reaches polygonFarm; an unparseable
                    // value leaves 0.
                    jobAreaNum = NumberUtil.div(jobAreaNum, 0.0015);
                }
            } catch (Exception ignored) {
            }
            try {
                Geometry multiPoint = jtsTool.getWktReader().read("MULTIPOINT(" + CollUtil.join(wktCoordinateSet, ",") + ")");
                // Parse or polygon failures are swallowed, leaving both resultPoly entries null,
                // as they also stay at 50 points or fewer.
                resultPoly = jtsTool.polygonFarm((MultiPoint) multiPoint, jobAreaNum, 10);
            } catch (Exception ignored) {
            } finally {
                wktCoordinateSet.clear();
            }
        }

        String jobMileage = null;
        if (isCalculatedMileage && mileage > 0) {
            jobMileage = String.valueOf(mileage);
        }
        allCoordinateList.clear();

        // The centre is the bounding-box midpoint: lon from 10.0 to 10.4 gives 10.2.
        return new String[]{String.valueOf(size), resultPoly[1], resultPoly[0], String.valueOf((max_lon + min_lon) / 2), String.valueOf((max_lat + min_lat) / 2), jobMileage};

    }
}
