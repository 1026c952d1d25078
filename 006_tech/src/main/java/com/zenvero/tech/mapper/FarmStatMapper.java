/*
 * MyBatis mapper that takes FarmStat rows, bound as "list", plus a caller-chosen table name.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.FarmStat;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FarmStatMapper {
    int insertFromList(@Param("tb_name") String tbName, @Param("list") List<FarmStat> list);
}
