/*
 * Reads job-area sums from farm_work in the data source named farm, the side MyRunner checks the
 * statistics against. It gives totals over a device list or for one device, and per-device rows
 * grouped by month or by day. Each grouped row carries the name of the statistics table it should
 * match, so MyRunner can read the other side with BigDataMapper.selectStatisticsByDid. Sums are
 * rounded to two decimals and returned as text.
 */
package com.zenvero.tech.umlazkabanhunancheck.mapper.nj;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.zenvero.tech.umlazkabanhunancheck.entry.StatisticsBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Component;

@Component
@DS(value = "farm")
public interface NjMapper {
    /**
     * Only jobs that ended before today are counted, and the result is 0 when none match.
     */
    @Select({"<script>",
            "select IFNULL(ROUND(sum(jobArea),2),0) from farm_work where did in ",
            " <foreach collection='list' item='item' open='(' separator=',' close=')'>",
            "   #{item}",
            " </foreach>",
            " <![CDATA[ and jobEndTime < date_format(now(), '%Y%m%d') ]]> ",
            "</script>"})
    String selectSumJobArea(@Param("list") List<String> list);

    /**
     * Uses the same cutoff as the list total: only jobs that ended before today count, and the
     * result is 0 when none match.
     */
    @Select({"<script>",
            "select IFNULL(ROUND(sum(jobArea),2),0) from farm_work where did = #{did} ",
            " <![CDATA[ and jobEndTime < date_format(now(), '%Y%m%d') ]]> ",
            "</script>"})
    String selectJobAreaByDid(@Param("did") String did);

    /**
     * Each row labels its month like farm_month_202403, the table MyRunner compares it with. Only
     * jobs ending before today count, and a month with no jobs yields no row.
     */
    @Select({"select IFNULL(ROUND(sum(jobArea),2),0) jobArea, concat('farm_month_', date_format(jobEndTime, '%Y%m')) tableName",
    " from farm_work",
    " where did = #{did}",
    " and jobEndTime < date_format(now(), '%Y%m%d')",
    " group by date_format(jobEndTime, '%Y%m')"})
    List<StatisticsBean> selectJobAreaByMonth(@Param("did") String did);

    /**
     * month is yyyyMM. For 202403 this covers 2024-03-01 up to but not including 2024-04-01, and each
     * day is labelled like farm_day_20240315.
     */
    @Select({"select IFNULL(ROUND(sum(jobArea),2),0) jobArea, concat('farm_day_', date_format(jobEndTime, '%Y%m%d')) tableName",
        " from farm_work",
        " where did = #{did}",
        " and jobEndTime >= str_to_date(concat(#{month},'01'),'%Y%m%d') and jobEndTime < date_add(str_to_date(concat(#{month},'01'),'%Y%m%d'),INTERVAL 1 MONTH)",
        " group by date_format(jobEndTime, '%Y%m%d')"})
    List<StatisticsBean> selectJobAreaByDay(@Param("did") String did, @Param("month") String month);
}
