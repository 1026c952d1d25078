/*
 * MyBatis mapper that FarmWorkNjServiceImpl injects for all of its work-record and split-part SQL.
 * It has the same methods as FarmWorkNjMapper plus insertFarmWorkSplit. Lookups are keyed either
 * by device id plus job start and end time, or by a parent row key that groups split parts.
 */
package com.zenvero.tech.njMapper;

import com.zenvero.tech.bean.AutoSplitInfo;
import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.UpdateBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FarmWorkNjTestMapper {

    void updateAutoSplitInfo(@Param("id") String id, @Param("jobArea") Double jobArea, @Param("jobStartLat") Double jobStartLat, @Param("jobStartLon") Double jobStartLon);

    AutoSplitInfo selectAutoSplitInfo(@Param("id") String id);

    int selectNotCalcCount(@Param("parentRowKey") String parentRowKey);

    List<AutoSplitInfo> selectAllSplitInfo(@Param("parentRowKey") String parentRowKey);

    /**
     * 生成作业统计
     * @param wi
     * @return
     */
    int insertWorkInfo(NjWorkInfo wi);

    /**
     * Saves one split part on its own, whereas insertSplitBatchWorkInfo writes a whole list in one
     * call.
     */
    int insertFarmWorkSplit(NjWorkInfo wi);

    int insertSplitBatchWorkInfo(List<NjWorkInfo> listBean);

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
     * 删除
     * @param deviceId
     * @param jobStartTime
     * @param jobEndTime
     * @return
     */
    int delNjWork(String deviceId, String jobStartTime, String jobEndTime);

    int updateFarmWorkFixFlag(NjWorkInfo farmWorkUpdateBean);

    List<NjWorkInfo> selectEntity(String did, String jobStartTime, String jobEndTime);

    UpdateBean selectTotalStatus(UpdateBean updateBean);

    Boolean selectRepeat(String did, String jobStartTime, String jobEndTime);

    Double selectJobArea(String did, String jobStartTime, String jobEndTime);

    /**
     * updateCalculated treats the rows returned here as the older records to delete before it
     * inserts the recomputed one.
     */
    List<FarmWork> selectHistoryData(String did, String jobStartTime, String jobEndTime);

    //获取总的点数
    Integer selectTotalPoints(String did, String jobStartTime, String jobEndTime);

    //获取距离mileage(m)
    Integer selectJobMileageType(String did, String jobStartTime, String jobEndTime);

    /**
     * Called before deleteOldSplitData so the service can still hand the replaced split parts back
     * to its caller.
     */
    List<NjWorkInfo> selectExistSplitData(String parentRowKey);

    void deleteOldSplitData(String parentRowKey);
}
