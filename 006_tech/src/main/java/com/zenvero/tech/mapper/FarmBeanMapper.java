/*
 * MyBatis mapper whose methods take the target table name at call time as tb_name, so one
 * interface serves many tables; it also looks up tables by a regex and checks whether a named
 * table exists.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.FarmBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FarmBeanMapper {
    List<FarmBean> selectAll(@Param("tb_name") String tb_name);

    int insertFarmBean(@Param("tb_name") String tb_name, @Param("list") List<FarmBean> list);

    int insertFarmDay(@Param("tb_name") String tb_name, @Param("list") List<FarmBean> list);

    String checkTableExist(@Param("tb_name") String tb_name);

    List<String> selectYearTable(@Param("regex") String regex);

    List<FarmBean> selectRepeat(@Param("tb_name") String tb_name);
}
