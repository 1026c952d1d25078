/*
 * Loads did.txt from the classpath into an in-memory map from the first tab field to the second
 * and third fields joined by '$'. SparkApp uses it to admit only listed devices.
 */
package com.zenvero.tech.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 缓存终端号,lpn,vin
 */
public class RedisUtil {

    public Map<String, String> didInfoMap;

    public RedisUtil() {
        List<String> didList = FileUtil.readUtf8Lines(ResourceUtil.getResource("did.txt"));
        this.didInfoMap = new HashMap<>(didList.size());

        for (String line : didList) {
            if (StrUtil.isNotBlank(line)) {
                String[] split = line.split("\\t");
                // A non-blank line with fewer than three tab fields throws here and fails
                // construction. A repeated first field keeps the last line.
                didInfoMap.put(split[0], split[1] + "$" + split[2]);
            }
        }

        StaticLog.warn("一共加载设备数据:{}", didInfoMap.size());
    }


}
