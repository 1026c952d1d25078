package com.zenvero.tech.outputFormat;

import com.zenvero.tech.outputformat.PrefixedValueOutputFormat;

/**
 * For a history record keyed "yyyyMMdd" + did, writes the line "did_yyyyMMdd" into
 * "&lt;dir&gt;/yyyyMMdd/part-NNNNN-&lt;prefix&gt;", the prefix being the batch time: the days whose
 * data arrived late, for the jobs that recount them.
 */
public class HistoryDataFormat extends PrefixedValueOutputFormat<String, String> {

    @Override
    protected String generateFileNameForKeyValue(String key, String value, String name) {
        return key.substring(0, 8) + "/" + name + "-" + prefix;
    }

    @Override
    protected String generateActualValue(String key, String value) {
        return key.substring(8) + "_" + key.substring(0, 8);
    }
}
