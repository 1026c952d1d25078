/*
 * Reads trace data and device table names for other components. getTrace and getNearTrace run a
 * TaoSMapper query for one device and time span, then parse each returned protocol string into a
 * key-value map with the shared Constant.protocolSdk. getTableName looks up a device's relation
 * record in Redis. Query failures and lookup misses are reported by mail to the send.mails
 * addresses instead of being thrown.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zenvero.tech.uml.azkaban.hunan.consumer.mapper.TaoSMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Component
public class TraceUtil {
    private final StringRedisTemplateExt redisTemplate;
    private final TaoSMapper taoSMapper;

    /**
     * Recipient list for every failure mail sent by this class, read from the send.mails property.
     */
    @Value("${send.mails}")
    public String sendMails;

    public TraceUtil(StringRedisTemplateExt redisTemplate, TaoSMapper taoSMapper) {
        this.redisTemplate = redisTemplate;
        this.taoSMapper = taoSMapper;
    }

    /**
     * 根据设备号和作业时间 序列化作业轨迹
     *
     * @param did           设备号
     * @param jobStartTime  作业开始时间
     * @param jobEndTime    作业结束时间
     * @return List<Map < String, String>>
     */
    public List<Map<String, String>> getTrace(String did, String jobStartTime, String jobEndTime) {
        List<Map<String, String>> traceList = new ArrayList<>();
        try {
            // If the query or any parse throws, the rows parsed before the failure stay in the
            // list and are returned, so the result looks like a normal, shorter one.
            List<String> protocolList = taoSMapper.selectDPByDid(did, jobStartTime, jobEndTime);
            for (String protocol : protocolList) {
                traceList.add(Constant.protocolSdk.parseProtocolStringIncludeEnKey(protocol));
            }
        } catch (Exception e) {
            Constant.mailSdk.sendMail(sendMails, "查询taos失败", e.getMessage(), false, new File[]{});
            e.printStackTrace();
        }
        return traceList;
    }

    /**
     * 根据设备号去redis取表名
     *
     * @param did       设备号
     * @return String
     */
    public String getTableName(String did) {
        // The value under "device:relation:<did>" is read as a JSON array, and the first element
        // with a non-blank id decides the name. For example, [{"id":""},{"id":"7"}] gives
        // "frequent.v_i_7".
        String deviceInfo = redisTemplate.opsForValue().get(StrUtil.format("device:relation:{}", did));

        if (StrUtil.isNotBlank(deviceInfo)) {
            JSONArray jsonArray = JSONUtil.parseArray(deviceInfo);
            for (Object jsonStr : jsonArray) {
                JSONObject json = JSONUtil.parseObj(jsonStr);
                String id = json.getStr("id");
                if (StrUtil.isNotBlank(id)) {
                    return StrUtil.format("frequent.v_i_{}", id);
                }
            }
        }

        // Reached when the key is missing or blank or no element has an id. The mail is sent and
        // null is returned, so callers must handle null.
        Constant.mailSdk.sendMail(sendMails, "根据设备号从redis获取device信息失败", StrUtil.format("设备号:{}", did), false, new File[]{});
        return null;
    }

    /**
     * 根据设备号和作业时间 序列化作业附近轨迹
     *
     * @param did           设备号
     * @param jobStartTime  作业开始时间
     * @param jobEndTime    作业结束时间
     * @return List<Map < String, String>>
     */
    public List<Map<String, String>> getNearTrace(String did, String jobStartTime, String jobEndTime) {
        List<Map<String, String>> traceList = new ArrayList<>();
        try {
            // Parsing and error handling are the same as in getTrace; only the query differs.
            List<String> protocolList = taoSMapper.selectNearTraceByDid(did, jobStartTime, jobEndTime);
            for (String protocol : protocolList) {
                traceList.add(Constant.protocolSdk.parseProtocolStringIncludeEnKey(protocol));
            }
        } catch (Exception e) {
            Constant.mailSdk.sendMail(sendMails, "查询taos失败", e.getMessage(), false, new File[]{});
            e.printStackTrace();
        }
        return traceList;
    }
}
