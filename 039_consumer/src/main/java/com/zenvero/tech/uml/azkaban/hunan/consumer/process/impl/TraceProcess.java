/*
 * Forwards vehicle trace messages to Kafka topic US_GENERAL_NJ in the same text format the
 * position processor uses. processMessage parses the content as a JSON array of field maps;
 * processMap builds one line per map in a shared StringBuilder from a fixed header and the fields
 * converted by Transform, then sends it together with the VMEID. Calls share that buffer, so they
 * must not run at the same time.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.MyProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.KafkaUtil;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.Transform;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TraceProcess implements MyProcess {

    KafkaUtil kafkaUtil;

    StringBuilder builder;

    ObjectMapper objectMapper;

    Log log = LogFactory.get();


    public static final String T_VEHICLE_TRACE = "t_vehicle_trace";

    public TraceProcess(KafkaUtil kafkaUtil, ObjectMapper objectMapper) {
        this.kafkaUtil = kafkaUtil;
        this.builder = new StringBuilder();
        this.objectMapper = objectMapper;
    }

    private void processMap(Map<String, String> map) throws RuntimeException, IOException {
        String did = map.get("VMEID");

        // The timestamp is taken from the current clock, and a missing VMEID is appended as the
        // text null.
        this.builder.append("SUBMIT$1$").append(did).append("$REALTIME$TIME:")
                .append(new DateTime().toString("yyyyMMddHHmmss"))
                .append(",gw:hunan,4040:0,2601:0");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Transform.transformData(entry, this.builder);
        }

        String line = this.builder.toString();
        // This clears the shared buffer so the next map starts empty, also when the send fails.
        this.builder.delete(0, this.builder.length());
        // Unlike the position processor, this passes the device id as an extra argument to
        // sendMessage.
        this.kafkaUtil.sendMessage("US_GENERAL_NJ", did, line);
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
            // The uuid is added only after every map was handled; a parse or send exception leaves
            // it out, and blank content adds nothing.
            deleteList.add(message.getUuid());
        }
    }

    @Override
    public String getTableName() {
        return T_VEHICLE_TRACE;
    }
}
