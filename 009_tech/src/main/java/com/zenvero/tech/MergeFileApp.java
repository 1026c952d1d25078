/*
 * Merges one day's files in a date directory into a single file with Spark, then keeps either the
 * originals or the merged result depending on whether their sizes match. main builds the directory
 * path, checkFile lists the non-hidden files and captures their total length, newest modification
 * time and a comma-joined path list, and the job reads that list and writes one partition back
 * into the same directory. deleteFile then relies on the captured length and time, so checkFile
 * must run before the write.
 */
package com.zenvero.tech;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.outputformat.MergeMultiFileOutPutFormt;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.lib.CombineTextInputFormat;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.joda.time.DateTime;

import scala.Tuple3;

/**
 * 每天合并生成文件
 */
public class MergeFileApp {

    public static final String FILEPATH = "/spark/nrmv_can/";
    public static final String MERGE = "merge";

    public static void main(String[] args) {
        SparkConf conf = new SparkConf();
        // repartition ships the Hadoop Writables, which Java serialization cannot write
        conf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer");
        // With no arguments the job runs locally on all cores against FILEPATH for the previous
        // day's yyyyMMdd string.
        if (args.length == 0) {
            conf.setAppName("local").setMaster("local[*]");
            args = new String[]{FILEPATH, new DateTime().minusDays(1).toString("yyyyMMdd")};
        } else if (args.length != 2) {
            // Any argument count other than 0 or 2 exits with status 1 before a Spark context is
            // created.
            System.exit(1);
        }
        JavaSparkContext sc = new JavaSparkContext(conf);
        // For a path "/x" and a date string "abcdefgh", getPathByDate gives "/x/abcd/ef/gh".
        String filePath = getPathByDate(args[0], args[1]);
        // checkFile ends the process when there is nothing to merge, so the code below runs only
        // with a non-empty file list.
        Tuple3<Long,Long,String> lengthAndModifiedTime = checkFile(sc,filePath);

        JavaPairRDD<LongWritable, Text> wholeTextFiles = sc.hadoopFile(
                lengthAndModifiedTime._3(), CombineTextInputFormat.class,
                LongWritable.class, Text.class);
        // A single partition yields a single output file, written into the same directory as the
        // originals it was read from.
        wholeTextFiles.repartition(1).saveAsHadoopFile(filePath, Text.class, Text.class,MergeMultiFileOutPutFormt.class);
        deleteFile(sc,filePath,lengthAndModifiedTime._1(),lengthAndModifiedTime._2());
        sc.stop();
    }

    public static String getPathByDate(String path,String date) {
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path +
                date.substring(0, 4) +
                "/" +
                date.substring(4, 6) +
                "/" +
                date.substring(6);
    }

    public static Tuple3<Long,Long,String> checkFile(JavaSparkContext sc,String path){
        try {
            StaticLog.error("path:{}",path);
            StaticLog.info("path:{}",path);
            FileSystem fileSystem = FileSystem.get(sc.hadoopConfiguration());
            FileStatus[] fileStatuses = fileSystem.listStatus(new Path(path),hiddenFileFilter);
            // An empty directory ends the process with status 1.
            if (fileStatuses.length <= 0) {
                StaticLog.error("{}此目录下没有需要合并的文件...", path);
                System.exit(1);
            }
            // A lone file whose name contains MERGE means the day was already merged, so the run
            // stops.
            if (fileStatuses.length == 1 && fileStatuses[0].getPath().getName().contains(MERGE)) {
                StaticLog.error("{}此目录下的文件已合并...", path);
                System.exit(1);
            }
            // Sorting newest first puts the latest modification time at index 0, which is read
            // below.
            List<FileStatus> sorted = CollUtil.sort(Arrays.asList(fileStatuses),(o1, o2) -> Long.compare(o2.getModificationTime(), o1.getModificationTime()));
            List<Path> pathList = sorted.stream().map(FileStatus::getPath).collect(Collectors.toList());
            // hadoopFile accepts this comma-separated list as several input paths.
            String readFilePath = CollUtil.join(pathList,",");
            // Files of 100 and 250 bytes give 350, which deleteFile compares with the merged
            // file's length.
            long fileTotalLength = sorted.stream().mapToLong(FileStatus::getLen).sum();
            long modificationTime = sorted.get(0).getModificationTime();
            StaticLog.error("文件总大小为：{}, 最后修改时间为：{}", fileTotalLength, modificationTime);
            return new Tuple3<Long, Long, String>(fileTotalLength,modificationTime,readFilePath);
        } catch (IOException e) {
            StaticLog.error(e);
            System.exit(1);
        }
        return null;
    }

    public static void deleteFile(JavaSparkContext sc,String path,Long fileTotalLength,Long lastModifiedTime){
        FileSystem fs;
        try {
            fs = FileSystem.get(sc.hadoopConfiguration());
            FileStatus[] files = fs.listStatus(new Path(path),hiddenFileFilter);
            List<FileStatus> fileStatusList = Arrays.asList(files);
            CollUtil.sort(fileStatusList,(o1, o2) -> Long.compare(o2.getModificationTime(), o1.getModificationTime()));
            // The merged file is the newest entry whose name contains "merge" and whose time is
            // later than every original's, since the list is sorted newest first.
            long mergedFileLen = fileStatusList.stream().
                    filter(x -> x.getPath().getName().contains("merge") && x.getModificationTime() > lastModifiedTime).
                    collect(Collectors.toList()).get(0).getLen();
            // 大小不一致时删除合并后的文件，否则删除原文件
            fileStatusList.forEach(fileStatus -> {
                Path filePath = fileStatus.getPath();
                // On a size mismatch only the newly merged file is deleted and the process exits
                // with status 1, leaving the originals in place.
                if (mergedFileLen != fileTotalLength) {
                    if (filePath.getName().contains(MERGE) && fileStatus.getModificationTime() > lastModifiedTime ) {
                        StaticLog.error("合并后文件大小不一致..., 合并后文件大小:{}", mergedFileLen);
                        StaticLog.info("将删除合并后的文件...");
                        try {
                            fs.delete(filePath, true);
                        } catch (IOException e1) {
                            StaticLog.error("删除合并文件出错..., path={}, {}", filePath, e1);
                        }
                        System.exit(1);
                    } ;
                } else if (fileStatus.getModificationTime() <= lastModifiedTime) {
                    try {
                        fs.delete(filePath, true);
                        StaticLog.info("旧文件已删除...{}", filePath.getName());
                    } catch (IOException e) {
                        StaticLog.error("删除原文件出错, path={},{}", filePath, e);
                    }
                }
            });
        } catch (IOException e) {
            StaticLog.error(e);
        }
    }

    /**
     * Both listings use this filter, so the files it rejects are neither counted in the total
     * length nor deleted.
     */
    private static final PathFilter hiddenFileFilter = new PathFilter()
    {
        public boolean accept( Path p )
        {
            String name = p.getName();
            // 过滤掉 `_`, `.` 开头的文件，以及以 `_`,`.tmp` 结束的文件
            return !StringUtils.startsWith( name, "_" ) && !StringUtils.startsWith( name, "." ) && !StringUtils.endsWith(name,"_") && !StringUtils.endsWith(name,".tmp");
        }
    };
}
