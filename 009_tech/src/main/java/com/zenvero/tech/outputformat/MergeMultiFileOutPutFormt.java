package com.zenvero.tech.outputformat;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.lib.MultipleTextOutputFormat;

/**
 * Writes only the values, one per line, into "&lt;task file&gt;-merge", next to the files that were
 * merged.
 */
public class MergeMultiFileOutPutFormt extends MultipleTextOutputFormat<Object, Text> {

    @Override
    protected String generateFileNameForKeyValue(Object key, Text value, String name) {
        return name + "-merge";
    }

    @Override
    protected Object generateActualKey(Object key, Text value) {
        return null;
    }

    /**
     * The merged file goes into the folder that was read, which exists.
     */
    @Override
    public void checkOutputSpecs(FileSystem ignored, JobConf job) {
    }
}
