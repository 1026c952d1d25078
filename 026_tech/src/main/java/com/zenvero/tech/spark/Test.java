/*
 * Posts one hand-built calculation request with fixed sample values and prints the reply; the body
 * matches the one StreamingApp sends at threshold, except that it has no requestType field.
 */
package com.zenvero.tech.spark;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Test {

    public static void main(String[] args) {
        final Map<String, Object> requestMap = new HashMap<>(7);
        requestMap.put("did", "test987654321");
        requestMap.put("startTime", "20210414000000");
        requestMap.put("endTime", "20210415000000");
        requestMap.put("width", Double.parseDouble("89.96"));
        requestMap.put("jobType", "1");
        requestMap.put("machineType", "2");
        requestMap.put("points", 23);
        String post = HttpUtil.post("203.0.113.10:61000/calcArea/calc", JSONObject.toJSONString(requestMap));
        System.out.println(post);
    }
}
