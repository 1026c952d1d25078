package com.zenvero.tech.njService;

import com.zenvero.tech.bean.AutoSplitInfo;
import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.UpdateBean;

import java.util.List;

public interface FarmWorkNjService {
    List<AutoSplitInfo> selectAllSplitInfo(String parentRowKey);

    int selectNotCalcCount(String parentRowKey);

    AutoSplitInfo selectAutoSplitInfo(String id);

    void updateAutoSplitInfo(String id, Double jobArea, Double jobStartLat, Double jobStartLon);

    /**
     * Replaces the split rows of the parent in farmWorkUpdateBean with listBean and returns the
     * rows that existed before.
     */
    List<NjWorkInfo> updateFarmWork(NjWorkInfo farmWorkUpdateBean, List<NjWorkInfo> listBean);

    UpdateBean selectTotalStatus(UpdateBean updateBean);

    /**
     * 更新农机状态
     * @param wi
     * @return
     */
    int updateWorkInfo(FarmWork wi);

    /**
     * 更新农机状态 insertTime
     * @param wi
     * @return
     */
    int updateWorkInfoWithInsertTime(FarmWork wi);

    /**
     * Primitive result; a null from the data layer cannot be returned.
     */
    boolean selectRepeat(String did, String jobStartTime, String jobEndTime);

    Double selectJobArea(String did, String jobStartTime, String jobEndTime);

    /**
     * 生成作业统计
     * @param wi
     * @return
     */
    int insertWorkInfo(NjWorkInfo wi);

    /**
     * Saves a calculated part of a split job (its parentId names the job it is split from).
     */
    int insertFarmWorkSplit(NjWorkInfo wi);

    List<NjWorkInfo> selectEntity(String did, String jobStartTime, String jobEndTime);

    List<FarmWork> selectHistoryData(String did, String jobStartTime, String jobEndTime);

    /**
     * Deletes history rows for the same device and time window, then inserts workInfo.
     */
    void updateCalculated(NjWorkInfo workInfo);

    //获取总的点数
    Integer selectTotalPoints(String did, String jobStartTime, String jobEndTime);

    //获取距离mileage(m)
    Integer selectJobMileageType(String did, String jobStartTime, String jobEndTime);
}
