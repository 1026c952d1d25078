package com.zenvero.tech.outputformat;

import org.apache.hadoop.io.Text;

/**
 * Writes each record's value into a file named after the record's key, the name of the file it was
 * read from, with that name's last "-" part replaced by the JobConf "prefix":
 * "part-00003-1591500000000" and "did-1591500000000" become "part-00003-&lt;prefix&gt;" and
 * "did-&lt;prefix&gt;", so a merged file groups with its sources.
 */
public class MessageOutputFormat extends PrefixedValueOutputFormat<Text, Text> {

    @Override
    protected String generateFileNameForKeyValue(Text key, Text value, String name) {
        String source = key.toString();
        int dash = source.lastIndexOf('-');
        return (dash < 0 ? source : source.substring(0, dash)) + "-" + prefix;
    }
}
