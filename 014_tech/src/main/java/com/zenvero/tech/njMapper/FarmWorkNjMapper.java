/*
 * MyBatis mapper for farm-work records and their split child records, keyed by device id plus job
 * start and end time, or by a parent row key of did + "_" + parent end time. It covers inserts
 * (single and batch), updates, deletes and lookups of records, totals, area, point count and type.
 * FarmWorkNjServiceImpl calls it directly and combines some calls into multi-step updates.
 */
package com.zenvero.tech.njMapper;

import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.UpdateBean;

import java.util.List;

public interface FarmWorkNjMapper {

    /**
     * 插入一条新的作业数据
     */
    int insertWorkInfo(NjWorkInfo wi);

    /**
     * 批量插入拆分作业数据
     */
    int insertSplitBatchWorkInfo(List<NjWorkInfo> listBean);

    /**
     * 更新一条作业数据
     */
    int updateWorkInfo(FarmWork farmWork);

    /**
     * 用insert时间更新作业数据表数据
     */
    int updateWorkInfoWithInsertTime(FarmWork farmWork);

    /**
     * 按条件删除数据
     */
    int delNjWork(String did, String jobStartTime, String jobEndTime);

    /**
     * 根据作业id(did, job_start_time, job_end_time)将作业面积，轨迹点数，里程数，固定标志，FEr，MOB更新入表中
     *
     * @param farmWorkUpdateBean 更新信息
     */
    int updateFarmWorkFixFlag(NjWorkInfo farmWorkUpdateBean);

    /**
     * 查找对应did的实体作业数据
     */
    List<NjWorkInfo> selectEntity(String did, String jobStartTime, String jobEndTime);

    /**
     * 查询总的作业面积，效率等数据
     */
    UpdateBean selectTotalStatus(UpdateBean updateBean);

    /**
     * 判断数据是否存在
     */
    Boolean selectRepeat(String did, String jobStartTime, String jobEndTime);

    /**
     * 查询原始数据的地块面积
     */
    Double selectJobArea(String did, String jobStartTime, String jobEndTime);

    /**
     * 根据did查询原始作业数据
     */
    List<FarmWork> selectHistoryData(String did, String jobStartTime, String jobEndTime);

    /**
     * 查询作业数据轨迹点数
     */
    Integer selectTotalPoints(String did, String jobStartTime, String jobEndTime);

    /**
     * 查询当前作业类型
     */
    Integer selectJobMileageType(String did, String jobStartTime, String jobEndTime);

    /**
     * 查找拆分数据(parentRowKey = did + "_" + 父级作业结束时间)
     */
    List<NjWorkInfo> selectExistSplitData(String parentRowKey);

    /**
     * 删除拆分数据(parentRowKey = did + "_" + 父级作业结束时间)
     */
    void deleteOldSplitData(String parentRowKey);
}
