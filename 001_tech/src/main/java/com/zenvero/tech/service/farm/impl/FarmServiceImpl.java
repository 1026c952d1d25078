/*
 * Answers the farm-job service by delegating each call to FarmMapper, adding only conversions of
 * raw query results: a count becomes a yes/no, a mileage type becomes a flag, and a missing point
 * total becomes 0.
 */
package com.zenvero.tech.service.farm.impl;

import com.zenvero.tech.bean.FarmWorkBean;
import com.zenvero.tech.bean.UpdateBean;
import com.zenvero.tech.mapper.farm.FarmMapper;
import com.zenvero.tech.service.farm.FarmService;

public class FarmServiceImpl implements FarmService {

    final FarmMapper farmMapper;

    public FarmServiceImpl(FarmMapper farmMapper) {
        this.farmMapper = farmMapper;
    }

    @Override
    public boolean selectRepeatJob(String did, String jobStartTime, String jobEndTime) {
        // Any count above zero means a matching did and time pair exists, so 0 gives false and 1
        // or more gives true.
        return farmMapper.selectJobCount(did, jobStartTime, jobEndTime) > 0;
    }

    @Override
    public void saveFarmWork(FarmWorkBean farmWorkBean) {
        farmMapper.insertFarmWork(farmWorkBean);
    }

    @Override
    public void updateFarmWork(FarmWorkBean farmWorkBean) {
        farmMapper.updateFarmWork(farmWorkBean);
    }

    @Override
    public UpdateBean selectTotalStatus(UpdateBean updateBean) {
        return farmMapper.selectTotalStatus(updateBean);
    }

    @Override
    public boolean selectJobMileageType(String did, String jobStartTime, String jobEndTime) {
        // Comparing from the constant side gives false when no job matches and the result is null,
        // rather than throwing while unboxing; a type of 2 also gives false.
        return Integer.valueOf(1).equals(farmMapper.selectJobMileageType(did, jobStartTime, jobEndTime));
    }

    @Override
    public int selectTotalPoints(String did, String jobStartTime, String jobEndTime) {
        Integer totalPoints = farmMapper.selectTotalPoints(did, jobStartTime, jobEndTime);
        // Null, when no row or no total is found, maps to 0 so the int return can't fail on
        // unboxing.
        return null == totalPoints ? 0 : totalPoints;
    }
}
