package com.zenvero.tech.sparkUtil;

import com.zenvero.tech.outputformat.PrefixedValueOutputFormat;

/**
 * Writes each record's value (a JSON text), one a line, into the file that the JobConf "fileName"
 * names under the output folder (e.g. "2020/04/20200419"): the statistics jobs' backups, read back
 * line by line when a table has to be restored.
 */
public class SparkOutputFormat extends PrefixedValueOutputFormat<String, String> {

    @Override
    protected String generateFileNameForKeyValue(String key, String value, String name) {
        return job.get("fileName");
    }
}
