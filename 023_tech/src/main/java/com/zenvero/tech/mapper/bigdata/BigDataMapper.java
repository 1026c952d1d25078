package com.zenvero.tech.mapper.bigdata;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenvero.tech.bean.FarmBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 大数据数据库
 */
public interface BigDataMapper {

    /**
     * 判断表是否存在
     *
     * @param tableName 表名
     * @return boolean
     */
    boolean existTable(@Param("tableName") String tableName);

    /**
     * 删除表
     *
     * @param tableName tableName
     */
    void dropTable(@Param("tableName") String tableName);

    /**
     * 插入
     *
     * @param list 参数
     * @return int
     */
    int insertErrorFarmBean(@Param("tableName") String tableName, @Param("list") List<FarmBean> list);

    /**
     * 插入
     *
     * @param list 参数
     * @return int
     */
    int insertDayFarmBean(@Param("tableName") String tableName, @Param("list") List<FarmBean> list);

    /**
     * 插入
     *
     * @param list 参数
     */
    int insertFarmBean(@Param("tableName") String tableName, @Param("list") List<FarmBean> list);

    /**
     * 插入
     *
     * @param list 参数
     */
    int insertStatFarmBean(@Param("tableName") String tableName, @Param("list") List<FarmBean> list);

    /**
     * 新建表
     *
     * @param tableName 表名
     */
    void createErrorFarmTable(@Param("tableName") String tableName);

    /**
     * 新建表
     *
     * @param tableName 表名
     */
    void createDayFarmTable(@Param("tableName") String tableName);

    /**
     * 新建表
     *
     * @param tableName 表名
     */
    void createFarmTable(@Param("tableName") String tableName);

    /**
     * 新建表
     *
     * @param tableName 表名
     */
    void createStatFarmTable(@Param("tableName") String tableName);

    /**
     * 查询
     *
     * @param page 分页参数
     * @return Page
     */
    Page<FarmBean> selectAllFarmBean(@Param("tableName") String tableName, Page<FarmBean> page);

    /**
     * 查询所有年表
     *
     * @param regex 正则
     * @return List<String>
     */
    List<String> selectAllYearTable(@Param("regex") String regex);
}
