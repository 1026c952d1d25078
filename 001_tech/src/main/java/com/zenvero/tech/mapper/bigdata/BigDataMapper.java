/*
 * Declares queries against a statistics table whose name is passed in as tb_name: an existence
 * check, a row count for one did, and insert and update from an UpdateBean.
 */
package com.zenvero.tech.mapper.bigdata;

import com.zenvero.tech.bean.UpdateBean;

import org.apache.ibatis.annotations.Param;

public interface BigDataMapper {
    Boolean isTableExist(@Param("tb_name") String tb_name);

    int selectReportCount(@Param("tb_name") String tb_name, @Param("did") String did);

    void insertStatistics(@Param("tb_name") String tb_name, @Param("updateBean") UpdateBean updateBean);

    void updateStatistics(@Param("tb_name") String tb_name, @Param("updateBean") UpdateBean updateBean);
}
