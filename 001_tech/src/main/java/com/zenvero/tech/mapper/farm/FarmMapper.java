/*
 * Declares the queries and writes on farm job records: counting a device's jobs in a time window,
 * inserting or updating a job, and reading its status, mileage type and point total.
 */
package com.zenvero.tech.mapper.farm;

import com.zenvero.tech.bean.FarmWorkBean;
import com.zenvero.tech.bean.UpdateBean;

public interface FarmMapper {

    int selectJobCount(String did, String jobStartTime, String jobEndTime);

    void insertFarmWork(FarmWorkBean farmWorkBean);

    void updateFarmWork(FarmWorkBean farmWorkBean);

    UpdateBean selectTotalStatus(UpdateBean updateBean);

    Integer selectJobMileageType(String did, String jobStartTime, String jobEndTime);

    Integer selectTotalPoints(String did, String jobStartTime, String jobEndTime);
}
