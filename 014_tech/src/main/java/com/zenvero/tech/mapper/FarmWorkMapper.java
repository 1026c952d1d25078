/*
 * MyBatis mapper for report and statistics rows, where every method takes the target table name as
 * tb_name (the Java parameter is called year). The mapping statements must use the tb_name, did
 * and updateBean names bound by @Param.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.UpdateBean;

import org.apache.ibatis.annotations.Param;

public interface FarmWorkMapper {

    /**
     * 插入报警数据
     */
    void insertReport(@Param("tb_name") String year, @Param("updateBean") UpdateBean updateBean);

    /**
     * 查询超时报警数据
     */
    int selectReportCount(@Param("tb_name") String year, @Param("did") String did);

    /**
     * 删除超时报警数据
     */
    void deleteReport(@Param("tb_name") String year, @Param("did") String did);

    /**
     * Same table and bean parameters as insertReport, but an update statement instead of an
     * insert.
     */
    void updateStat(@Param("tb_name") String year, @Param("updateBean") UpdateBean updateBean);

    /**
     * 查询表名是否存在
     */
    String isTableExist(@Param("tb_name") String year);
}
