/*
 * Contract for the statistics counters: two insert-or-update writes for a device row, a read of
 * its stored totals, and creating and checking the dated tables.
 */
package com.zenvero.tech.service;

import com.zenvero.tech.bean.DayStatistics;

public interface NeService {
    void updateStatisticsSafe(String table_name, String did, int subDayNum, int subRegMsg);

    int[] updateDayStatisticsSafe(String dayTableName, String did, int dayDataLen, int dayNormalLen);

    DayStatistics getTotalData(String table_name, String did);

    void creatDayTable(String tableName);

    void creatOtherTable(String tableName);

    boolean checkTableExist(String tableName);
}
