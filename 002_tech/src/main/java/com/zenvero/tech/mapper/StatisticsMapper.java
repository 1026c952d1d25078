/*
 * MyBatis mapper that inserts a list of Statistics rows into the table bound as tb_name.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.Statistics;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface StatisticsMapper {

    int insertFromList(@Param("tb_name") String tb_name, @Param("list") List<Statistics> list);

}
