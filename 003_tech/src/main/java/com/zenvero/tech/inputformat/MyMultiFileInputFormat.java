/*
 * Groups the input files by a five-character key taken from each file name and builds one
 * MultiFileSplit per group, so all files sharing a key are read by the same task. getSplits lists
 * the job's inputs, groups them in a map, then asks each file's file system for its length to fill
 * the split's size array. Split order follows HashMap iteration and is unspecified.
 * getRecordReader hands each split, with the optional record delimiter from the job configuration,
 * to MultiLineRecordReader.
 */
package com.zenvero.tech.inputformat;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MultiFileInputFormat;
import org.apache.hadoop.mapred.MultiFileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class MyMultiFileInputFormat extends MultiFileInputFormat<Text, Text> {

    @Override
    public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
        // listStatus applies the job's input paths and filters, and an empty listing yields zero
        // splits.
        Path[] paths = FileUtil.stat2Paths(listStatus(job));
        if (paths.length == 0) {
            return new MultiFileSplit[0];
        }
        // group paths by the partition taken from the file name
        Map<String, List<Path>> pathMap = new HashMap<>();
        for (Path path : paths) {
            String name = path.getName();
            // The key is the first five characters after the first dash, e.g. "part-00003" gives
            // "00003"; a name without a dash, or with fewer than five characters after it, throws.
            String partition = name.split("-")[1].substring(0, 5);
            List<Path> pathList;
            if (!pathMap.containsKey(partition)) {
                pathList = new ArrayList<>();
                pathMap.put(partition, pathList);
            } else {
                pathList = pathMap.get(partition);
            }
            pathList.add(path);
        }
        // create a multi-file split for the paths of the same partition
        MultiFileSplit[] splits = new MultiFileSplit[pathMap.size()];
        int j = 0;
        for (List<Path> value : pathMap.values()) {
            long[] lengths = new long[value.size()];
            for (int i = 0; i < value.size(); i++) {
                Path path = value.get(i);
                // Each path is measured on its own file system, and the content-summary length
                // becomes that file's entry in the split's lengths array.
                ContentSummary contentSummary = path.getFileSystem(job).getContentSummary(path);
                lengths[i] = contentSummary.getLength();
            }
            splits[j++] = new MultiFileSplit(job, value.toArray(new Path[0]), lengths);
        }
        pathMap.clear();
        return splits;
    }

    @Override
    public RecordReader<Text, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException {
        reporter.setStatus(split.toString());
        // When the delimiter is unset, null bytes are passed and the reader chooses its own line
        // handling.
        String delimiter = job.get("textinputformat.record.delimiter");
        byte[] recordDelimiterBytes = null;
        if (null != delimiter) {
            recordDelimiterBytes = delimiter.getBytes(Charsets.UTF_8);
        }
        return new MultiLineRecordReader(job, (MultiFileSplit) split, recordDelimiterBytes);
    }
}
