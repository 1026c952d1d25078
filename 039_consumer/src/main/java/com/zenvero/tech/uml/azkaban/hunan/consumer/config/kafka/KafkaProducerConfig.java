/*
 * Exposes one KafkaProducerTool bean built from the spring.kafka.producer.bootstrap-servers
 * property, whose string is passed on exactly as read.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.config.kafka;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sunyu.toolkit.kafka.producer.KafkaProducerTool;

@Configuration
public class KafkaProducerConfig {
    @Value("${spring.kafka.producer.bootstrap-servers}")
    String address;
    @Bean
    public KafkaProducerTool kafkaProducerTool(){
        return new KafkaProducerTool(address);
    }
}
