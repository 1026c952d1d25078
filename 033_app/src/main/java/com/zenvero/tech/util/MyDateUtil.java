package com.zenvero.tech.util;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;

/**
 * The time now as the platform writes it.
 */
public class MyDateUtil {

    /**
     * yyyyMMddHHmmss
     */
    public static String getTime() {
        return DateUtil.date().toString(DatePattern.PURE_DATETIME_PATTERN);
    }
}
