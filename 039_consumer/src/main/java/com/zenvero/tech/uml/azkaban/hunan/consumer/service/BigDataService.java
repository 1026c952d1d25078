package com.zenvero.tech.uml.azkaban.hunan.consumer.service;

import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.UpdateBean;

/**
 * @Description bigData平台接口
 */
public interface BigDataService {
    /**
     * @Description 表存在时更新报表数据，已有记录则更新，否则插入
     */
    void updateReport(String tableName,
                      String did,
                      UpdateBean resultBean);

    /**
     * @Description 更新统计数据
     */
    void updateStat(String tableName,
                    UpdateBean updateBean);
}
