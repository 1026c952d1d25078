/*
 * Spring service that forwards work-record and split-part calls to FarmWorkNjTestMapper; two of
 * its methods combine several statements. updateFarmWork replaces a parent's split parts and
 * returns the old ones. updateCalculated removes older records in the same device and time window
 * from both the database and HBase, then inserts the recomputed record. Class-level @Transactional
 * puts each public method's database statements into one transaction.
 */
package com.zenvero.tech.njService.impl;

import cn.hutool.core.collection.CollUtil;

import com.zenvero.tech.bean.AutoSplitInfo;
import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.njMapper.FarmWorkNjTestMapper;
import com.zenvero.tech.njService.FarmWorkNjService;
import com.zenvero.tech.util.HbaseUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FarmWorkNjServiceImpl implements FarmWorkNjService {

    /**
     * The injected type is FarmWorkNjTestMapper, so every call in this class runs that mapper's
     * statements, not FarmWorkNjMapper's.
     */
    @Autowired
    private FarmWorkNjTestMapper farmWorkNjMapper;

    @Override
    public List<AutoSplitInfo> selectAllSplitInfo(String parentRowKey) {
        return farmWorkNjMapper.selectAllSplitInfo(parentRowKey);
    }

    @Override
    public int selectNotCalcCount(String parentRowKey) {
        return farmWorkNjMapper.selectNotCalcCount(parentRowKey);
    }

    @Override
    public AutoSplitInfo selectAutoSplitInfo(String id) {
        return farmWorkNjMapper.selectAutoSplitInfo(id);
    }

    @Override
    public void updateAutoSplitInfo(String id, Double jobArea, Double jobStartLat, Double jobStartLon) {
        farmWorkNjMapper.updateAutoSplitInfo(id, jobArea, jobStartLat, jobStartLon);
    }

    @Override
    public List<NjWorkInfo> updateFarmWork(NjWorkInfo farmWorkUpdateBean, List<NjWorkInfo> listBean) {
        // Read before the delete so the returned list still holds the parts being replaced; when
        // the parent has none, the delete is skipped and the possibly empty list is returned.
        List<NjWorkInfo> childWorkData = farmWorkNjMapper.selectExistSplitData(farmWorkUpdateBean.getParentRowKey());
        if(CollUtil.isNotEmpty(childWorkData)) {
            farmWorkNjMapper.deleteOldSplitData(farmWorkUpdateBean.getParentRowKey());
        }
        // The old parts are removed before the new list is inserted, so the parent does not end up
        // with both sets, and an unchecked exception in any of the three steps rolls them back
        // together.
        farmWorkNjMapper.updateFarmWorkFixFlag(farmWorkUpdateBean);

        farmWorkNjMapper.insertSplitBatchWorkInfo(listBean);
        return childWorkData;
    }

    @Override
    public UpdateBean selectTotalStatus(UpdateBean updateBean) {
        return farmWorkNjMapper.selectTotalStatus(updateBean);
    }



    /**
     * 更新农机状态
     * @param wi
     * @return
     */
    @Override
    public int updateWorkInfo(FarmWork wi) {
        return farmWorkNjMapper.updateWorkInfo(wi);
    }

    /**
     * 更新农机状态 insertTime
     * @param wi
     * @return
     */
    @Override
    public int updateWorkInfoWithInsertTime(FarmWork wi) {
        return farmWorkNjMapper.updateWorkInfoWithInsertTime(wi);
    }


    /**
     * 生成作业统计
     * @param wi
     * @return
     */
    @Override
    public int insertWorkInfo(NjWorkInfo wi) {
        return farmWorkNjMapper.insertWorkInfo(wi);
    }

    @Override
    public int insertFarmWorkSplit(NjWorkInfo wi) {
        return farmWorkNjMapper.insertFarmWorkSplit(wi);
    }

    @Override
    public boolean selectRepeat(String did, String jobStartTime, String jobEndTime) {
        return farmWorkNjMapper.selectRepeat(did, jobStartTime, jobEndTime);
    }

    @Override
    public Double selectJobArea(String did, String jobStartTime, String jobEndTime) {
        return farmWorkNjMapper.selectJobArea(did, jobStartTime, jobEndTime);
    }

    @Override
    public List<NjWorkInfo> selectEntity(String did, String jobStartTime, String jobEndTime) {
        return farmWorkNjMapper.selectEntity(did, jobStartTime, jobEndTime);
    }

    @Override
    public List<FarmWork> selectHistoryData(String did, String jobStartTime, String jobEndTime) {
        return farmWorkNjMapper.selectHistoryData(did, jobStartTime, jobEndTime);
    }

    @Override
    public void updateCalculated(NjWorkInfo workInfo) {
        // Each matched row is deleted with its own device id and times, not workInfo's. Its HBase
        // row in farm_work_test is keyed as device id, underscore, end time: for example, did "A7"
        // with end time "T2" gives "A7_T2".
        List<FarmWork> farmWorks = farmWorkNjMapper.selectHistoryData(workInfo.getDid(), workInfo.getJobStartTime(), workInfo.getJobEndTime());
        if (CollUtil.isNotEmpty(farmWorks)) {
            for (FarmWork farmWork : farmWorks) {
                farmWorkNjMapper.delNjWork(farmWork.getDid(), farmWork.getJobStartTime(), farmWork.getJobEndTime());
                HbaseUtil.delete("farm_work_test", farmWork.getDid() + "_" +farmWork.getJobEndTime());
            }
        }
        // The recomputed record is inserted even when no older rows were found.
        farmWorkNjMapper.insertWorkInfo(workInfo);
    }

    @Override
    public Integer selectTotalPoints(String did, String jobStartTime, String jobEndTime) {
        return farmWorkNjMapper.selectTotalPoints(did, jobStartTime, jobEndTime);
    }

    @Override
    public Integer selectJobMileageType(String did, String jobStartTime, String jobEndTime) {
        return farmWorkNjMapper.selectJobMileageType(did, jobStartTime, jobEndTime);
    }


}
