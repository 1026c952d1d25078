package org.apache.spark.streaming.kafka;

import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.Decoder;

import org.apache.spark.api.java.function.Function;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

import scala.reflect.ClassTag;
import scala.reflect.ClassTag$;

/**
 * Stand-in for the Kafka 0.8 direct stream's KafkaUtils, reading Kafka with kafka-clients.
 */
public class KafkaUtils {

    private KafkaUtils() {
    }

    /**
     * A stream whose batches read the given partitions from the given offsets on, each batch up to
     * the partitions' latest offsets (at most spark.streaming.kafka.maxRatePerPartition records a
     * second of the batch when that is set), decoding each message with the value decoder class and
     * turning it into a record with messageHandler (no caller reads keys, so they are not decoded).
     * Each batch RDD implements HasOffsetRanges.
     */
    public static <K, V, KD extends Decoder<K>, VD extends Decoder<V>, R> JavaInputDStream<R> createDirectStream(
            JavaStreamingContext jssc, Class<K> keyClass, Class<V> valueClass, Class<KD> keyDecoderClass,
            Class<VD> valueDecoderClass, Class<R> recordClass, Map<String, String> kafkaParams,
            Map<TopicAndPartition, Long> fromOffsets, Function<MessageAndMetadata<K, V>, R> messageHandler) {
        ClassTag<R> recordTag = ClassTag$.MODULE$.apply(recordClass);
        DirectKafkaInputDStream<K, V, R> stream = new DirectKafkaInputDStream<>(jssc.ssc(), kafkaParams, fromOffsets,
                valueDecoderClass, messageHandler, recordTag);
        return new JavaInputDStream<>(stream, recordTag);
    }
}
