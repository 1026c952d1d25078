package com.zenvero.tech.outputformat;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.lib.MultipleTextOutputFormat;
import org.apache.hadoop.util.Progressable;

/**
 * Writes each record's value as one line into a file named after the record's key, the name of
 * the file it was read from, with that name's last "-" part replaced by the JobConf "prefix":
 * "part-00003-1591500000000" and "did-1591500000000" become "part-00003-&lt;prefix&gt;" and
 * "did-&lt;prefix&gt;", so a merged file groups with its sources.
 */
public class MessageOutputFormat extends MultipleTextOutputFormat<Text, Text> {

    private String prefix;

    @Override
    public RecordWriter<Text, Text> getRecordWriter(FileSystem fs, JobConf job, String name, Progressable arg3)
            throws IOException {
        prefix = job.get("prefix");
        return super.getRecordWriter(fs, job, name, arg3);
    }

    @Override
    protected String generateFileNameForKeyValue(Text key, Text value, String name) {
        String source = key.toString();
        int dash = source.lastIndexOf('-');
        return (dash < 0 ? source : source.substring(0, dash)) + "-" + prefix;
    }

    @Override
    protected Text generateActualKey(Text key, Text value) {
        return null;
    }

    /**
     * The merged files go into the folder that was read, which exists.
     */
    @Override
    public void checkOutputSpecs(FileSystem ignored, JobConf job) {
    }
}
