/*
 * MyBatis mapper with a single batch method taking FarmStat rows, bound as "list".
 */
package com.zenvero.tech.jznyMapper;

import com.zenvero.tech.bean.FarmStat;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface JznyMapper {
    int replaceInAll(@Param("list") List<FarmStat> list);
}
