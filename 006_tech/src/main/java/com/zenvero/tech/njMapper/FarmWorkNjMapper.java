/*
 * Mapper returning FarmBean rows for a start and end time string pair.
 */
package com.zenvero.tech.njMapper;

import com.zenvero.tech.bean.FarmBean;

import java.util.List;

public interface FarmWorkNjMapper {
    List<FarmBean> selectTotalStatus(String startTime, String endTime);
}
