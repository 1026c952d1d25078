package com.zenvero.tech.njhyMapper;

import com.zenvero.tech.bean.FarmWorkTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 获取作业数据mapper
 */
public interface FarmWorkNjhyMapper {

	/**
	 * 根据经纬度范围查询作业数据
	 */
	List<FarmWorkTask> selectWorkTask(@Param("jobStartTime") String jobStartTime, @Param("rightLon")Double rightLon, @Param("leftLon")Double leftLon, @Param("topLat")Double topLat, @Param("bottomLat")Double bottomLat);
}
