/*
 * Lacks Spark's count, topicAndPartition, equals, hashCode and create, and its toString text
 * differs from Spark's.
 */
package org.apache.spark.streaming.kafka;

import java.io.Serializable;

/**
 * Stand-in for the Kafka 0.8 stream's OffsetRange: the offsets [fromOffset, untilOffset) of one
 * partition that a batch read.
 */
public class OffsetRange implements Serializable {

    private final String topic;
    private final int partition;
    private final long fromOffset;
    private final long untilOffset;

    public OffsetRange(String topic, int partition, long fromOffset, long untilOffset) {
        this.topic = topic;
        this.partition = partition;
        this.fromOffset = fromOffset;
        this.untilOffset = untilOffset;
    }

    public String topic() {
        return topic;
    }

    public int partition() {
        return partition;
    }

    public long fromOffset() {
        return fromOffset;
    }

    public long untilOffset() {
        return untilOffset;
    }

    @Override
    public String toString() {
        return "OffsetRange(" + topic + "," + partition + "," + fromOffset + "," + untilOffset + ")";
    }
}
