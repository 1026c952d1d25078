/*
 * Reads single fields out of a vehicle's string-to-string data map, using the codes in Constants,
 * and turns alarm details into AlarmBean objects. Each method works only on the arguments it is
 * given and keeps no state.
 */
package com.zenvero.tech.util;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.bean.AlarmBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 字段取值表
 */
public class FieldUtil {

    /**
     * 取2201或者3020名字一样
     * @param data
     * @return
     */
    public static String getAcc(Map<String, String> data) {
        // A blank 2201 value falls back to the 3020 value. For example, 2201=" " with 3020="1"
        // gives "1", and both missing gives null.
        return StrUtil.blankToDefault(data.get(Constants.K2201), data.get(Constants.K3020));
    }

    public static String getTotalMileage(Map<String, String> data) {
        String mileage = data.get(Constants.K2205);
        // Only numeric values above zero pass, so "12.5" is returned, while "0", "-3", "abc" or a
        // missing 2205 give null.
        if (NumberUtil.isNumber(mileage) && NumberUtil.parseNumber(mileage).floatValue() > 0) {
            return mileage;
        }
        return null;
    }

    /**
     * 获取报警信息list
     * @param data
     * @return
     */
    public static List<String> getAlarmList(Map<String, String> data) {
        // 获取报警信息
        List<String> result = new ArrayList<>();
        for (String key : Constants.ALARM_KEY_LIST) {
            String value = data.get(key);
            if (StrUtil.isNotBlank(value)) {
                // Values are pipe-separated and empty pieces are dropped, so 2802="A1||B2" adds A1
                // and B2. Codes come out in ALARM_KEY_LIST order, and duplicates across keys are
                // kept.
                for (String code : value.split("\\|")) {
                    if (StrUtil.isNotBlank(code)) {
                        result.add(code);
                    }
                }
            }
        }
        return result;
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
