/*
 * Mapper that loads a device's FarmWork records for a start and end time string.
 */
package com.zenvero.tech.njMapper;

import com.zenvero.tech.bean.FarmWork;

import java.util.List;

/**
 * 作业参数相关mapper
 */
public interface FarmWorkNjMapper {

    List<FarmWork> selectHistoryData(String did, String startTime, String endTime);
}
