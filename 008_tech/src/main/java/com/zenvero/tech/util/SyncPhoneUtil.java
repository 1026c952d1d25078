/*
 * Posts an image file name as the form field fileName to the URL in sync.image.url from
 * StreamingApp's properties, with a 10000 ms timeout, and ignores the response.
 */
package com.zenvero.tech.util;

import cn.hutool.http.HttpUtil;

import com.zenvero.tech.spark.StreamingApp;

import java.util.HashMap;
import java.util.Map;

public class SyncPhoneUtil {

    public static void syncPhoneToHbase(String phoneName){
        Map<String, Object> params = new HashMap<>();
        params.put("fileName", phoneName);
        HttpUtil.post(String.valueOf(StreamingApp.props.get("sync.image.url")), params, 10000);
    }

}
