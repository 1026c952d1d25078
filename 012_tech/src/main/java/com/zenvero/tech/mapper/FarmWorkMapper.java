/*
 * Declares the MyBatis mapper that bulk-inserts a list of FarmWork rows into a table named at call
 * time.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.FarmWork;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FarmWorkMapper {

    /**
     * 批量插入数据到指定表
     */
    int insertFromList(@Param("tb_name") String tb_name, @Param("list") List<FarmWork> list);
}
