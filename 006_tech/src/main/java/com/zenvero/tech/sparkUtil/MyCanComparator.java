/*
 * Orders JSON-string records by GPS time, using the gateway time when a record's GPS field is
 * blank, and breaks ties on gateway time. Comparison is plain string order, so times must share
 * one fixed-width format to sort chronologically.
 */
package com.zenvero.tech.sparkUtil;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;

import static com.zenvero.tech.util.Constants.GPS_TIME_EN;
import static com.zenvero.tech.util.Constants.TIME;

/**
 * 按GPS时间比较,GPS时间为空或相同时按网关时间比较
 */
public class MyCanComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
        JSONObject jsonObject1 = JSONObject.parseObject(o1);
        JSONObject jsonObject2 = JSONObject.parseObject(o2);
        String gatewayTime1 = jsonObject1.getString(TIME);
        String gatewayTime2 = jsonObject2.getString(TIME);

        String time1 = StrUtil.blankToDefault(jsonObject1.getString(GPS_TIME_EN), gatewayTime1);
        String time2 = StrUtil.blankToDefault(jsonObject2.getString(GPS_TIME_EN), gatewayTime2);

        // Both records need a non-null gateway time field, since it is the fallback and the
        // tie-break.
        int i = time1.compareTo(time2);
        return i == 0 ? gatewayTime1.compareTo(gatewayTime2) : i;
    }
}
