/*
 * Merges rolled files in one date directory that share a name prefix (the text before the first
 * "-"), then cleans up. main reads the directory through MyMultiFileInputFormat, writes the result
 * back into the same directory with MessageOutputFormat, and passes a per-run timestamp under the
 * "prefix" JobConf key. It then lists the directory, groups files by prefix again, and lets
 * deleteFile compare the merged file with its inputs. The timestamp links both steps, because
 * deleteFile finds the merged file by that suffix, so the listing must follow the save.
 */
package com.zenvero.tech;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.inputformat.MyMultiFileInputFormat;
import com.zenvero.tech.outputformat.MessageOutputFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;

public class SparkApp {

    /**
     * True only when os.name is exactly "Mac OS X", which selects the local directory root instead
     * of the cluster one.
     */
    private static final boolean os = System.getProperty("os.name").equals("Mac OS X");

    /**
     * JobConf key that carries the run timestamp to the output format.
     */
    public static final String PREFIX = "prefix";


    public static final String NRMV_CAN_DIR = os?"/Users/devuser/Documents/hdfs/spark/nrmv_can/":"/spark/nrmv_can/";

    /**
     * With no arguments the job runs locally with a fixed test date, with exactly one argument
     * that date is used, and with two or more it exits with status 1.
     */
    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf();
        if (args.length == 0) {
            //没有参数时在本地运行，并使用测试参数
            sparkConf.setAppName("localSparkApp").setMaster("local[*]");
            args = testArgs();
        } else if (args.length != 1) {
            StaticLog.error("place input args：<processDate>");
            System.exit(1);
        }
        JavaSparkContext sc = new JavaSparkContext(sparkConf);

        // For example "20000102" becomes NRMV_CAN_DIR + "2000/01/02".
        String path = getCanDir(args[0]);

        // Millisecond timestamp of this run, which deleteFile later matches as a file-name suffix.
        String processTime = String.valueOf(new DateTime().getTime());
        JobConf jobConf = new JobConf();
        jobConf.set(PREFIX, processTime);

        //基于MultiFileInputFormat 来自定义InputFormat 将滚动的文件合并到一个writtenDataRDD中，最后保存到原目录前缀加上processTime后缀
        JavaPairRDD<Text, Text> writtenDataRDD = sc.hadoopFile(path, MyMultiFileInputFormat.class, Text.class, Text.class);
        // Output goes into the input directory itself, so the listing below sees the merged files
        // next to the originals.
        writtenDataRDD.saveAsHadoopFile(path, Text.class, Text.class, MessageOutputFormat.class, jobConf);

        try {
            FileSystem fs = FileSystem.get(sc.hadoopConfiguration());
            // The hidden-file filter keeps names such as "_SUCCESS" or ".crc" files out of the
            // grouping.
            FileStatus[] fileStatuses = fs.listStatus(new Path(path), hiddenFileFilter);
            Map<String, List<FileStatus>> fileStatusMap = new HashMap<>();
            for (FileStatus fileStatus : fileStatuses) {
                // "abc-001" and "abc-002" both group under "abc", and a name without "-" groups
                // under its whole name.
                String did = fileStatus.getPath().getName().split("-")[0];
                List<FileStatus> fileStatusList = fileStatusMap.getOrDefault(did, new ArrayList<>());
                fileStatusList.add(fileStatus);
                fileStatusMap.put(did, fileStatusList);
            }

            for (List<FileStatus> value : fileStatusMap.values()) {
                // Single-file groups are skipped, matching the input format, which never read
                // them.
                if (value.size() > 1) {
                    deleteFile(fs, value, processTime);
                }
            }
        } catch (IOException e) {
            // On a listing or deletion failure the context is stopped and the process exits with
            // status 1.
            e.printStackTrace();
            sc.stop();
            System.exit(1);
        }

        sc.stop();
    }

    /**
     * Sorts a prefix group newest first and takes the first file ending in processTime as the
     * merged file. It sums the lengths of all files after it, which are the older inputs, and only
     * on an exact match schedules those inputs for deletion. Otherwise it schedules the merged
     * file instead. Files newer than the merged file are neither summed nor deleted.
     */
    private static void deleteFile(FileSystem fs, List<FileStatus> value, String processTime) throws IOException {
        //按照修改时间倒序排列
        CollUtil.sort(value, (o1,o2)-> Long.compare(o2.getModificationTime(), o1.getModificationTime()));
        long all = 0;
        FileStatus mergeFile = null;
        Iterator<FileStatus> iterator = value.iterator();
        while (iterator.hasNext()) {
            FileStatus next = iterator.next();
            if (next.getPath().getName().endsWith(processTime)) {
                mergeFile = next;
                break;
            }
        }

        if (null == mergeFile) {
            //当前批次没有可用的作为合并文件的文件
            return;
        }

        // The iterator resumes just after the merged file. If it is 300 bytes and the older files
        // are 100 and 200 bytes, the sum is 300 and the inputs are removed.
        while (iterator.hasNext()) {
            FileStatus next = iterator.next();
            all += next.getLen();
        }

        if (all == mergeFile.getLen()) {
            //合并没有缺失，可以删除合并前的文件
            boolean flag = false;
            // The flag turns on only after the merged file has been passed, so the merged file and
            // anything newer are kept.
            for (FileStatus fileStatus : value) {
                if (flag) {
                    // deleteOnExit removes the path when this FileSystem is closed, not at once.
                    fs.deleteOnExit(fileStatus.getPath());
                }
                if (flag || fileStatus.getPath().getName().endsWith(processTime)) {
                    flag = true;
                }
            }
            StaticLog.info("file merge success, merge file name is:{}", mergeFile.getPath().getName());
        } else {
            //合并有缺失，则删除合并文件
            fs.deleteOnExit(mergeFile.getPath());
            StaticLog.warn("file merge fail, delete merge file:{}", mergeFile.getPath().getName());
        }


    }


    /**
     * Rejects names starting with "_" or ".".
     */
    private static final PathFilter hiddenFileFilter = new PathFilter() {
        public boolean accept(Path p) {
            String name = p.getName();
            return !name.startsWith("_") && !name.startsWith(".");
        }
    };



    /**
     * processDate needs at least six characters, and everything from the seventh character on is
     * used as the day.
     */
    private static String getCanDir(String processDate) {
        return NRMV_CAN_DIR + processDate.substring(0, 4) + "/" + processDate.substring(4, 6) + "/" + processDate.substring(6);
    }

    private static String[] testArgs() {
        String today = "20000102";
        return new String[]{today};
    }

}
