package com.zenvero.tech.outputFormat;

import com.zenvero.tech.outputformat.PrefixedValueOutputFormat;

/**
 * Writes each record's value (a protocol line) under the day of its key, a yyyyMMddHHmmss time:
 * "&lt;dir&gt;/yyyy/MM/dd/part-NNNNN-&lt;prefix&gt;", the prefix being the batch time.
 */
public class SparkMultipleTextFormat extends PrefixedValueOutputFormat<String, String> {

    @Override
    protected String generateFileNameForKeyValue(String key, String value, String name) {
        return key.substring(0, 4) + "/" + key.substring(4, 6) + "/" + key.substring(6, 8) + "/" + name + "-" + prefix;
    }
}
