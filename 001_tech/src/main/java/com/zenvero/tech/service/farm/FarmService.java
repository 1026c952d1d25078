package com.zenvero.tech.service.farm;

import com.zenvero.tech.bean.FarmWorkBean;
import com.zenvero.tech.bean.UpdateBean;

/**
 * The farm machines' jobs in MySQL farm_work, a row a job (did, start and end time).
 */
public interface FarmService {

    /**
     * Whether the job is stored already.
     */
    boolean selectRepeatJob(String did, String jobStartTime, String jobEndTime);

    void saveFarmWork(FarmWorkBean farmWorkBean);

    void updateFarmWork(FarmWorkBean farmWorkBean);

    /**
     * The did's jobs that ended in [startDay, endDay), summed.
     */
    UpdateBean selectTotalStatus(UpdateBean updateBean);

    /**
     * Whether the stored job's mileage was calculated from its trail (type 1) rather than reported.
     */
    boolean selectJobMileageType(String did, String jobStartTime, String jobEndTime);

    /**
     * The stored job's trail point count, 0 when there is none.
     */
    int selectTotalPoints(String did, String jobStartTime, String jobEndTime);
}
