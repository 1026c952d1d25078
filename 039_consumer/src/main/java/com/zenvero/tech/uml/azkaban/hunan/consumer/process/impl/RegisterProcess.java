/*
 * Consumes registration messages by parsing the content as one JSON object and then marking the
 * message for deletion, since processMap does nothing with the fields. Blank content leaves the
 * message in place.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.MyProcess;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class RegisterProcess implements MyProcess {

    ObjectMapper objectMapper;

    public static final String T_REG_VME = "t_reg_vme";

    public RegisterProcess(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void processMap(Map<String, String> map) throws RuntimeException, IOException {
        // 注册消息不做处理
    }


    @Override
    public void processMessage(Message message, List<String> deleteList) throws RuntimeException, IOException {
        String content = message.getContent();
        if (StrUtil.isNotBlank(content)) {
            // The content must be a single JSON object here, unlike the array the other processors
            // read.
            Map<String, String> map = this.objectMapper.readValue(content, new TypeReference<Map<String, String>>() {
            });
            this.processMap(map);
            // Only reached when parsing succeeded.
            deleteList.add(message.getUuid());
        }
    }

    @Override
    public String getTableName() {
        return T_REG_VME;
    }
}
