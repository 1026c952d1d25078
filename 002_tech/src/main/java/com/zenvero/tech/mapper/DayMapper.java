/*
 * MyBatis mapper over Day rows in a table named per call. Every method binds that table as
 * tb_name, so the mapped statements decide how the name enters the SQL.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.Day;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DayMapper {

    int insertSelective(@Param("tb_name") String tbName, @Param("list") List<Day> list);

    List<Day> selectAll(@Param("tb_name") String tbName);

    String checkTnameExist(@Param("tb_name") String tbName);

    List<Day> selectRepeat(@Param("tb_name") String tbName);

    List<Day> selectTermIn(@Param("tb_name") String tbName);

    List<Day> selectTermOut(@Param("tb_name") String tbName);

}
