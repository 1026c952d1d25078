/*
 * MyBatis mapper for the farm_work table, with every statement sent to the "nrvm" data source.
 * selectWorkMessage tests whether a row exists for a did and jobEndTime. updateFarmWork's WHERE
 * clause uses the same pair, so the existence check tells whether a record can be updated in place
 * or must be inserted. insertFarmWork writes the core job columns. The geometry, centre-point, lk
 * and totalPoints columns are set only through the update. selectTotalStatus rolls up all of one
 * device's rows into totals, optionally within a jobEndTime window.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.njMapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.FarmWork;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.UpdateBean;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Component;

@Component
@DS("nrvm")
public interface NrmvMapper {
    /**
     * Evaluates to a single boolean through count(1) > 0, true when at least one row matches.
     * jobStartTime plays no part in the match.
     */
    @Select("select count(1) > 0 from farm_work where did = #{did} and jobEndTime = #{jobEndTime}")
    boolean selectWorkMessage(String did, String jobEndTime);

    /**
     * Only totalPoints and id are selected, so every other field of the returned FarmWork stays
     * unset. The result is null when no row matches. MyBatis throws if more than one row matches,
     * because the return type is a single object.
     */
    @Select("select totalPoints,id from farm_work where did = #{did} and jobStartTime = #{jobStartTime} and jobEndTime = #{jobEndTime}")
    FarmWork selectTotalPoints(String did, String jobStartTime, String jobEndTime);

    /**
     * insertTime is filled by the database as NOW() formatted to a 14-digit yyyyMMddHHmmss string,
     * so any value on the bean is ignored. Columns outside this list, such as wkt_poly, lk,
     * centerLon, centerLat and totalPoints, stay at their table defaults until updateFarmWork sets
     * them.
     */
    @Insert({
            "<script>",
            "insert into farm_work ",
            "(did, jobStartTime, jobEndTime, jobArea, ",
            "avgDepth, jobMileage, jobMileageType, jobWidth, ",
            "jobType, jobEquipment, jobTime, absoluteJobTime, ",
            "id, insertTime,TIME,impeachFlag,impeachReason,province,city,district,sematicDescription,overlapArea,histOverlapArea)",
            "values (",
            "#{did}, #{jobStartTime}, #{jobEndTime}, #{jobArea}, ",
            "#{avgDepth}, #{jobMileage}, #{jobMileageType}, #{jobWidth}, ",
            "#{jobType}, #{jobEquipment}, #{jobTime}, #{absoluteJobTime}, ",
            "#{id}, DATE_FORMAT(NOW(), '%Y%m%d%H%i%s'),#{TIME},#{impeachFlag},#{impeachReason},#{province},#{city},#{district},#{sematicDescription},#{overlapArea},#{histOverlapArea}",
            ") </script>"
    })
    int insertFarmWork(FarmWork farmWork);

    /**
     * The did and jobStartTime are fixed in the SQL, so every call reads the same rows. Both times
     * come back as 14-digit yyyyMMddHHmmss strings.
     */
    @Select("select DATE_FORMAT(jobStartTime, '%Y%m%d%H%i%s') jobStartTime, DATE_FORMAT(jobEndTime, '%Y%m%d%H%i%s') jobEndTime, jobArea, wkt_poly, jobArea, avgDepth, jobMileage, jobWidth from farm_work where did = 'NJHYNBSAT0000089' and jobStartTime = '20200513093034'")
    List<FarmWork> selectTemp();

    /**
     * A null field leaves its column unchanged, so a partial FarmWork can be passed. insertTime is
     * always reset to NOW() in the same 14-digit form the insert writes and sits last without a
     * comma. That keeps the SET clause non-empty even when every field is null. Every row with this
     * did and jobEndTime is updated, and the count is returned (0 when none match).
     */
    @Update({
            "<script>",
            "update farm_work",
            "<set>",
            "<if test='jobArea !=null'>",
            "jobArea = #{jobArea},",
            "</if>",
            "<if test='jobTime !=null'>",
            "jobTime = #{jobTime},",
            "</if>",
            "<if test='absoluteJobTime !=null'>",
            "absoluteJobTime = #{absoluteJobTime},",
            "</if>",
            "<if test='jobWidth !=null'>",
            "jobWidth = #{jobWidth},",
            "</if>",
            "<if test='avgDepth !=null'>",
            "avgDepth = #{avgDepth},",
            "</if>",
            "<if test='jobMileage !=null'>",
            "jobMileage = #{jobMileage},",
            "</if>",
            "<if test='jobMileageType !=null'>",
            "jobMileageType = #{jobMileageType},",
            "</if>",
            "<if test='jobEquipment !=null'>",
            "jobEquipment = #{jobEquipment},",
            "</if>",
            "<if test='jobType !=null'>",
            "jobType = #{jobType},",
            "</if>",
            "<if test='TIME !=null'>",
            "TIME = #{TIME},",
            "</if>",
            "<if test='wktPoly !=null'>",
            "wkt_poly = #{wktPoly},",
            "</if>",
            "<if test='lk !=null'>",
            "lk = #{lk},",
            "</if>",
            "<if test='centerLon !=null'>",
            "centerLon = #{centerLon},",
            "</if>",
            "<if test='centerLat !=null'>",
            "centerLat = #{centerLat},",
            "</if>",
            "<if test='jobStartLon !=null'>",
            "jobStartLon = #{jobStartLon},",
            "</if>",
            "<if test='jobStartLat !=null'>",
            "jobStartLat = #{jobStartLat},",
            "</if>",
            "<if test='totalPoints !=null'>",
            "totalPoints = #{totalPoints},",
            "</if>",
            "<if test='id !=null'>",
            "id = #{id},",
            "</if>",
            "<if test='province !=null'>",
            "province = #{province},",
            "</if>",
            "<if test='city !=null'>",
            "city = #{city},",
            "</if>",
            "<if test='district !=null'>",
            "district = #{district},",
            "</if>",
            "<if test='sematicDescription !=null'>",
            "sematicDescription = #{sematicDescription},",
            "</if>",
            "<if test='jobStartTime !=null'>",
            "jobStartTime = #{jobStartTime},",
            "</if>",
            "<if test='impeachFlag !=null'>",
            "impeachFlag = #{impeachFlag},",
            "</if>",
            "<if test='impeachReason !=null'>",
            "impeachReason = #{impeachReason},",
            "</if>",
            "<if test='province !=null'>",
            "province = #{province},",
            "</if>",
            "<if test='city !=null'>",
            "city = #{city},",
            "</if>",
            "<if test='district !=null'>",
            "district = #{district},",
            "</if>",
            "<if test='overlapArea !=null'>",
            "overlapArea = #{overlapArea},",
            "</if>",
            "<if test='histOverlapArea !=null'>",
            "histOverlapArea = #{histOverlapArea},",
            "</if>",
            "insertTime = DATE_FORMAT(NOW(), '%Y%m%d%H%i%s')",
            "</set>",
            "<where>",
            "did = #{did} and jobEndTime = #{jobEndTime}",
            "</where>",
            "</script>"
    })
    int updateFarmWork(FarmWork farmWork);


    /**
     * Returns totals for one did rather than averages. totalDepth and totalPercentOfPass are
     * weighted by positionsSum, or by jobTime where positionsSum is null, so that the caller can
     * divide by the weight later. For example, avgDepth 20 with positionsSum 100 plus avgDepth 30
     * with positionsSum null and jobTime 50 gives 2000 + 1500 = 3500. Reported jobTime prefers
     * absoluteJobTime over jobTime row by row. Both day bounds are exclusive and are dropped when
     * null. CDATA keeps the < and > valid inside the XML script. When no row matches, each sum is
     * SQL NULL.
     */
    @Select({
            "<script>",
            "SELECT did, sum(jobArea) jobArea, sum(if(absoluteJobTime is null, jobTime, absoluteJobTime)) jobTime,",
            " sum(avgDepth * if(positionsSum is null, jobTime, positionsSum)) totalDepth,",
            " sum(avgPercentOfPass * if(positionsSum is null, jobTime, positionsSum)) totalPercentOfPass, sum(positionsSum) totalPositionsSum,",
            " sum(dryingWeight) totalDryingWeight,sum(bundleWeight) totalBundleWeight, sum(bundles) totalBundles, sum(totalDose) totalDose,",
            " sum(fertilizationTotal) totalFertilization,sum(totalPlotYield) totalPlotYield,sum(jobMileage) totalJobMileage from farm_work",
            " WHERE did = #{did}",
            " <if test=\"startDay !=null\">",
            "  and <![CDATA[ jobEndTime > #{startDay} ]]>",
            " </if>",
            " <if test=\"endDay !=null\">",
            "  and <![CDATA[ jobEndTime < #{endDay} ]]>",
            " </if>",
            "</script>"
    })
    UpdateBean selectTotalStatus(UpdateBean updateBean);
}
