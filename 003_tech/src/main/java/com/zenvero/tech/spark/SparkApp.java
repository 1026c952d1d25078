/*
 * Spark driver that merges the files of a date directory per partition key, then checks each merge
 * by size. main reads the directory through MyMultiFileInputFormat and writes back into it with
 * MessageOutputFormat, passing a run timestamp under PREFIX. It then regroups the listing by the
 * same key, and deleteFile treats a name ending in that timestamp as the merged file. If its
 * length equals the sum of the older files, those are marked for deletion; otherwise the merged
 * file is.
 */
package com.zenvero.tech.spark;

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
import org.apache.spark.api.java.JavaSparkContext;

public class SparkApp {

    /**
     * On macOS a local base directory is used; elsewhere the base is /spark/can/.
     */
    public static final String CAN_DIR = System.getProperty("os.name").equals("Mac OS X") ?
            "/Users/devuser/MyDocuments/hdfs/spark/can/" : "/spark/can/";
    public static final String PREFIX = "prefix";

    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf();

        //-----start test
        if (args.length == 0) {
            sparkConf.setAppName("localSparkApp").setMaster("local[*]");
            args = testArgs();
        } else if (args.length != 1) {
            StaticLog.error("place input args：<processDate>");
            System.exit(1);
        }
        //-----end

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);
        // For example, 20200607 becomes CAN_DIR + "2020/06/07".
        String path = getCanDir(args[0]);
        String processTime = String.valueOf(new DateTime().getTime());
        JobConf jobConf = new JobConf();
        // This millisecond timestamp lets deleteFile pick out this run's output by its name
        // suffix.
        jobConf.set(PREFIX, processTime);
        // Input and output share one directory, so the merged files land beside their sources.
        jsc.hadoopFile(path, MyMultiFileInputFormat.class, Text.class, Text.class)
                .saveAsHadoopFile(path, Text.class, Text.class, MessageOutputFormat.class, jobConf);

        //处理文件数大于1个的分区，校验合并文件，成功则删除源文件，失败则删除合并文件
        try {
            FileSystem fs = FileSystem.get(jsc.hadoopConfiguration());
            //先获取所有的文件
            FileStatus[] fileStatuses = fs.listStatus(new Path(path), hiddenFileFilter);
            Map<String, List<FileStatus>> fileStatusMap = new HashMap<>();
            for (FileStatus fileStatus : fileStatuses) {
                // Same key rule as MyMultiFileInputFormat; a partition holding only one file has
                // nothing to merge and is skipped below.
                String partition = fileStatus.getPath().getName().split("-")[1].substring(0, 5);
                List<FileStatus> fileStatusList = fileStatusMap.getOrDefault(partition, new ArrayList<>());
                fileStatusList.add(fileStatus);
                fileStatusMap.put(partition, fileStatusList);
            }
            for (List<FileStatus> value : fileStatusMap.values()) {
                if (value.size() > 1) {
                    deleteFile(fs, value, processTime);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        jsc.stop();
    }

    private static void deleteFile(FileSystem fs, List<FileStatus> value, String processTime) throws IOException {
        // Sorting newest first puts this run's merged file ahead of the sources it was built from;
        // files newer than it are ignored.
        CollUtil.sort(value, (o1, o2) -> Long.compare(o2.getModificationTime(), o1.getModificationTime()));
        long all = 0L;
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
            return;
        }
        // Example: a 300-byte merged file followed by sources of 100 and 200 bytes passes the
        // check.
        while (iterator.hasNext()) {
            FileStatus next = iterator.next();
            all += next.getLen();
        }
        if (all == mergeFile.getLen()) {
            boolean flag = false;
            // flag turns on at the merged file, so only the entries after it are marked;
            // deleteOnExit removes them when the FileSystem is closed.
            for (FileStatus fileStatus : value) {
                if (flag) {
                    fs.deleteOnExit(fileStatus.getPath());
                }
                if (flag || fileStatus.getPath().getName().endsWith(processTime)) {
                    flag = true;
                }
            }
            StaticLog.info("file merge success, merge file name is:{}", mergeFile.getPath().getName());
        } else {
            // On a mismatch the sources stay and the merged file is dropped.
            fs.deleteOnExit(mergeFile.getPath());
            StaticLog.error("file merge fail, save merge file:{}", mergeFile.getPath().getName());
        }
    }

    private static String getCanDir(String processDate) {
        //路径样例 CAN_DIR/yyyy/MM/dd
        return CAN_DIR + processDate.substring(0, 4) + "/" + processDate.substring(4, 6) + "/" + processDate.substring(6);
    }

    private static final PathFilter hiddenFileFilter = new PathFilter() {
        @Override
        public boolean accept(Path p) {
            String name = p.getName();
            // Skips names starting with '_' or '.', such as job marker files.
            return !name.startsWith("_") && !name.startsWith(".");
        }
    };

    // process date used for local runs without arguments
    private static String[] testArgs() {
        String today = "20200607";
        return new String[]{today};
    }
}
