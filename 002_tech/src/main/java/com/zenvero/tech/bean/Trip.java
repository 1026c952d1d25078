/*
 * Collects a trip's GPS points as maps of string codes to values, with its number, start and end
 * time, and a point count kept as text. addPoint builds each map and refreshes the count. fastjson
 * leaves pointList out of serialized JSON.
 */
package com.zenvero.tech.bean;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Trip implements Serializable {
    private String no;
    private String startTime;
    private String endTime;
    private String pointCount;
    @JSONField(serialize = false)
    private List<Map<String, String>> pointList = new ArrayList<>();

    public void addPoint(String gpsLon, String gpsLat, String gpsTime, String direction, String motorRpm,
                         String speed, String totalMileage, String longitude, String latitude) {
        Map<String, String> pointMap = new HashMap<>();
        pointMap.put("2602", gpsLon);
        pointMap.put("2603", gpsLat);
        pointMap.put("3014", gpsTime);
        pointMap.put("3012", direction);
        pointMap.put("2305", motorRpm);
        // A null or blank speed is stored as the empty string, so the speed key always holds a
        // non-null value.
        pointMap.put("speed", StrUtil.blankToDefault(speed, ""));
        pointMap.put("2205", totalMileage);

        // Longitude and latitude keys are added only for non-blank values, so points may lack
        // them. The other values are stored as passed, null included.
        if (StrUtil.isNotBlank(longitude)) {
            pointMap.put("2958", longitude);
        }
        if (StrUtil.isNotBlank(latitude)) {
            pointMap.put("2957", latitude);
        }

        this.pointList.add(pointMap);
        // Recomputed from the list size on each add, for example "3" after the third point.
        // setPointList does not update it.
        this.pointCount = String.valueOf(this.pointList.size());
    }

    public String getStartTime() {
        return this.startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getNo() {
        return this.no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getPointCount() {
        return this.pointCount;
    }

    public List<Map<String, String>> getPointList() {
        return this.pointList;
    }

    public void setPointList(List<Map<String, String>> pointList) {
        this.pointList = pointList;
    }
}
