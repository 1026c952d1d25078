/*
 * MyBatis mapper for per-table work reports and area-calculation logs. Each @Param name is the
 * name the mapped SQL uses for that argument, and tb_name chooses the target table at call time.
 * FarmWorkServiceImpl calls isTableExist first, then selectReportCount, and then either updateStat
 * or insertReport.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.UpdateBean;

import org.apache.ibatis.annotations.Param;

public interface FarmWorkMapper {

    void saveCalcAreaLog(@Param("did") String did, @Param("jobStartTime") String jobStartTime,
                         @Param("jobEndTime") String jobEndTime, @Param("step") int step,
                         @Param("param") String param, @Param("result") String result);

    void insertReport(@Param("tb_name") String tb_name, @Param("updateBean") UpdateBean updateBean);

    int selectReportCount(@Param("tb_name") String tb_name, @Param("did") String did);

    void deleteReport(@Param("tb_name") String tb_name, @Param("did") String did);

    void updateStat(@Param("tb_name") String tb_name, @Param("updateBean") UpdateBean updateBean);

    String isTableExist(@Param("tb_name") String tb_name);
}
