/*
 * Reads farm job records from the "farm" data source through MyBatis SQL written in annotations.
 * The job-list query takes a set of device IDs, renders start and end times as 'yyyy-MM-dd
 * HH:mm:ss' text and folds each jobType/jobEquipment pair into one code with a CASE. For example,
 * type 1 with equipment 255 builds '1_255' and becomes '2', while an unmatched pair such as type 2
 * with equipment 9 comes back as '2_9'. Its date, time-range and region filters apply only when
 * the matching parameter is non-empty, and a region code splits into characters 0-2, 2-4 and 4-6,
 * so '123456' yields '12', '34' and '56'.
 */
package com.zenvero.tech.hn.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.zenvero.tech.hn.entity.CountyInfo;
import com.zenvero.tech.hn.entity.FarmWork;
import com.zenvero.tech.hn.entity.JobTypeOrArea;
import com.zenvero.tech.hn.params.JobListParams;
import com.zenvero.tech.hn.params.JobStatInfoParams;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

/**
 * The DS annotation routes every query in this mapper to the data source named "farm". The list
 * and statistics queries leave out rows with jobType 5. The statistics query echoes the requested
 * device ID as did, counts all rows as jobNum, counts non-null sematicDescription as jobPlotNum
 * and turns an empty area sum into 0.
 */
@Repository
@DS("farm")
public interface FarmWorkMapper {
    /**
     * 根据设备ID与作业日期获取作业数据
     *
     * @param params 查询作业列表参数
     * @return 符合条件的作业列表
     */
    @Select({
            "<script>",
            "select did,DATE_FORMAT(jobStartTime,'%Y-%m-%d %H:%i:%s') as jobStartTime,",
            "DATE_FORMAT(jobEndTime,'%Y-%m-%d %H:%i:%s') as jobEndTime,jobArea",
            ",(case CONCAT_WS('_',jobType,jobEquipment)",
            " when '1_255' then '2'",
            " when '3_3' then '4'",
            " when '2_1' then '8'",
            " when '2_3' then '5'",
            " when '3_255' then '9'",
            " when '4_5' then '6'",
            " when '3_7' then '16'",
            " when '1_8' then '10'",
            " when '2_4' then '1'",
            " when '4_1' then '3'",
            " when '4_2' then '12'",
            " when '3_12' then '101'",
            " when '3_13' then '102'",
            " when '4_8' then '103'",
            " else CONCAT_WS('_',jobType,jobEquipment) end) as jobType",
            " from farm_work where jobType != 5 and did in",
            "<foreach collection=\"params.VMEIDS\" item=\"item\" open=\"(\" separator=\",\" close=\")\">",
            "#{item}",
            "</foreach>",
            "<if test=\"params.JobDate!= null and params.JobDate!= ''\">",
            " and DATE(jobEndTime) = #{params.JobDate}",
            "</if>",
            "<if test=\"params.JobStartTime!= null and params.JobStartTime!= '' and params.JobEndTime!= null and params.JobEndTime!= ''\">",
            " and jobEndTime between #{params.JobStartTime} and #{params.JobEndTime}",
            "</if>",
            "<if test=\"params.JobRegionCode!= null and params.JobRegionCode!= ''\">",
            "<bind name=\"province\" value=\"params.JobRegionCode.substring(0,2)\"/>",
            "<bind name=\"city\" value=\"params.JobRegionCode.substring(2,4)\"/>",
            "<bind name=\"district\" value=\"params.JobRegionCode.substring(4,6)\"/>",
            "and province = #{province}",
            "and city = #{city}",
            "and district = #{district}",
            "</if>",
            "</script>"
    })
    List<FarmWork> getJobListByDidsAndJobDate(@Param("params") JobListParams params);

    /**
     * 根据设备ID获取作业统计信息
     *
     * @param params 设备ID
     * @return 作业统计信息
     */
    @Select({"<script>",
            "select #{params.VMEID} as did,count(did) as jobNum,",
            "count(sematicDescription) as jobPlotNum,",
            "ifnull(sum(jobArea),0) as sumArea",
            " from farm_work where jobType != 5 and did = #{params.VMEID}",
            "<if test=\"params.JobDate != null and params.JobDate != ''\">" +
                    "and jobEndTime like concat(#{params.JobDate},'%') " +
                    "</if>",
            "<if test=\"params.JobStartTime != null and params.JobStartTime != '' and params.JobEndTime != null and params.JobEndTime != ''\">" +
                    "and jobEndTime between #{params.JobStartTime} and #{params.JobEndTime} " +
                    "</if>",
            "</script>"})
    Map<String, Object> getJobStatByDidsAndTime(@Param("params") JobStatInfoParams params);

    /**
     * Matches the exact type and equipment pair for one device and returns 0 when nothing matches;
     * unlike the list query, it does not leave out jobType 5.
     */
    @Select("select count(1) from farm_work where did = #{did} and jobType = #{jobType} and jobEquipment = #{jobEquipment}")
    int countJobTypeByDid(@Param("did") String did, @Param("jobType") int jobType, @Param("jobEquipment") int jobEquipment);

    /**
     * Reads the whole county table with no filter, mapping its columns onto CountyInfo by name.
     */
    @Select("select * from t_hunan_county")
    List<CountyInfo> selectAllCounty();

    /**
     * Sums area per type_equipment pair for the given devices, using effectiveJobArea where it is
     * set and jobArea otherwise. For example, rows (null, 3) and (2, 5) add up to 3 + 2 = 5. The
     * generated IN list needs at least one device ID.
     */
    @Select({"<script>",
            "select CONCAT_WS('_',jobType,jobEquipment) as jobType,sum(IFNULL(effectiveJobArea,jobArea)) as jobArea",
            " from farm_work where did in ",
            "<foreach collection=\"didList\" item=\"item\" open=\"(\" separator=\",\" close=\")\">",
            "#{item}",
            "</foreach>",
            "and jobEndTime between #{jobStartTime} and #{jobEndTime} ",
            "group by jobType,jobEquipment",
            "</script>"})
    List<JobTypeOrArea> getJobTypeOrArea(@Param("didList") List<String> didList, @Param("jobStartTime") String jobStartTime, @Param("jobEndTime") String jobEndTime);
}
