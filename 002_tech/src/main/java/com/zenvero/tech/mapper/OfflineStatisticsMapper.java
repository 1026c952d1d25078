/*
 * MyBatis mapper for OfflineStatistics. selectAll takes no table name, so the table it reads is
 * fixed in its mapped statement, while inserts go to the table bound as tb_name.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.OfflineStatistics;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OfflineStatisticsMapper {

    List<OfflineStatistics> selectAll();

    int insertFromList(@Param("tb_name") String TB_NAME, @Param("list") List<OfflineStatistics> list);

}
