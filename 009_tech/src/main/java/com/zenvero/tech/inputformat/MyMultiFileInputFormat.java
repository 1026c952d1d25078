/*
 * Input format that reads only files whose name prefix (the text before the first "-") is shared
 * by at least two files, and packs each such group into one MultiFileSplit. listStatus filters,
 * getSplits groups the filtered list again and records each file's length, and getRecordReader
 * hands each split to MultiLineRecordReader with the optional record delimiter.
 */
package com.zenvero.tech.inputformat;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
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

	/**
	 * 过滤掉没有需要合并的文件
	 * @param job							JobConf
	 * @return								同一前缀下有多个文件的文件列表
	 * @throws IOException
	 */
	@Override
	protected FileStatus[] listStatus(JobConf job) throws IOException {
		FileStatus[] fileStatuses = super.listStatus(job);

		Map<String, List<FileStatus>> fileStatusMap = new HashMap<>();
		for (FileStatus stat : fileStatuses) {
			// "abc-001" gives the prefix "abc".
			String did = stat.getPath().getName().split("-")[0];
			List<FileStatus> fileStatusList = fileStatusMap.getOrDefault(did, new ArrayList<>());
			fileStatusList.add(stat);
			fileStatusMap.put(did, fileStatusList);
		}
		List<FileStatus> newStatsList = new ArrayList<>();
		for (List<FileStatus> value : fileStatusMap.values()) {
			// If every prefix has one file, the result is empty and no splits are made.
			if (value.size() > 1) {
				newStatsList.addAll(value);
			}
		}
		return newStatsList.toArray(new FileStatus[0]);
	}

	@Override
	public RecordReader<Text, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
	throws IOException {
		reporter.setStatus(split.toString());
		//读取自定义的记录分隔符，未配置时为 null
		String delimiter = job.get("textinputformat.record.delimiter");
		byte[] recordDelimiterBytes = null;
		if (null != delimiter) {
			// The configured delimiter is passed as UTF-8 bytes, and null leaves the reader's
			// default.
			recordDelimiterBytes = delimiter.getBytes(Charsets.UTF_8);
		}
		// The cast relies on splits coming from getSplits below.
		return new MultiLineRecordReader(job, (MultiFileSplit)split, recordDelimiterBytes);
	}

	/**
	 * numSplits is ignored, and the split count always equals the number of prefixes left after
	 * listStatus.
	 */
	public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
		Path[] paths = FileUtil.stat2Paths(listStatus(job));
		if (paths.length == 0) {
			return new MultiFileSplit[0];
		}
		//按文件名前缀分组，每组生成一个split
		Map<String, List<Path>> pathMap = new HashMap<>();
		for (Path path : paths) {
			String did = path.getName().split("-")[0];
			List<Path> pathList = pathMap.getOrDefault(did, new ArrayList<>());
			pathList.add(path);
			pathMap.put(did, pathList);
		}

		MultiFileSplit[] splits = new MultiFileSplit[pathMap.size()];

		int j = 0;
		for (List<Path> value : pathMap.values()) {
			long[] lengths = new long[value.size()];
			for(int i=0; i<value.size(); i++) {
				Path path = value.get(i);
				// Each length comes from the path's content summary on its own file system.
				lengths[i] = path.getFileSystem(job).getContentSummary(path).getLength();
			}
			splits[j++] = new MultiFileSplit(job, value.toArray(new Path[0]), lengths);
		}
		pathMap.clear();

		return splits;
	}
}
