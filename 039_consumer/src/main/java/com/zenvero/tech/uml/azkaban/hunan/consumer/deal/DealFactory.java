/*
 * Drains one message table for a given MyProcess. It reads the table's rows and hands each one to
 * the process. The process adds the uuids it has finished to a per-batch list, and those rows are
 * then removed or flagged. It reads again until a read brings no uuid that has not been seen. A
 * message that throws is logged and skipped, so the rest of its batch still runs.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.deal;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.uml.azkaban.hunan.consumer.mapper.BigDataMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.mapper.VehicleMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.MyProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl.JobProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DealFactory {
    Log log = LogFactory.get();
    BigDataMapper bigDataMapper;
    VehicleMapper vehicleMapper;

    public DealFactory(BigDataMapper bigDataMapper, VehicleMapper vehicleMapper) {
        this.bigDataMapper = bigDataMapper;
        this.vehicleMapper = vehicleMapper;
    }

    public void dealData(MyProcess process) {
        final String tableName = process.getTableName();
        log.info("开始");
        List<Message> messageList = vehicleMapper.selectAllMessage(tableName);
        // a message kept (or failing) comes back in the next read: the job ends when no new one does
        Set<String> seen = new HashSet<>();
        // Rows that repeat a uuid within one read are also dropped: of two rows with uuid X, only
        // the first is kept.
        messageList.removeIf(message -> !seen.add(message.getUuid()));
        // The loop ends when a read brings no message not seen before: handled rows drop out of
        // it, and rows left out of deleteList come back but are not handled again.
        while(CollUtil.isNotEmpty(messageList)){
            // A new list for each batch, so each delete or flag call touches only uuids finished
            // in that batch.
            List<String> deleteList = new ArrayList<>(messageList.size());
            for(Message message: messageList){
                try {
                    process.processMessage(message, deleteList);
                } catch (Exception e) {
                    // The exception is swallowed, so the row never enters deleteList and stays in
                    // the table, and the seen set keeps it from being retried in this run.
                    StaticLog.error(e);
                }
            }
            log.info("消息发送完成");
            if (deleteList.size() > 0) {
                //轨迹、图片、位置表直接删除，其余表只标记删除
                if (tableName.contains("trace") || tableName.contains("img") || tableName.contains("pos")) {
                    vehicleMapper.delete(tableName, deleteList);
                } else {
                    vehicleMapper.updateDelStatus(tableName, deleteList);
                }
            }
            log.info("清理数据完成");
            if(process instanceof JobProcess) {//更新作业统计信息
                JobProcess jp = (JobProcess) process;
                // Runs once per batch, after the delete or flag step.
                jp.updateStatistics();
            }
            log.info("处理:{},{}", tableName, messageList.size());
            messageList.clear();
            // Example: the first read gives A and B; A is handled and B throws. The next read
            // gives B and a new C, so the list becomes [C]. A later read giving only B leaves the
            // list empty and ends the loop.
            messageList = vehicleMapper.selectAllMessage(tableName);
            messageList.removeIf(message -> !seen.add(message.getUuid()));
            log.info("查询");
        }
    }

}
