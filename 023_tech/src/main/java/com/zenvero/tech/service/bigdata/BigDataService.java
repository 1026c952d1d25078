/*
 * Declares the table-management, batch-insert and paged-read operations on the big-data database
 * that the Spark jobs call. Callers supply the table names, and the implementation wraps the
 * mapper with existence checks.
 */
package com.zenvero.tech.service.bigdata;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenvero.tech.bean.FarmBean;

import java.util.List;

public interface BigDataService {
    void createErrorFarmTable(String tableName);

    void createDayFarmTable(String tableName);

    void createFarmTable(String tableName);

    int insertErrorFarmBean(String tableName, List<FarmBean> list);

    int insertDayFarmBean(String tableName, List<FarmBean> list);

    void insertFarmBean(String tableName, List<FarmBean> list);

    Page<FarmBean> selectAllFarmBean(String tableName, Page<FarmBean> page);

    List<String> selectAllYearTable();
}
