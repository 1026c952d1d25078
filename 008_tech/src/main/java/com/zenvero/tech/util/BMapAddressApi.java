/*
 * Sends a location string with fixed parameters (WGS-84 coordinates, JSON output) to a
 * reverse-geocoding HTTP service in a GET request and returns the raw response body unparsed.
 */
package com.zenvero.tech.util;

import cn.hutool.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class BMapAddressApi {

    public static String getAddress(String location){
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("location", location);
        paramMap.put("coordtype", "wgs84ll");
        paramMap.put("ak", "YOUR_BAIDU_MAP_AK");
        paramMap.put("output", "json");
        paramMap.put("latest_admin", "1");
        String address = HttpUtil.get("http://api.map.baidu.com/geocoder/v2/",paramMap);
        return address;
    }
}
