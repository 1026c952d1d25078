/*
 * Formats a millisecond timestamp as a yyyyMMdd day string, building the formatter on each call.
 */
package com.zenvero.tech.util;

import org.apache.commons.lang3.time.FastDateFormat;

public class DateUtil {

    public static String getCurrentTime(long timestamp) {
        FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyyMMdd");
        return fastDateFormat.format(timestamp);
    }
}
