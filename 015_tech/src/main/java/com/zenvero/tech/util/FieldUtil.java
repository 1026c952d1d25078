/*
 * Prepares alarm data: one method merges the pipe-separated codes of the ALARM_KEY fields into one
 * list, the other packs one code with its time and coordinates into an AlarmBean.
 */
package com.zenvero.tech.util;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.bean.AlarmBean;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FieldUtil {

    /**
     * 聚合gotham推送报警信息
     * @param data yc统计信息
     * @return gotham聚合后的字符串数组报警信息
     */
    @SuppressWarnings("checkstyle:SeparatorWrap")
    public static List<String> getAlarmList(Map<String, String> data) {
        String[] arr = {};
        for (String key : Constants.ALARM_KEY) {
            String value = data.get(key);
            if (StrUtil.isNotBlank(value)) {
                // The pipe is escaped because split takes a regex. Example: "A|B" under 2802 and
                // "C" under 2808 give [A, B, C]; blank or missing fields are skipped and
                // duplicates are kept.
                arr = (String[]) ArrayUtil.addAll(arr, value.split("\\|"));
            }
        }

        return Arrays.asList(arr);
    }
    
    public static AlarmBean getAlarmBeanFromInfo(String code, String gpsTime, String lon, String lat) {
        AlarmBean alarmBean = new AlarmBean();
        alarmBean.setAlarmCode(code);
        alarmBean.setAlarmTime(gpsTime);
        alarmBean.setLon(lon);
        alarmBean.setLat(lat);
        return alarmBean;
    }

}
