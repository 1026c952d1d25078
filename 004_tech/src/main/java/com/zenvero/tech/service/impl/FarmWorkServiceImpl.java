/*
 * Upserts report data into a caller-named table through FarmWorkMapper, and passes stat updates
 * and getVin lookups straight through. The class-level @Transactional puts the mapper calls of
 * each public method in one transaction.
 */
package com.zenvero.tech.service.impl;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.mapper.FarmWorkMapper;
import com.zenvero.tech.service.FarmWorkService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FarmWorkServiceImpl implements FarmWorkService {

    @Autowired
    private FarmWorkMapper farmWorkMapper;

    @Override
    public void updateReport(String tb_name, String did, UpdateBean bean) {
        String tableExist = farmWorkMapper.isTableExist(tb_name);
        // If the table check returns a blank or null result, or if the bean is null, the call
        // returns silently without writing.
        if (StrUtil.isNotBlank(tableExist) && null != bean) {
            int count = farmWorkMapper.selectReportCount(tb_name, did);
            // did is used only for this count. For example, a count of 2 updates through
            // updateStat with the bean, and a count of 0 inserts.
            if (count > 0) {
                farmWorkMapper.updateStat(tb_name, bean);
            } else {
                farmWorkMapper.insertReport(tb_name, bean);
            }
        }
    }

    @Override
    public void updateStat(String tb_name, UpdateBean bean) {
        farmWorkMapper.updateStat(tb_name, bean);
    }

    @Override
    public List<String> getVin(String did) {
        return farmWorkMapper.getVin(did);
    }
}
