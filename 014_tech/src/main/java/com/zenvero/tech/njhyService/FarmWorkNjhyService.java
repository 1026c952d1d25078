package com.zenvero.tech.njhyService;

import com.zenvero.tech.bean.FarmWorkTask;

import java.util.List;

/**
 * 获取作业service
 */
public interface FarmWorkNjhyService {

	/**
	 * 查询作业数据
	 */
	List<FarmWorkTask> selectWorkTask(String jobStartTime, Double maxLon, Double minLon, Double maxLat, Double minLat);
}
