/*
 * MyBatis mapper for Week rows: a batch insert into, and a full read from, the table bound as
 * tb_name.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.Week;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface WeekMapper {

    int insertFromList(@Param("tb_name") String tbName, @Param("list") List<Week> list);

    List<Week> selectAll(@Param("tb_name") String tbName);

}
