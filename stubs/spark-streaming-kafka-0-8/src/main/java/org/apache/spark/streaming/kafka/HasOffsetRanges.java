package org.apache.spark.streaming.kafka;

/**
 * Stand-in for the Kafka 0.8 stream's HasOffsetRanges: each batch RDD of the direct stream
 * tells which offsets it read.
 */
public interface HasOffsetRanges {

    OffsetRange[] offsetRanges();
}
