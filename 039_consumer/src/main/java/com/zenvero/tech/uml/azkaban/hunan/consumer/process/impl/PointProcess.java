/*
 * Turns real-time position messages into text lines and sends them to Kafka topic US_GENERAL_NJ
 * without storing anything. processMessage parses the content as a JSON array of field maps and
 * passes each to processMap, which writes a fixed header plus the fields converted by Transform
 * into one shared StringBuilder, sends the result and clears the buffer. Because calls share that
 * buffer, they must not run at the same time.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.MyProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.KafkaUtil;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.Transform;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 处理实时位置点
 * <p>
 * 1. 将消息转换成旧格式发送到 kafka
 */

public class PointProcess implements MyProcess {

    KafkaUtil kafkaUtil;

    StringBuilder builder;

    ObjectMapper objectMapper;

    public static final String T_VEHICLE_POS = "t_vehicle_pos";

    public PointProcess(KafkaUtil kafkaUtil, ObjectMapper objectMapper) {
        this.kafkaUtil = kafkaUtil;
        this.builder = new StringBuilder();
        this.objectMapper = objectMapper;
    }

    /**
     * 处理消息,转换格式再发到 kafka  , 不保存数据
     *
     * @param map map 格式的消息
     */
    public void processMap(Map<String, String> map) throws RuntimeException, IOException {
        String did = map.get("VMEID");

        // The header uses the current clock, not a time from the message, and a missing VMEID is
        // appended as the text null.
        this.builder.append("SUBMIT$1$").append(did).append("$REALTIME$TIME:")
                .append(new DateTime().toString("yyyyMMddHHmmss"))
                .append(",gw:hunan,4040:0,2601:0");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Transform.transformData(entry, this.builder);
        }
        this.kafkaUtil.sendMessage("US_GENERAL_NJ", this.builder.toString());
        // Clearing after the send makes the next map start from an empty buffer.
        this.builder.delete(0, this.builder.length());
    }


    @Override
    public void processMessage(Message message, List<String> deleteList) throws RuntimeException, IOException {

        String content = message.getContent();
        if (StrUtil.isNotBlank(content)) {
            List<Map<String, String>> maps = this.objectMapper.readValue(content, new TypeReference<List<Map<String, String>>>() {
            });
            for (Map<String, String> map : maps) {
                this.processMap(map);
            }
            // The uuid is added only after every map was sent; an exception from parsing or
            // sending leaves it out, and blank content adds nothing.
            deleteList.add(message.getUuid());
        }

    }

    @Override
    public String getTableName() {
        return T_VEHICLE_POS;
    }
}
