/*
 * Receives each micro-batch RDD of Kafka message values for processing.
 */
package com.zenvero.tech.sparkTool;

import org.apache.spark.api.java.JavaRDD;

public interface KafkaRDDProcessCallback {
    void execute(JavaRDD<String> kafkaRDD);
}
