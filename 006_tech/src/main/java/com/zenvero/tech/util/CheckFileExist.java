/*
 * Restores a table from a backup file on HDFS: when the file exists, every line is parsed as one
 * JSON FarmBean, the table is set up through MysqlUtil and all rows are inserted with the
 * farmBeanMapper inherited from SparkApp. When the file is absent it logs the path and throws, so
 * callers cannot carry on as if the table were present.
 */
package com.zenvero.tech.util;

import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.FarmBean;
import com.zenvero.tech.spark.SparkApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.api.java.JavaSparkContext;

public class CheckFileExist extends SparkApp {
    public static void checkTableFileExist(JavaSparkContext jsc, String tableName, String filePath) throws IOException, SQLException {
        // The file system comes from Spark's Hadoop configuration, so a path without a scheme
        // resolves against its default file system.
        FileSystem fs = FileSystem.get(jsc.hadoopConfiguration());
        if (fs.exists(new Path(filePath))) {
            //从HDFS备份文件读取数据并写入表
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(new Path(filePath))))) {
                // The whole file is held in memory and inserted in one call; an empty file yields
                // an empty list passed to insertFarmBean.
                ArrayList<FarmBean> list = new ArrayList<>();
                String line;
                while ((line = br.readLine()) != null) {
                    FarmBean farmBean = JSONObject.parseObject(line, FarmBean.class);
                    list.add(farmBean);
                }

                // The table is set up before the insert so the rows have a target even when it did
                // not exist yet.
                MysqlUtil.createFarmTables(tableName);
                farmBeanMapper.insertFarmBean(tableName, list);

            }
        } else {
            StaticLog.error("输入文件目录不存在,HDFS目录无备份:" + filePath);
            throw new RuntimeException("查询表不存在，并且无备份文件：" + tableName);
        }
    }
}
