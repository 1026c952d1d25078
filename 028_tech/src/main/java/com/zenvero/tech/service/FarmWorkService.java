/*
 * Service contract for report upserts into a named table, plain report updates and
 * area-calculation log entries, implemented by FarmWorkServiceImpl on top of FarmWorkMapper.
 */
package com.zenvero.tech.service;

import com.zenvero.tech.bean.UpdateBean;

import org.apache.ibatis.annotations.Param;

public interface FarmWorkService {
    void updateReport(String tb_name, String uid, UpdateBean resultBean);

    void updateStat(String tb_name, UpdateBean updateBean);

    void saveCalcAreaLog(@Param("did") String did, @Param("jobStartTime") String jobStartTime,
                         @Param("jobEndTime") String jobEndTime, @Param("step") int step,
                         @Param("param") String param, @Param("result") String result);
}
