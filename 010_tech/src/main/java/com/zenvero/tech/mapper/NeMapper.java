/*
 * MyBatis mapper for per-device counter rows in dated statistics tables whose names the caller
 * passes in, plus creating such tables and checking whether they exist.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.DayStatistics;

import org.apache.ibatis.annotations.Param;

public interface NeMapper {
    boolean selectExistDid(@Param("tableName") String tableName, @Param("did") String did);

    DayStatistics getTotalData(@Param("tableName") String tableName, @Param("did") String did);

    /**
     * Update and insert take the same data and normal amounts; NeServiceImpl chooses between them
     * by calling selectExistDid first.
     */
    int updateTotalData(@Param("tableName") String tableName, @Param("did") String did, @Param("dataSub") int dataSub, @Param("normalSub") int normalSub);

    int insertTotalData(@Param("tableName") String tableName, @Param("did") String did, @Param("dataSub") int dataSub, @Param("normalSub") int normalSub);

    void creatDayTable(@Param("tableName") String tableName);

    void creatOtherTable(@Param("tableName") String tableName);

    boolean checkTableExist(@Param("tableName") String tableName);
}
