/*
 * Implements the service by delegating to BigDataMapper, adding existence checks so callers can
 * run create and insert steps repeatedly. Insert methods do nothing for null or empty lists, and
 * the error and day inserts also clear the list they were given. Error and farm tables are created
 * only when missing, while day tables are dropped and rebuilt each time.
 */
package com.zenvero.tech.service.bigdata.impl;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenvero.tech.bean.FarmBean;
import com.zenvero.tech.mapper.bigdata.BigDataMapper;
import com.zenvero.tech.service.bigdata.BigDataService;
import com.zenvero.tech.util.Constants;

import java.util.List;

public class BigDataServiceImpl implements BigDataService {
    final BigDataMapper bigDataMapper;


    public BigDataServiceImpl(BigDataMapper bigDataMapper) {
        this.bigDataMapper = bigDataMapper;
    }

    /**
     * 批量插入 e表
     */
    @Override
    public int insertErrorFarmBean(String tableName, List<FarmBean> list) {
        if (CollUtil.isNotEmpty(list)) {
            // 创建E表
            createErrorFarmTable(tableName);
            int i = bigDataMapper.insertErrorFarmBean(tableName, list);
            // Clearing empties the caller's list after the insert, so the caller must not rely on
            // its contents afterwards.
            list.clear();
            return i;
        }
        return 0;
    }

    /**
     * 批量插入 q表
     */
    @Override
    public int insertDayFarmBean(String tableName, List<FarmBean> list) {
        if (CollUtil.isNotEmpty(list)) {
            int i = bigDataMapper.insertDayFarmBean(tableName, list);
            list.clear();
            return i;
        }
        return 0;
    }

    /**
     * 批量插入 k表
     */
    @Override
    public void insertFarmBean(String tableName, List<FarmBean> list) {
        if (CollUtil.isNotEmpty(list)) {
            // The statistics table has its own insert and create statements; every other name goes
            // to the plain farm-table statement.
            if (tableName.equals(Constants.MYSQL_STATISTICS)) {
                // 总统计
                bigDataMapper.insertStatFarmBean(tableName, list);
            } else {
                bigDataMapper.insertFarmBean(tableName, list);
            }
        }
    }

    /**
     * 分页查询, 表不存在时原样返回分页参数
     */
    @Override
    public Page<FarmBean> selectAllFarmBean(String tableName, Page<FarmBean> page) {
        if (bigDataMapper.existTable(tableName)) {
            return bigDataMapper.selectAllFarmBean(tableName, page);
        }
        // For a missing table the request page comes back unchanged, with no records added, so
        // readers see an empty result.
        return page;
    }

    /**
     * 查询表
     *
     * @return list
     */
    @Override
    public List<String> selectAllYearTable() {
        return bigDataMapper.selectAllYearTable(Constants.MYSQL_YEAR_TABLE_REGEX);
    }

    @Override
    public void createErrorFarmTable(String tableName) {
        if (!bigDataMapper.existTable(tableName)) {
            bigDataMapper.createErrorFarmTable(tableName);
        }
    }

    @Override
    public void createDayFarmTable(String tableName) {
        // Dropping first means that re-running a day replaces that day's previous rows instead of
        // appending to them.
        if (bigDataMapper.existTable(tableName)) {
            // 表已存在, 删除表
            bigDataMapper.dropTable(tableName);
        }
        bigDataMapper.createDayFarmTable(tableName);
    }

    @Override
    public void createFarmTable(String tableName) {
        if (!bigDataMapper.existTable(tableName)) {
            if (tableName.equals(Constants.MYSQL_STATISTICS)) {
                // 重点! 总统计
                bigDataMapper.createStatFarmTable(Constants.MYSQL_STATISTICS);
            } else {
                bigDataMapper.createFarmTable(tableName);
            }
        }
    }


}
