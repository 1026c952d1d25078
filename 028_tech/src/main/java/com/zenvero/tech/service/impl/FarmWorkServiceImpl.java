/*
 * Spring service over FarmWorkMapper whose main logic is an upsert of a device's report row into a
 * table the caller names.
 */
package com.zenvero.tech.service.impl;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.mapper.FarmWorkMapper;
import com.zenvero.tech.service.FarmWorkService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FarmWorkServiceImpl implements FarmWorkService {

    @Autowired
    private FarmWorkMapper farmWorkMapper;

    @Override
    public void updateReport(String tableName, String did, UpdateBean resultBean) {
        // A blank or null result from isTableExist, or a null bean, means nothing is written at
        // all.
        String tableExist = farmWorkMapper.isTableExist(tableName);
        if (StrUtil.isNotBlank(tableExist) && null != resultBean) {
            int count = farmWorkMapper.selectReportCount(tableName, did);
            // If one or more rows exist for did, the bean updates the table; otherwise a new row
            // is inserted, so a count of 0 leads to insertReport. The update receives only the
            // table name and the bean, not did.
            if (count > 0) {
                //更新
                farmWorkMapper.updateStat(tableName, resultBean);
            } else {
                //插入
                farmWorkMapper.insertReport(tableName, resultBean);
            }
        }
    }

    @Override
    public void updateStat(String tableName, UpdateBean updateBean) {
        farmWorkMapper.updateStat(tableName, updateBean);
    }

    @Override
    public void saveCalcAreaLog(String did, String jobStartTime, String jobEndTime, int step, String param, String result) {
        farmWorkMapper.saveCalcAreaLog(did, jobStartTime, jobEndTime, step, param, result);
    }
}
