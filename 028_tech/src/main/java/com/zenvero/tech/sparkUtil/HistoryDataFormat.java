package com.zenvero.tech.sparkUtil;

import cn.hutool.core.date.DateUtil;

import com.zenvero.tech.outputformat.PrefixedValueOutputFormat;

import java.util.Date;

/**
 * Writes each record's value (a JSON text), one a line, into the folder of the day it is written
 * (yyyy/MM/dd under the output folder), a file a batch and task, so batches add files.
 */
public class HistoryDataFormat extends PrefixedValueOutputFormat<String, String> {

    private final long written = System.currentTimeMillis();

    @Override
    protected String generateFileNameForKeyValue(String key, String value, String name) {
        return DateUtil.format(new Date(written), "yyyy/MM/dd") + "/" + name + "-" + written;
    }
}
