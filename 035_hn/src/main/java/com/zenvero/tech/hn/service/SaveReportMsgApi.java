/*
 * Declares the persistence calls for reported device messages: six saves of a JsonEntity, an edit
 * record for a did with its operator, and two read queries.
 */
package com.zenvero.tech.hn.service;

import com.zenvero.tech.hn.entity.JsonEntity;

import java.util.List;

public interface SaveReportMsgApi {
    int saveRegVME(JsonEntity message);
    int saveJobImg(JsonEntity message);
    int saveVehiclePos(JsonEntity message);
    int saveVehicleJob(JsonEntity message);
    int saveVehicleTrace(JsonEntity message);
    int saveJobPlot(JsonEntity message);
    int saveRegEdit(String did,String json,String operator);
    List<JsonEntity> getAllVme();
    List<JsonEntity> getAllTransferByDid(String did);
}
