package com.zenvero.tech.uml.azkaban.hunan.consumer.util;

import cn.hutool.log.StaticLog;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;

import org.springframework.stereotype.Component;

import sunyu.toolkit.kafka.producer.KafkaProducerTool;

@Component
public class KafkaUtil {
    KafkaProducerTool kafkaProducerTool;

    public KafkaUtil(KafkaProducerTool kafkaProducerTool) {
        this.kafkaProducerTool = kafkaProducerTool;
    }

    /**
     * 发送kafka消息
     *
     * @param topic     主题
     * @param message   消息
     */
    public void sendMessage(String topic, String message) {
        StaticLog.debug("发送 kafka 消息,主题:{},数据:{}", topic, message);
        // Sends asynchronously. Both callbacks are empty, so a failed send is neither logged nor
        // reported to the caller.
        kafkaProducerTool.send(topic, message, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {
            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {
            }
        });
    }


    /**
     * 发送kafka消息
     *
     * @param topic     主题
     * @param did       设备号
     * @param message   消息
     */
    public void sendMessage(String topic, String did, String message) {
        StaticLog.debug("发送 kafka 消息,主题:{},数据:{}", topic, message);
        try {
            // did is passed as the message key. Waits at most 100 ms for the result. Any failure
            // is thrown to the caller as an unchecked exception.
            kafkaProducerTool.send(topic, did, message, 100L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("kafka 消息发送被中断", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("kafka 消息发送失败", e);
        } catch (TimeoutException e) {
            throw new IllegalStateException("kafka 消息发送超时", e);
        }
    }


}
