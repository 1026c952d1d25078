/*
 * MyBatis mapper that batch-inserts farm-work records into a table whose name the caller passes.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.ZCBYFarmWorkInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ZCBYWorkMapper {
    int insertFromList(@Param("tb_name") String tableName, @Param("list") List<ZCBYFarmWorkInfo> farWorkFilterList);
}
