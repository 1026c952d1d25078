/*
 * Service contract for farm-work records identified by did, job start time and job end time. Most
 * methods are single lookups or writes. updateFarmWork and updateCalculated are the multi-step
 * operations: the first replaces a parent's split records, the second replaces the existing
 * records for a job with one new record.
 */
package com.zenvero.tech.njService;

import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.UpdateBean;

import java.util.List;

/**
 * selectRepeat returns a primitive boolean here, while the mapper method it is backed by returns a
 * boxed Boolean.
 */
public interface FarmWorkNjService {
    /**
     * 更新历史拆分数据
     *
     * 删除原有的拆分数据，更新原始作业数据后批量插入新的拆分数据，返回原有的拆分数据
     */
    List<NjWorkInfo> updateFarmWork(NjWorkInfo farmWorkUpdateBean, List<NjWorkInfo> listBean);

    /**
     * 查询总的作业面积，效率等数据
     */
    UpdateBean selectTotalStatus(UpdateBean updateBean);

    /**
     * 用did更新作业数据表数据
     */
    int updateWorkInfo(FarmWork wi);

    /**
     * 用insert时间更新作业数据表数据
     */
    int updateWorkInfoWithInsertTime(FarmWork wi);

    /**
     * 防止数据重复创建，是否存在数据
     */
    boolean selectRepeat(String did, String jobStartTime, String jobEndTime);

    /**
     * 查询原始数据的地块面积
     */
    Double selectJobArea(String did, String jobStartTime, String jobEndTime);

    /**
     * 插入一条新的作业数据
     */
    int insertWorkInfo(NjWorkInfo wi);

    /**
     * 查找对应did的实体作业数据
     */
    List<NjWorkInfo> selectEntity(String did, String jobStartTime, String jobEndTime);

    /**
     * 根据did查询原始数据
     */
    List<FarmWork> selectHistoryData(String did, String jobStartTime, String jobEndTime);

    /**
     * 更新作业数据的中各个关键值,如：面积，效率等
     */
    void updateCalculated(NjWorkInfo workInfo);

    /**
     * 查询作业数据轨迹点数
     */
    Integer selectTotalPoints(String did, String jobStartTime, String jobEndTime);

    /**
     * 查询当前作业类型
     */
    Integer selectJobMileageType(String did, String jobStartTime, String jobEndTime);
}
