/*
 * Implements SaveReportMsgApi as a thin Spring service. Each method hands its arguments unchanged
 * to the VehicleMapper method of the same name and returns that result as is, with no checks or
 * conversion of its own.
 */
package com.zenvero.tech.hn.service.impl;

import com.zenvero.tech.hn.entity.JsonEntity;
import com.zenvero.tech.hn.mapper.VehicleMapper;
import com.zenvero.tech.hn.service.SaveReportMsgApi;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveReportMsgImpl implements SaveReportMsgApi {
/**
 * Injected by Spring, and every method dereferences it, so the class works only as a managed bean.
 */
@Autowired
VehicleMapper vehicleMapper;
    @Override
    public int saveRegVME(JsonEntity entity) {
        return vehicleMapper.saveRegVME(entity);
    }

    @Override
    public int saveJobImg(JsonEntity entity) {
        return vehicleMapper.saveJobImg(entity);
    }

    @Override
    public int saveVehiclePos(JsonEntity entity) {
        return vehicleMapper.saveVehiclePos(entity);
    }

    @Override
    public int saveVehicleJob(JsonEntity entity) {
        return vehicleMapper.saveVehicleJob(entity);
    }

    @Override
    public int saveVehicleTrace(JsonEntity entity) {
        return vehicleMapper.saveVehicleTrace(entity);
    }

    @Override
    public int saveJobPlot(JsonEntity entity) {
        return vehicleMapper.saveJobPlot(entity);
    }

    @Override
    public int saveRegEdit(String did,String json,String operator) {
        return vehicleMapper.saveRegEdit(did, json,operator);
    }
    @Override
    public List<JsonEntity> getAllVme() {
        return vehicleMapper.getAllVme();
    }
    @Override
    public List<JsonEntity> getAllTransferByDid(String did) {
        return vehicleMapper.getAllTransferByDid(did);
    }
}
