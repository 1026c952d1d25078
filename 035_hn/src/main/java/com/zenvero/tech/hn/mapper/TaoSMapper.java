package com.zenvero.tech.hn.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Component;

/**
 * Every query here runs on the "taos" data source. tableName is substituted into the statement
 * text, while did and the times are bound as parameters. All time ranges are inclusive at both
 * ends. checkTableIsExist returns null when no row matches. The "near" queries return at most one
 * element, the row with the highest `3014` in the range, or an empty list.
 */
@Component
@DS("taos")
public interface TaoSMapper {
    /**
     * 依据表名查询规定时间范围内的协议数据
     *
     * @param tableName    表名
     * @param jobStartTime 开始时间
     * @param jobEndTime   结束时间
     * @return 协议数据
     */
    @Select("select `protocol` from ${tableName} where `3014` between #{jobStartTime} and #{jobEndTime}")
    List<String> selectVIByTime(@Param("tableName") String tableName,
                                    @Param("jobStartTime") String jobStartTime,
                                    @Param("jobEndTime") String jobEndTime);

    /**
     * 校验超级表是否存在
     *
     * @param tableName 表名
     * @return 空返回代表没有
     */
    @Select("select `protocol` from frequent.v_i where tbname = #{tableName} limit 1")
    String checkTableIsExist(@Param("tableName") String tableName);

    /**
     * 获取指定时间段内最近一条轨迹数据
     *
     * @param tableName    表名
     * @param jobStartTime 时间
     * @param jobEndTime   时间
     * @return 设备轨迹数据
     */
    @Select("select `protocol` from ${tableName} where `3014` between #{jobStartTime} and #{jobEndTime} order by `3014` desc limit 1 ")
    List<String> selectNearTrace(@Param("tableName") String tableName,
                            @Param("jobStartTime") String jobStartTime,
                            @Param("jobEndTime") String jobEndTime);

    /**
     * 根据设备ID获取规定时间段作业数据
     *
     * @param did          设备号
     * @param jobStartTime 开始时间
     * @param jobEndTime   结束时间
     * @return 设备作业轨迹数据
     */
    @Select("select `protocol` from frequent.d_p where did = #{did} and `3014` between #{jobStartTime} and #{jobEndTime}")
    List<String> selectDPByDid(@Param("did") String did,
                                   @Param("jobStartTime") String jobStartTime,
                                   @Param("jobEndTime") String jobEndTime);
    /**
     * 获取设备离指定时间段最近一条轨迹数据
     *
     * @param did 设备号
     * @param jobStartTime 时间
     * @param jobEndTime 时间
     * @return 设备轨迹数据
     */
    @Select("select `protocol` from frequent.d_p where did = #{did} and `3014` between #{jobStartTime} and #{jobEndTime} order by `3014` desc limit 1 ")
    List<String> selectNearTraceByDid(@Param("did") String did,
                               @Param("jobStartTime") String jobStartTime,
                               @Param("jobEndTime") String jobEndTime);

    /**
     * 指定did与时间段 获取轨迹总数
     *
     * @param did 设备号
     * @param jobStartTime 时间
     * @param jobEndTime 时间
     * @return 轨迹总数
     */
    @Select("select count(*) from frequent.d_p where did = #{did} and `3014` between #{jobStartTime} and #{jobEndTime}")
    int selectCountByDid(@Param("did") String did,
                         @Param("jobStartTime") String jobStartTime,
                         @Param("jobEndTime") String jobEndTime);
}
