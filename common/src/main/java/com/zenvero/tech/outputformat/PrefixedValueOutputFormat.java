package com.zenvero.tech.outputformat;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.lib.MultipleTextOutputFormat;
import org.apache.hadoop.util.Progressable;

/**
 * The jobs' output formats: each record's value is written as one line (no key) into a file that
 * the subclass names, typically with the JobConf "prefix" (a batch or run time) or another setting
 * of the job. The output folder
 * may exist already: the jobs write into their input folder, or into the same folder every batch.
 */
public abstract class PrefixedValueOutputFormat<K, V> extends MultipleTextOutputFormat<K, V> {

    protected JobConf job;
    protected String prefix;

    @Override
    public RecordWriter<K, V> getRecordWriter(FileSystem fs, JobConf job, String name, Progressable arg3)
            throws IOException {
        this.job = job;
        prefix = job.get("prefix");
        return super.getRecordWriter(fs, job, name, arg3);
    }

    @Override
    protected K generateActualKey(K key, V value) {
        return null;
    }

    @Override
    public void checkOutputSpecs(FileSystem ignored, JobConf job) {
    }
}
