/*
 * Spring service that delegates farm-work queries and writes to FarmWorkNjMapper. Most methods
 * pass their arguments straight through. Because of the class-level @Transactional, each public
 * method runs in one transaction, so the several database calls in updateFarmWork and
 * updateCalculated commit together or roll back together on a runtime exception.
 */
package com.zenvero.tech.njService.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;

import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.bean.NjWorkInfo;
import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.njMapper.FarmWorkNjMapper;
import com.zenvero.tech.njService.FarmWorkNjService;
import com.zenvero.tech.util.HbaseUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FarmWorkNjServiceImpl implements FarmWorkNjService {
    @Autowired
    private FarmWorkNjMapper farmWorkNjMapper;

    @Override
    public List<NjWorkInfo> updateFarmWork(NjWorkInfo farmWorkUpdateBean, List<NjWorkInfo> listBean) {
        //查看原始数据是否存在拆分数据，存在则删除
        List<NjWorkInfo> childWorkData = farmWorkNjMapper.selectExistSplitData(farmWorkUpdateBean.getParentRowKey());
        // The delete runs only when split rows were found. The list fetched beforehand is what the
        // method returns, so the caller gets the children as they were before replacement, or an
        // empty or null result when there were none.
        if (CollUtil.isNotEmpty(childWorkData)) {
            farmWorkNjMapper.deleteOldSplitData(farmWorkUpdateBean.getParentRowKey());
        }
        // The parent row is updated after old children are removed and before new ones are
        // inserted, all in the same transaction.
        farmWorkNjMapper.updateFarmWorkFixFlag(farmWorkUpdateBean);
        // Inserted after the delete, so new children sharing the parent row key do not end up next
        // to the previous set.
        farmWorkNjMapper.insertSplitBatchWorkInfo(listBean);
        return childWorkData;
    }

    @Override
    public UpdateBean selectTotalStatus(UpdateBean updateBean) {
        return farmWorkNjMapper.selectTotalStatus(updateBean);
    }

    @Override
    public int updateWorkInfo(FarmWork wi) {
        return farmWorkNjMapper.updateWorkInfo(wi);
    }

    @Override
    public int updateWorkInfoWithInsertTime(FarmWork wi) {
        return farmWorkNjMapper.updateWorkInfoWithInsertTime(wi);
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
    public int insertWorkInfo(NjWorkInfo wi) {
        return farmWorkNjMapper.insertWorkInfo(wi);
    }

    @Override
    public List<NjWorkInfo> selectEntity(String did, String jobStartTime, String jobEndTime) {
        return farmWorkNjMapper.selectEntity(did, jobStartTime, jobEndTime);
    }

    @Override
    public List<FarmWork> selectHistoryData(String did, String jobStartTime, String jobEndTime) {
        return farmWorkNjMapper.selectHistoryData(did, jobStartTime, jobEndTime);
    }

    /**
     * The existing records are fetched with the did and times of workInfo. Each one is then
     * removed from the relational table and from the HBase farm_work table before workInfo is
     * inserted as the replacement.
     */
    @Override
    public void updateCalculated(NjWorkInfo workInfo) {
        //删除原始数据后插入新数据
        List<FarmWork> farmWorks = farmWorkNjMapper.selectHistoryData(workInfo.getDid(), workInfo.getJobStartTime(), workInfo.getJobEndTime());
        if (CollUtil.isNotEmpty(farmWorks)) {
            for (FarmWork farmWork : farmWorks) {
                // Deletes use each fetched record's own did and times, not those of workInfo.
                farmWorkNjMapper.delNjWork(farmWork.getDid(), farmWork.getJobStartTime(), farmWork.getJobEndTime());
                //删除Hbase原始数据
                HbaseUtil.delete("farm_work", farmWork.getDid() + "_" + DateUtil.parse(farmWork.getJobEndTime(), "yyyy-MM-dd HH:mm:ss").toString("yyyyMMddHHmmss"));
            }
        }
        // Runs whether or not any old records were found, so with no history this is a plain
        // insert.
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
