/*
 * Upserts statistics into a table named by the caller. When the mapper reports that the table
 * exists and the bean is non-null, it counts the rows for the bean's did. It updates if any row
 * exists and inserts otherwise.
 */
package com.zenvero.tech.service.bigdata.impl;

import cn.hutool.core.util.BooleanUtil;

import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.mapper.bigdata.BigDataMapper;
import com.zenvero.tech.service.bigdata.BigDataService;

public class BigDataServiceImpl implements BigDataService {
    final BigDataMapper bigDataMapper;

    public BigDataServiceImpl(BigDataMapper bigDataMapper) {this.bigDataMapper = bigDataMapper;}

    @Override
    public boolean updateBigDataStatistics(String tb_name, UpdateBean updateBean) {
        Boolean isExist = bigDataMapper.isTableExist(tb_name);
        // BooleanUtil.isTrue treats a null from isTableExist as false, so a missing table or a
        // null bean returns false and nothing is written.
        if (BooleanUtil.isTrue(isExist) && null != updateBean) {
            int count = bigDataMapper.selectReportCount(tb_name, updateBean.getDid());
            if (count > 0) {
                bigDataMapper.updateStatistics(tb_name, updateBean);
            } else {
                bigDataMapper.insertStatistics(tb_name, updateBean);
            }
            return true;
        }
        return false;
    }

    @Override
    public void updateStatistics(String tb_name,UpdateBean updateBean) {
        bigDataMapper.updateStatistics(tb_name,updateBean);
    }
}
