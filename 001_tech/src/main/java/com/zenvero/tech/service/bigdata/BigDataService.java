/*
 * Contract for writing an UpdateBean's statistics into a table named at call time, either as an
 * upsert or as a plain update.
 */
package com.zenvero.tech.service.bigdata;

import com.zenvero.tech.bean.UpdateBean;

import org.apache.ibatis.annotations.Param;

public interface BigDataService {
    boolean updateBigDataStatistics(String tb_name, UpdateBean updateBean);

    void updateStatistics(@Param("tb_name") String tb_name, @Param("updateBean") UpdateBean updateBean);
}
