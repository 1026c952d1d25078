/*
 * Declares the farm job operations callers use, each one matching a FarmWorkMapper query with the
 * same parameters and result type, so callers depend on this contract rather than on the mapper.
 */
package com.zenvero.tech.hn.service;

import com.zenvero.tech.hn.entity.CountyInfo;
import com.zenvero.tech.hn.entity.FarmWork;
import com.zenvero.tech.hn.entity.JobTypeOrArea;
import com.zenvero.tech.hn.params.JobListParams;
import com.zenvero.tech.hn.params.JobStatInfoParams;

import java.util.List;
import java.util.Map;

public interface FarmWorkService {
    List<FarmWork> getJobListByDidsAndJobDate(JobListParams params);

    Map<String, Object> getJobStatByDidsAndTime(JobStatInfoParams params);

    int countJobTypeByDid(String did, int jobType, int jobEquipment);

    List<CountyInfo> selectAllCounty();

    List<JobTypeOrArea> getJobTypeOrArea(List<String> didList, String jobStartTime, String jobEndTime);
}
