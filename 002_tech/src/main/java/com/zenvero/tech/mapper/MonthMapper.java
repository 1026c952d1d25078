/*
 * MyBatis mapper for Month rows: a batch insert, a full read and a table-name check, each against
 * the table bound as tb_name.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.Month;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MonthMapper {
    int insertFromList(@Param("tb_name") String tb_name, @Param("list") List<Month> list);

    List<Month> selectAll(@Param("tb_name") String tbName);

    String checkTnameExist(@Param("tb_name") String tb_name);
}
