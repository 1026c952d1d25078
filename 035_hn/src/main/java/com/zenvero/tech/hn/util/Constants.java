/*
 * Holds shared static settings and HTTP helpers: message-type names, two comma-separated
 * column-number lists, a table of job-type names, one ProtocolSdk instance and request helpers.
 * sendMsg posts a JSON body to a URL template and turns any exception into a Result with
 * resultCode "1". getTerminalByOrg fetches a JSON array of device IDs and returns null when the
 * body is empty or the call fails.
 */
package com.zenvero.tech.hn.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.zenvero.tech.hn.entity.Result;

import hbase.org.apache.hbase.thirdparty.com.google.gson.Gson;
import hbase.org.apache.hbase.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class Constants {
    /**
     * Plain HashMap shared through a static field, so concurrent writers need outside
     * coordination.
     */
    public static Map<String, String> userMap = new HashMap<>();
    public static List<String> dids = new ArrayList<>();
    public static final String VMEINFO = "RegVME";
    // 设备位置最新上报
    public static final String VEHICLE_POS = "VehiclePos";
    // 传递作业数据
    public static final String VEHICLE_JOB = "VehicleJob";
    // 传递轨迹数据
    public static final String VEHICLE_TRACE = "VehicleTrace";
    // 传递图片地址
    public static final String JOB_IMG = "JobImg";
    // 地块数据上传
    public static final String JOB_PLOT = "JobPlot";
    public static final String reqColumns = "2602,2603,3014,3013,2204,3012,4031,4025,4026,4027,4193";
    /**
     * A subset of reqColumns that leaves out only 2602, 2603 and 3014.
     */
    public static final String canMissColumns = "3013,2204,3012,4031,4025,4026,4027,4193";
    /**
     * Filled once in the static block; keys 11, 14 and 15 are absent, so lookups for them return
     * null.
     */
    public static final Map<String, String> jobTypeMap = new HashMap<>();

    /**
     * Built once when the class loads and shared by TraceUtil for parsing; if the constructor
     * throws, Constants fails to initialize.
     */
    public static ProtocolSdk protocolSdk = new ProtocolSdk("http://203.0.113.10:8000/config.xml");

    static {
        jobTypeMap.put("1", "深松作业");
        jobTypeMap.put("2", "收获作业");
        jobTypeMap.put("3", "喷药作业");
        jobTypeMap.put("4", "插秧作业");
        jobTypeMap.put("5", "翻地作业");
        jobTypeMap.put("6", "秸秆还田");
        jobTypeMap.put("7", "平地作业");
        jobTypeMap.put("8", "旋耕作业");
        jobTypeMap.put("9", "播种作业");
        jobTypeMap.put("10", "打捆作业");
        jobTypeMap.put("12", "施肥作业/深施肥作业");
        jobTypeMap.put("13", "深松作业[高标准]");
        jobTypeMap.put("16", "抛秧作业");
    }

    @SuppressWarnings("all")
    public static Result sendMsg(Gson gson, String hnUrl, String accessID, String accessPwd, String jobType, String json) {
        HttpResponse response = null;
        Result result;
        try {
            // StrUtil.format fills the {} placeholders in order with jobType, accessID and
            // accessPwd, so 'a/{}/{}/{}' becomes 'a/VehicleJob/id/pwd' when jobType is VehicleJob.
            // The timeout is 60000 ms.
            response = HttpRequest.post(StrUtil.format(hnUrl, jobType, accessID, accessPwd))
                    .body(json).timeout(60000).execute();
            String body = response.body();
            // Gson returns null for an empty body, so result can be null even when no exception
            // occurs.
            result = gson.fromJson(body, new TypeToken<Result>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            // Callers treat resultCode "1" as failure; the message may be null for exceptions that
            // carry none.
            result = new Result();
            result.setResultCode("1");
            result.setErrorMsg(e.getMessage());
        } finally {
            // Closes the response to release the connection; a failure while closing is ignored so
            // that it cannot replace the result.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * 通过组织查询终端列表
     *
     * @param url 查询地址
     */
    @SuppressWarnings("all")
    public static List<String> getTerminalByOrg(String url) {
        List<String> didList = null;
        try {
            String body = HttpRequest.get(url).timeout(60000).execute().body();
            if (StrUtil.isNotEmpty(body)) {
                // Each array element is converted to String; callers must tell null (no data or
                // error) apart from an empty array.
                didList = JSONUtil.parseArray(body).toList(String.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return didList;
    }

    public String getVehicleInfo(String njUrl, String did) {
        // No timeout is set, so the library default applies, and any exception reaches the caller.
        String response = HttpRequest.post(njUrl).form("TerminalNos", did)
                .execute().body();
        return response;
    }
}
