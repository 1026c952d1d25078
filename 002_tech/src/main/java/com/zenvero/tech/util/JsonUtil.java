/*
 * Turns one raw input line into a field map. A line starting with SUBMIT goes through the protocol
 * SDK; any other line is read as tab-separated, with a JSON object in its second column.
 */
package com.zenvero.tech.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.spark.SparkApp;

import java.util.Map;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * json工具
 */
public class JsonUtil{

    /**
     * Built once when the class loads, from the config.url setting.
     */
    private static ProtocolSdk protocolSdk = new ProtocolSdk(SparkApp.props.getStr("config.url"));

    /**
     * json字符串转化成map
     * @param line
     * @return
     */
    public static Map<String, String> getMapFromLine(String line){
        // Stays null for a blank line or any parse failure, which is only logged, so callers must
        // handle null.
        Map<String,String> resultMap = null;
        try {
            if(StrUtil.isNotBlank(line)){
                if (line.startsWith("SUBMIT")) {
                    resultMap = protocolSdk.parseProtocolString(line);
                } else {
                    // A line without a tab throws an index error here, and the catch below turns
                    // it into a null result.
                    resultMap = JSONObject.parseObject(line.split("\\t")[1],Map.class);
                }
            }
        }catch (Exception e){
            StaticLog.error("数据解析失败：{}",line);
        }
        return resultMap;
    }
}
