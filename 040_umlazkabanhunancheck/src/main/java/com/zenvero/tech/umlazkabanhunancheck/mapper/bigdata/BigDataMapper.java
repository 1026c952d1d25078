/*
 * Reads job-area sums from the data source named bigdata. It sums farm_statistics over a device
 * list or over one device, reads a sum from any named statistics table, and lists the device ids
 * in one fixed group. Sums are rounded to two decimals and returned as text, which MyRunner
 * compares string for string with NjMapper's results.
 */
package com.zenvero.tech.umlazkabanhunancheck.mapper.bigdata;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Component;

@Component
@DS(value = "bigdata")
public interface BigDataMapper {

    /**
     * 0 when no row matches, as the farm_work side gives.
     */
    @Select({"<script>",
            "select IFNULL(ROUND(sum(jobArea),2),0) from farm_statistics where did in ",
            " <foreach collection='list' item='item' open='(' separator=',' close=')'>",
            "   #{item}",
            " </foreach>",
            "</script>"})
    String selectSumJobArea(@Param("list") List<String> didList);

    /**
     * Rows whose jobArea is zero or less are left out of this per-device sum.
     */
    @Select({"<script>",
            "select IFNULL(ROUND(sum(jobArea),2),0) from farm_statistics where did = #{did} ",
            " and jobArea > 0",
            "</script>"})
    String selectJobAreaByDid(@Param("did") String did);

    /**
     * tableName is placed into the SQL text as is, not bound, so it must be a full table name such
     * as farm_month_202403 or farm_day_20240315.
     */
    @Select("select IFNULL(ROUND(sum(jobArea),2),0) from ${tableName} where did = #{did}")
    String selectStatisticsByDid(@Param("tableName") String tableName, @Param("did") String did);

    @Select("select did from farm_business_info where group_path like '%#63a670933d4d4c4d8525633a4e672a80#%'")
    List<String> selectAllDid();

}
