/*
 * Buffers tables and hands them to TaosRsUtil.insert in batches measured by total row count.
 * addTable flushes once the count reaches batch, and execute flushes the remainder, so execute
 * must be called last to send a partial batch.
 */
package com.zenvero.tech.domain;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.zenvero.tech.util.TaosRsUtil;

import java.util.ArrayList;
import java.util.List;

public class Tables {
    int batch = 50_000;
    Log log = LogFactory.get();

    private TaosRsUtil taosRsUtil;

    public Tables(TaosRsUtil taosRsUtil) {
        this.taosRsUtil = taosRsUtil;
    }

    public Tables(TaosRsUtil taosRsUtil, int batch) {
        this.taosRsUtil = taosRsUtil;
        this.batch = batch;
    }

    private List<Table> tableList = new ArrayList<>();
    private int count = 0;

    public void addTable(Table table) {
        tableList.add(table);
        // A batch can pass the limit by one table: with batch 50,000 and two tables of 30,000
        // rows, the second makes 60,000 and both go together.
        count += table.getRows().size();
        if (count >= batch) {
            // 已达最大数量 执行数据插入
            taosRsUtil.insert(tableList);
            tableList.clear();
            count = 0;
        }
    }

    public void execute() {
        if (tableList.size() > 0) {
            taosRsUtil.insert(tableList);
            tableList.clear();
            count = 0;
        }
    }

    public List<Table> getTableList() {
        return tableList;
    }
}
