package com.zenvero.tech.outputformat;

import org.apache.hadoop.io.Text;

/**
 * Writes only the values, one per line, into "&lt;task file&gt;-merge", next to the files that were
 * merged.
 */
public class MergeMultiFileOutPutFormt extends PrefixedValueOutputFormat<Object, Text> {

    @Override
    protected String generateFileNameForKeyValue(Object key, Text value, String name) {
        return name + "-merge";
    }
}
