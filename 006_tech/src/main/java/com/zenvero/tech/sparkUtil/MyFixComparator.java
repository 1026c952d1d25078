/*
 * Orders JSON-string records by their updateTime field as plain strings; a missing or blank
 * updateTime becomes the empty string and so sorts before every record that has one.
 */
package com.zenvero.tech.sparkUtil;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;

public class MyFixComparator implements Comparator<String> {
    private static final String UPDATE_TIME = "updateTime";


    @Override
    public int compare(String o1, String o2) {
        String updateTime1 = StrUtil.blankToDefault(JSONObject.parseObject(o1).getString(UPDATE_TIME), "");
        String updateTime2 = StrUtil.blankToDefault(JSONObject.parseObject(o2).getString(UPDATE_TIME), "");

        return updateTime1.compareTo(updateTime2);
    }
}
