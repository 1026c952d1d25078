package com.zenvero.tech.sparkUtil;

import cn.hutool.core.comparator.CompareUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.util.JsonUtil;

import java.util.Comparator;
import java.util.Map;

/**
 * 自定义比较器：先按GPS时间，再按网关时间
 */
public class MyComparator implements Comparator<String> {

    /**
     * Orders lines by GPS time, then by gateway TIME. Both lines are parsed again on every
     * comparison.
     */
    @Override
    public int compare(String o1, String o2) {
        try {
            Map<String, String> map1 = JsonUtil.getMapFromLine(o1);
            Map<String, String> map2 = JsonUtil.getMapFromLine(o2);

            String time1 = FieldUtil.getGpsTime(map1);
            String time2 = FieldUtil.getGpsTime(map2);

            String gatewayTime1 = map1.get("TIME");
            String gatewayTime2 = map2.get("TIME");

            // Plain string comparison is chronological here because getGpsTime passes only
            // fixed-width 14-digit values. A missing time sorts after every present one.
            int i = CompareUtil.compare(time1, time2, true);
            return i == 0 ? CompareUtil.compare(gatewayTime1, gatewayTime2, true) : i;
        } catch (Exception e) {
            StaticLog.warn("数据时间转换异常：" + o1 + "," + o2);
            // Unparseable lines compare as equal and are logged.
            return 0;
        }
    }
}
