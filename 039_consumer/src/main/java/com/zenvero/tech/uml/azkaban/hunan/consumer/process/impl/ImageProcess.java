/*
 * Parses a message's JSON content as a list of string maps and writes each image record that has a
 * device id, a time and image data to HBase. The row key is built from the device id and the
 * converted time. processMessage drives the loop over the maps. The message's uuid joins the
 * delete list only after every map is handled without an exception, so a failure anywhere leaves
 * the message out of that list.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.MyProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.HbaseConstant;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.HbaseUtil;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.Transform;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageProcess implements MyProcess {

    HbaseUtil hbaseUtil;
    ObjectMapper objectMapper;

    public static final String T_JOB_IMG = "t_job_img";

    public ImageProcess(HbaseUtil hbaseUtil, ObjectMapper objectMapper) {
        this.hbaseUtil = hbaseUtil;
        this.objectMapper = objectMapper;
    }

    public void processMap(Map<String, String> map) throws RuntimeException, IOException {
        String did = map.get("VMEID");
        String gpsTime = map.get("PTime");
        String imgData = map.get("ImgCtx");
        String imgLen = map.get("ImgLen");
        // Records with a blank VMEID, PTime or ImgCtx are skipped without any log; ImgLen may be
        // blank and is stored as given.
        if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(gpsTime) && StrUtil.isNotBlank(imgData)) {
            Map<String, String> infoMap = new HashMap<>();
            infoMap.put("did", did);
            //UTC时间转换
            gpsTime = Transform.transformUTCDate(gpsTime);
            // If the converted time comes back blank, the record is dropped and nothing is
            // written.
            if (StrUtil.isNotBlank(gpsTime)) {
                infoMap.put("uploadTime", gpsTime);
                //图片格式   data:image/jpeg;
                String imgPrefix = imgData.substring(0, imgData.indexOf(','));
                infoMap.put("imgPrefix", imgPrefix);
                //图片格式 jpeg
                String imgType = imgPrefix.substring(imgPrefix.indexOf('/') + 1, imgPrefix.indexOf(';'));
                infoMap.put("imgType", imgType);
                //内容  data:image/jpeg;dkljfoijferie
                infoMap.put("content", imgData);
                //图片大小 长度
                infoMap.put("imgLen", imgLen);
                hbaseUtil.appendData(HbaseUtil.SaveDataEnum.IMAGE,
                        HbaseConstant.getImageRowKey(did, gpsTime),
                        infoMap);
            }
        }

    }

    @Override
    public void processMessage(Message message, List<String> deleteList) throws RuntimeException, IOException {
        String content = message.getContent();
        // Blank content returns early, and the message is not added to deleteList.
        if (!StrUtil.isNotBlank(content)) {
            return;
        }
        List<Map<String, String>> maps = objectMapper.readValue(content,
                new TypeReference<List<Map<String, String>>>() {
                });
        for (Map<String, String> map : maps) {
            processMap(map);
        }
        deleteList.add(message.getUuid());
    }

    @Override
    public String getTableName() {
        return T_JOB_IMG;
    }


}
