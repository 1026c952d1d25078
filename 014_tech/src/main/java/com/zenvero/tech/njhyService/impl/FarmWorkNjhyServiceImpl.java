/*
 * Spring service that passes a job start time and a longitude/latitude bounding box to
 * FarmWorkNjhyMapper to fetch matching work tasks. The class-level @Transactional wraps each call
 * in a transaction.
 */
package com.zenvero.tech.njhyService.impl;

import com.zenvero.tech.bean.FarmWorkTask;
import com.zenvero.tech.njhyMapper.FarmWorkNjhyMapper;
import com.zenvero.tech.njhyService.FarmWorkNjhyService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 获取作业service
 */
@Service
@Transactional
public class FarmWorkNjhyServiceImpl implements FarmWorkNjhyService {

    @Autowired
    private FarmWorkNjhyMapper farmWorkNjhyMapper;

    @Override
    public List<FarmWorkTask> selectWorkTask(String jobStartTime, Double maxLon, Double minLon, Double maxLat, Double minLat) {
        // Arguments are passed by position: maxLon becomes rightLon, minLon leftLon, maxLat topLat
        // and minLat bottomLat, so the argument order here must match the mapper's parameter
        // order.
        return farmWorkNjhyMapper.selectWorkTask(jobStartTime, maxLon, minLon, maxLat, minLat);
    }
}
