/*
 * At application startup, empties four fixed tables in batches: for each table name it asks
 * BigDataMapper for a list of uuids, deletes exactly those rows, logs how many were removed, and
 * asks again.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.zenvero.tech.uml.azkaban.hunan.consumer.mapper.BigDataMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class DelHistory implements CommandLineRunner {

    final BigDataMapper bigDataMapper;

    Log log = LogFactory.get();

    public DelHistory(BigDataMapper bigDataMapper) {
        this.bigDataMapper = bigDataMapper;
    }

    @Override
    public void run(String... args) throws Exception {
        List<String> tableNameList = new ArrayList<>();
        tableNameList.add("t_vehicle_trace");
        tableNameList.add("t_vehicle_pos");
        tableNameList.add("t_job_img");
        tableNameList.add("t_job_plot");

        tableNameList.forEach(tname -> {
            List<String> uuidList = bigDataMapper.selectUuid(tname);
            // The loop ends only when selectUuid returns an empty list or null, since
            // CollUtil.isNotEmpty is false for both. Each table is drained this way before the
            // next name in the list is started.
            while (CollUtil.isNotEmpty(uuidList)) {
                bigDataMapper.delByUuids(tname, uuidList);
                log.info("删除{}条记录", uuidList.size());
                uuidList.clear();
                uuidList = bigDataMapper.selectUuid(tname);
            }
        });
    }
}
