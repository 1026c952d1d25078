/*
 * Unlike Spark's 0.8 KafkaRDD, partitions hold only an index with no preferred host, count and
 * isEmpty read Kafka instead of being answered from the offset ranges, and keys are not decoded.
 */
package org.apache.spark.streaming.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kafka.message.MessageAndMetadata;
import kafka.serializer.Decoder;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.spark.Partition;
import org.apache.spark.SparkContext;
import org.apache.spark.TaskContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.rdd.RDD;

import scala.collection.JavaConverters;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.immutable.Nil$;
import scala.reflect.ClassTag;

/**
 * One batch of the stand-in's direct stream: a partition per offset range, each read from Kafka
 * when the partition is computed.
 */
class KafkaRDD<K, V, R> extends RDD<R> implements HasOffsetRanges {

    private static final long READ_TIMEOUT_MS = 120_000;

    private final HashMap<String, String> kafkaParams;
    private final OffsetRange[] offsetRanges;
    private final Class<? extends Decoder<V>> valueDecoderClass;
    private final Function<MessageAndMetadata<K, V>, R> messageHandler;

    @SuppressWarnings("unchecked")
    KafkaRDD(SparkContext sc, HashMap<String, String> kafkaParams, OffsetRange[] offsetRanges,
             Class<? extends Decoder<V>> valueDecoderClass,
             Function<MessageAndMetadata<K, V>, R> messageHandler, ClassTag<R> recordTag) {
        super(sc, (Seq) Nil$.MODULE$, recordTag);
        this.kafkaParams = kafkaParams;
        this.offsetRanges = offsetRanges;
        this.valueDecoderClass = valueDecoderClass;
        this.messageHandler = messageHandler;
    }

    @Override
    public OffsetRange[] offsetRanges() {
        return offsetRanges;
    }

    @Override
    public Partition[] getPartitions() {
        Partition[] partitions = new Partition[offsetRanges.length];
        for (int i = 0; i < partitions.length; i++) {
            partitions[i] = new RangePartition(i);
        }
        return partitions;
    }

    private static final class RangePartition implements Partition {

        private final int index;

        RangePartition(int index) {
            this.index = index;
        }

        @Override
        public int index() {
            return index;
        }

        @Override
        public int hashCode() {
            return index;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof RangePartition && ((RangePartition) other).index == index;
        }
    }

    @Override
    public Iterator<R> compute(Partition split, TaskContext context) {
        OffsetRange range = offsetRanges[split.index()];
        List<R> records = new ArrayList<>();
        // A range that starts past its end gives no records here; Spark's KafkaRDD fails an
        // assertion instead.
        if (range.fromOffset() >= range.untilOffset()) {
            return JavaConverters.asScalaIterator(records.iterator());
        }
        try (KafkaConsumer<byte[], byte[]> consumer = DirectKafkaInputDStream.consumer(kafkaParams)) {
            Decoder<V> valueDecoder = valueDecoderClass.getDeclaredConstructor().newInstance();
            TopicPartition partition = new TopicPartition(range.topic(), range.partition());
            consumer.assign(Collections.singletonList(partition));
            consumer.seek(partition, range.fromOffset());
            long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
            long next = range.fromOffset();
            while (next < range.untilOffset()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("could not read " + range + " from Kafka; got up to " + next);
                }
                // Every record of the range is gathered into the list before returning, not
                // fetched lazily as Spark's iterator does.
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    if (record.offset() >= range.untilOffset()) {
                        break;
                    }
                    records.add(messageHandler.call(new MessageAndMetadata<>(record.topic(),
                            valueDecoder.fromBytes(record.value()))));
                    next = record.offset() + 1;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return JavaConverters.asScalaIterator(records.iterator());
    }
}
