/*
 * Reads protocol strings from the data source that the dynamic-datasource @DS annotation names
 * "taos". It selects all rows in a time window from a named table, or from frequent.d_p filtered
 * by did. It can also take only the latest row in such a window, or check a table name against
 * frequent.v_i. Windows use BETWEEN on column `3014`, so both bounds are included, and the bounds
 * are passed as strings.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Component;

/**
 * ${tableName} is pasted into the SQL text unchanged, while #{...} values are bound as parameters.
 * selectNearTrace and selectNearTraceByDid sort by `3014` descending with limit 1, so their lists
 * hold at most one element and are empty when the window has no rows. checkTableIsExist returns
 * null when frequent.v_i has no row for that name.
 */
@Component
@DS("taos")
public interface TaoSMapper {

    /**
     * 根据表名查询作业时间段内的协议数据
     *
     * @param tableName 表名
     * @param jobStartTime 作业开始时间
     * @param jobEndTime 作业结束时间
     * @return 协议数据
     */
    @Select("select `protocol` from ${tableName} where `3014` between #{jobStartTime} and #{jobEndTime}")
    List<String> selectVIByTime(@Param(value = "tableName") String tableName,
                                @Param(value = "jobStartTime") String jobStartTime,
                                @Param(value = "jobEndTime") String jobEndTime);

    /**
     * 验证vi表中是否存在表名
     * @param tableName 表名
     * @return 协议数据，不存在时为null
     */
    @Select("select `protocol` from frequent.v_i where tbname = #{tableName} limit 1")
    String checkTableIsExist(@Param("tableName") String tableName);


    /**
     * 根据表名查询作业时间段内最新的一条轨迹点信息
     * @param tableName 表名
     * @param jobStartTime 作业开始时间
     * @param jobEndTime 作业结束时间
     * @return 协议数据
     */
    @Select("select `protocol` from ${tableName} where `3014` between #{jobStartTime} and #{jobEndTime} order by `3014` desc limit 1 ")
    List<String> selectNearTrace(@Param(value = "tableName") String tableName,
                                 @Param(value = "jobStartTime") String jobStartTime,
                                 @Param(value = "jobEndTime")String jobEndTime);


    /**
     * 通过车辆did查询作业时间段内的轨迹信息
     * @param did 车辆did
     * @param jobStartTime 作业开始时间
     * @param jobEndTime 作业结束时间
     * @return 协议数据
     */
    @Select("select `protocol` from frequent.d_p where did = #{did} and `3014` between #{jobStartTime} and #{jobEndTime}")
    List<String> selectDPByDid(@Param(value = "did") String did, @Param(value = "jobStartTime") String jobStartTime,
                               @Param(value = "jobEndTime") String jobEndTime);


    /**
     * 通过车辆did查询作业时间段内最新的一条轨迹信息
     */
    @Select("select `protocol` from frequent.d_p where did = #{did} and `3014` between #{jobStartTime} and #{jobEndTime} order by `3014` desc limit 1 ")
    List<String> selectNearTraceByDid(@Param(value = "did") String did, @Param(value = "jobStartTime") String jobStartTime,
                                      @Param(value = "jobEndTime") String jobEndTime);
}
