/*
 * Wraps one Redis cluster client created when the class loads, using redis.cluster.nodes from
 * StreamApp.props. Reads fetch alarm and device-info hash fields by device id; each save writes a
 * non-empty batch, then clears the caller's collection for reuse.
 */
package com.zenvero.tech.util;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;

import com.zenvero.tech.spark.StreamApp;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {
    static StringRedisTemplateExt stringRedisTemplateExt = new RedisSDK().cluster(StreamApp.props.getStr("redis.cluster.nodes"));

    //获取redis报警状态
    public static Map<String,String> hgetAlarmStatus(Set<String> didList){
        return stringRedisTemplateExt.hmget(Constants.MAJOR_ALARM_KEY,didList);
    }

    //获取redis设备基础信息
    public static Map<String,String> hmgetDeviceInfo(Set<String> didList){
        return stringRedisTemplateExt.hmget(Constants.DEVICE_INFO,didList);
    }

    //保存告警信息
    public static void saveAlarmStatus(Map<String,String> redisAlarmMap){
        if(MapUtil.isNotEmpty(redisAlarmMap)){
            stringRedisTemplateExt.opsForHash().putAll(Constants.MAJOR_ALARM_KEY, redisAlarmMap);
            // Clearing empties the caller's map, so it must be mutable.
            redisAlarmMap.clear();
        }
    }
    //保存普通国标+普通+专属重大故障信息，无过期时间时设为当天结束过期
    public static void saveDidSet(Map<String,String> didSet){
        if (didSet.size()>0){
           stringRedisTemplateExt.opsForHash().putAll(Constants.MAJOR_DID_KEY,didSet);
            // A Redis TTL of -1 means no expiry, so only the first write after the key is created
            // sets the deadline.
            long ttl = stringRedisTemplateExt.getExpire(Constants.MAJOR_DID_KEY);
          if (ttl== -1){
              DateTime nowDate = DateTime.now();
              DateTime endDate = DateUtil.endOfDay(nowDate);
              // Example: at 23:00:00 the end of day is 23:59:59.999, giving 3599 whole seconds
              // before the whole hash expires.
              long between = DateUtil.between(nowDate, endDate, DateUnit.SECOND);
              stringRedisTemplateExt.expire(Constants.MAJOR_DID_KEY,between,TimeUnit.SECONDS);
          }
           didSet.clear();
        }
    }

    //保存字符重发key信息
    public static void rPushAll(String key,List<String> msgList){
        if(msgList.size()>0){
            // Elements go to the tail in msgList order.
            stringRedisTemplateExt.opsForList().rightPushAll(key, msgList);
            msgList.clear();
        }
    }



}
