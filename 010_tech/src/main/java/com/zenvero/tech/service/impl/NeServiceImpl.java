/*
 * Passes each call to the NeMapper given at construction, adding two insert-or-update paths that
 * branch on whether the device already has a row. updateStatisticsSafe writes the given amounts
 * unchanged; updateDayStatisticsSafe first reduces absolute day counts to the part not yet stored
 * and returns it.
 */
package com.zenvero.tech.service.impl;

import com.zenvero.tech.bean.DayStatistics;
import com.zenvero.tech.mapper.NeMapper;
import com.zenvero.tech.service.NeService;

public class NeServiceImpl implements NeService {

    final NeMapper neMapper;

    public NeServiceImpl(NeMapper neMapper) {
        this.neMapper = neMapper;
    }

    /**
     * synchronized on this instance makes the existence check and the write one step for threads
     * in this JVM sharing the service, so two of them can't both find no row and both insert.
     */
    @Override
    public synchronized void updateStatisticsSafe(String table_name, String did, int subDayNum, int subRegMsg) {
        if (neMapper.selectExistDid(table_name, did)) {
            neMapper.updateTotalData(table_name, did, subDayNum, subRegMsg);
        } else {
            neMapper.insertTotalData(table_name, did, subDayNum, subRegMsg);
        }
    }

    @Override
    public int[] updateDayStatisticsSafe(String dayTableName, String did, int dayDataLen, int dayNormalLen) {
        if(neMapper.selectExistDid(dayTableName, did)) {
            DayStatistics dayStatistics = neMapper.getTotalData(dayTableName, did);
            // Example: stored 120 total and 30 normal, new counts 150 and 25, gives 30 and max(-5,
            // 0) = 0, so a lower recount never yields a negative amount.
            dayDataLen = Math.max(dayDataLen - dayStatistics.getTotalData(), 0);
            dayNormalLen = Math.max(dayNormalLen - dayStatistics.getTotalNormal(), 0);
            neMapper.updateTotalData(dayTableName, did, dayDataLen, dayNormalLen);
        } else {
            // A new row gets the full counts, and those full counts are what is returned.
            neMapper.insertTotalData(dayTableName, did, dayDataLen, dayNormalLen);
        }
        return new int[]{dayDataLen, dayNormalLen};
    }

    @Override
    public DayStatistics getTotalData(String table_name, String did){
        return neMapper.getTotalData(table_name, did);
    }

    @Override
    public void creatDayTable(String tableName) {
        neMapper.creatDayTable(tableName);
    }

    @Override
    public void creatOtherTable(String tableName) {
        neMapper.creatOtherTable(tableName);
    }

    @Override
    public boolean checkTableExist(String tableName) {
        return neMapper.checkTableExist(tableName);
    }
}
