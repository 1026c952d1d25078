/*
 * Returns records from the split's paths in index order, opening a file only after the one before
 * it is exhausted. Each record's key is the current file's name. pos counts the bytes consumed
 * across all files, and getProgress divides it by the split's total length.
 */
package com.zenvero.tech.inputformat;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MultiFileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.util.LineReader;

/**
 * Reads the files of a MultiFileSplit one after another: one record per line (or per the given
 * delimiter), keyed by the name of the file it came from.
 */
public class MultiLineRecordReader implements RecordReader<Text, Text> {

    private final JobConf job;
    private final MultiFileSplit split;
    private final byte[] recordDelimiterBytes;
    private int index;
    private long pos;
    private String fileName;
    private LineReader reader;

    public MultiLineRecordReader(JobConf job, MultiFileSplit split, byte[] recordDelimiterBytes) {
        this.job = job;
        this.split = split;
        this.recordDelimiterBytes = recordDelimiterBytes;
    }

    @Override
    public boolean next(Text key, Text value) throws IOException {
        // The loop lets a file that yields nothing be closed and skipped, so next never returns an
        // empty record just because a file has ended.
        while (true) {
            if (reader == null) {
                if (index >= split.getNumPaths()) {
                    return false;
                }
                Path path = split.getPath(index++);
                fileName = path.getName();
                reader = new LineReader(path.getFileSystem(job).open(path), job, recordDelimiterBytes);
            }
            // readLine returns the bytes consumed, including the delimiter, and 0 at the end of
            // the file.
            int read = reader.readLine(value);
            if (read > 0) {
                pos += read;
                key.set(fileName);
                return true;
            }
            reader.close();
            reader = null;
        }
    }

    @Override
    public Text createKey() {
        return new Text();
    }

    @Override
    public Text createValue() {
        return new Text();
    }

    @Override
    public long getPos() {
        return pos;
    }

    @Override
    public void close() throws IOException {
        // Only the open reader needs closing here, because next closes each file as soon as it is
        // exhausted.
        if (reader != null) {
            reader.close();
        }
    }

    @Override
    public float getProgress() {
        // For example, 50 bytes read of a 200-byte split gives 0.25. A zero-length split reports 1
        // instead of dividing by zero, and the cap keeps the value at 1 or below.
        return split.getLength() == 0 ? 1.0f : Math.min(1.0f, (float) pos / split.getLength());
    }
}
