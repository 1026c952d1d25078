/*
 * Implements the farm job service by passing each call straight to the injected FarmWorkMapper and
 * returning its result unchanged, with no validation, caching or transaction handling of its own.
 */
package com.zenvero.tech.hn.service.impl;

import com.zenvero.tech.hn.entity.CountyInfo;
import com.zenvero.tech.hn.entity.FarmWork;
import com.zenvero.tech.hn.entity.JobTypeOrArea;
import com.zenvero.tech.hn.mapper.FarmWorkMapper;
import com.zenvero.tech.hn.params.JobListParams;
import com.zenvero.tech.hn.params.JobStatInfoParams;
import com.zenvero.tech.hn.service.FarmWorkService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FarmWorkServiceImpl implements FarmWorkService {
    /**
     * Injected by Spring; because of the mapper's DS annotation, every delegated call runs against
     * the farm data source.
     */
    @Autowired
    private FarmWorkMapper farmWorkMapper;

    @Override
    public List<FarmWork> getJobListByDidsAndJobDate(JobListParams params) {
        // Empty filter fields skip their SQL clause inside the mapper, so partly filled parameter
        // objects are passed on as they are.
        return farmWorkMapper.getJobListByDidsAndJobDate(params);
    }

    @Override
    public Map<String, Object> getJobStatByDidsAndTime(JobStatInfoParams params) {
        return farmWorkMapper.getJobStatByDidsAndTime(params);
    }

    @Override
    public int countJobTypeByDid(String did, int jobType, int jobEquipment) {
        return farmWorkMapper.countJobTypeByDid(did, jobType, jobEquipment);
    }

    @Override
    public List<CountyInfo> selectAllCounty() {
        return farmWorkMapper.selectAllCounty();
    }

    @Override
    public List<JobTypeOrArea> getJobTypeOrArea(List<String> didList, String jobStartTime, String jobEndTime) {
        // The caller supplies the time bounds in a form the database can compare with jobEndTime.
        return farmWorkMapper.getJobTypeOrArea(didList, jobStartTime, jobEndTime);
    }

}
