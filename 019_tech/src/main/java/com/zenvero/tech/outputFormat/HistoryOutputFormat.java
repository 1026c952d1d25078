package com.zenvero.tech.outputFormat;

import com.zenvero.tech.outputformat.PrefixedValueOutputFormat;

/**
 * For a record keyed by a day "yyyyMMdd", writes its line ("did_yyyyMMdd") into
 * "&lt;dir&gt;/yyyyMMdd/part-NNNNN-&lt;prefix&gt;", the prefix being the batch time; 010 reads them back.
 */
public class HistoryOutputFormat extends PrefixedValueOutputFormat<String, String> {

    @Override
    protected String generateFileNameForKeyValue(String key, String value, String name) {
        return key + "/" + name + "-" + prefix;
    }
}
