/*
 * Implements BigDataService as thin logic over BigDataMapper. updateReport chooses update or
 * insert by counting existing rows for a device, while updateStat forwards straight to the mapper.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.service.impl;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.uml.azkaban.hunan.consumer.mapper.BigDataMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.UpdateBean;
import com.zenvero.tech.uml.azkaban.hunan.consumer.service.BigDataService;

import org.springframework.stereotype.Service;

@Service
public class BigDataServiceImpl implements BigDataService {
    final BigDataMapper bigDataMapper;

    public BigDataServiceImpl(final BigDataMapper bigDataMapper) {
        this.bigDataMapper = bigDataMapper;
    }

    /**
     * @Description 表存在时更新报表数据，已有记录则更新，否则插入
     */
    @Override
    public void updateReport(String tableName, String did, UpdateBean resultBean) {
        // isTableExist returns a table name. A blank or null result is read as a missing table,
        // and then, as with a null resultBean, nothing is written.
        String tname = bigDataMapper.isTableExist(tableName);

        if (StrUtil.isNotBlank(tname) && null != resultBean) {
            int count = bigDataMapper.selectReportCount(tableName, did);

            // A count of 1 or more updates through updateStat with the bean, and a count of 0
            // inserts a new report row. The did is used only for this count.
            if (count > 0) {
                bigDataMapper.updateStat(tableName, resultBean);
            } else {
                bigDataMapper.insertReport(tableName, resultBean);
            }
        }
    }

    @Override
    public void updateStat(String tableName, UpdateBean updateBean) {
        // No table-existence check is made here, unlike updateReport.
        bigDataMapper.updateStat(tableName, updateBean);
    }
}
