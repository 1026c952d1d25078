package com.zenvero.tech.outputFormat;

import com.zenvero.tech.outputformat.PrefixedValueOutputFormat;

/**
 * For a record keyed "yyyyMMdd_did", writes its line into "&lt;dir&gt;/yyyy/MM/dd/did-&lt;prefix&gt;", the
 * prefix being the batch time: one file a device and batch, which 009 merges per device.
 */
public class MessageOutputFormat extends PrefixedValueOutputFormat<String, String> {

    @Override
    protected String generateFileNameForKeyValue(String key, String value, String name) {
        return key.substring(0, 4) + "/" + key.substring(4, 6) + "/" + key.substring(6, 8) + "/"
                + key.substring(9) + "-" + prefix;
    }
}
