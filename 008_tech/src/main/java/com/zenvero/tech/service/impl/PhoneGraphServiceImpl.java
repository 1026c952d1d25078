/*
 * Spring service that passes every updateStatus call straight to BigdataMapper with no checks or
 * changes; the mapper is injected through the constructor and never reassigned.
 */
package com.zenvero.tech.service.impl;

import com.zenvero.tech.mapper.BigdataMapper;
import com.zenvero.tech.service.PhoneGraphService;

import org.springframework.stereotype.Service;

@Service
public class PhoneGraphServiceImpl implements PhoneGraphService {

    final BigdataMapper bigdataMapper;

    public PhoneGraphServiceImpl(BigdataMapper bigdataMapper) {
        this.bigdataMapper = bigdataMapper;
    }

    @Override
    public void updateStatus(String did, String commandNo, String imageName, int status, String content) {
        bigdataMapper.updateStatus(did, commandNo, imageName, status, content);
    }
}
