/*
 * MyBatis mapper for Year rows in a table bound as tb_name. selectYear2017 takes no argument, so
 * the table it reads is fixed in the mapped SQL.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.Year;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface YearMapper {

    int insertFromList(@Param("tb_name") String tbName, @Param("list") List<Year> list);

    List<Year> selectAll(@Param("tb_name") String tbName);

    List<Year> selectYear2017();

    List<String> selectTableName(@Param("regex") String regex);
}
