/*
 * MyBatis mapper for report tables named per call by tb_name, with each operation taking either a
 * did value or an UpdateBean.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.UpdateBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FarmWorkMapper {

    void insertReport(@Param("tb_name") String tb_name, @Param("updateBean") UpdateBean bean);

    int selectReportCount(@Param("tb_name") String tb_name, @Param("did") String did);

    void deleteReport(@Param("tb_name") String tb_name, @Param("did") String did);

    void updateStat(@Param("tb_name") String tb_name, @Param("updateBean") UpdateBean bean);

    /**
     * FarmWorkServiceImpl treats a blank or null result as the table being absent and skips its
     * write.
     */
    String isTableExist(@Param("tb_name") String tb_name);

    List<String> getVin(@Param("did") String did);
}
