package com.zenvero.tech.mapper.jzny;

import com.zenvero.tech.bean.FarmBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 保存农机信息表 jzny 数据库
 */
public interface JznyMapper {
    /**
     * 批量插入
     *
     * @param list 参数
     */
    int insertFarmBean(@Param("list") List<FarmBean> list);
}
