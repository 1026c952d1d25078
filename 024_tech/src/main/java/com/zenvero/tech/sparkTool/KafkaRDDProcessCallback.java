/*
 * Receives each batch's Kafka RDD; that batch's offsets are stored only after it returns.
 */
package com.zenvero.tech.sparkTool;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.JavaRDD;

public interface KafkaRDDProcessCallback {
    void execute(JavaRDD<ConsumerRecord<String, String>> kafkaRDD);
}
