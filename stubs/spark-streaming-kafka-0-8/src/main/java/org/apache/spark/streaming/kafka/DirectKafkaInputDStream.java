/*
 * Unlike Spark's 0.8 direct stream, compute reports no input info to the scheduler, keeps no
 * offsets in checkpoint data and ignores backpressure; each batch simply takes the gap from the
 * stored offsets up to the end offsets.
 */
package org.apache.spark.streaming.kafka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.Decoder;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.rdd.RDD;
import org.apache.spark.streaming.StreamingContext;
import org.apache.spark.streaming.Time;
import org.apache.spark.streaming.dstream.InputDStream;

import scala.Option;
import scala.reflect.ClassTag;

/**
 * The stand-in's direct stream: each batch is a KafkaRDD over the offsets from where the last batch
 * stopped up to the latest ones.
 */
class DirectKafkaInputDStream<K, V, R> extends InputDStream<R> {

    private final HashMap<String, String> kafkaParams;
    private final Map<TopicAndPartition, Long> currentOffsets;
    private final Class<? extends Decoder<V>> valueDecoderClass;
    private final Function<MessageAndMetadata<K, V>, R> messageHandler;
    private final ClassTag<R> recordTag;
    private transient KafkaConsumer<byte[], byte[]> consumer;

    DirectKafkaInputDStream(StreamingContext ssc, Map<String, String> kafkaParams,
                            Map<TopicAndPartition, Long> fromOffsets, Class<? extends Decoder<V>> valueDecoderClass,
                            Function<MessageAndMetadata<K, V>, R> messageHandler, ClassTag<R> recordTag) {
        super(ssc, recordTag);
        this.kafkaParams = new HashMap<>(kafkaParams);
        this.currentOffsets = new HashMap<>(fromOffsets);
        this.valueDecoderClass = valueDecoderClass;
        this.messageHandler = messageHandler;
        this.recordTag = recordTag;
    }

    /**
     * The params must hold bootstrap.servers for KafkaConsumer, while Spark's 0.8 stream also
     * accepts metadata.broker.list to find the brokers.
     */
    static KafkaConsumer<byte[], byte[]> consumer(Map<String, String> kafkaParams) {
        Map<String, Object> config = new HashMap<>(kafkaParams);
        config.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);
        config.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);
        config.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        return new KafkaConsumer<>(config);
    }

    @Override
    public void start() {
    }

    @Override
    public synchronized void stop() {
        if (consumer != null) {
            consumer.close();
            consumer = null;
        }
    }

    @Override
    public synchronized Option<RDD<R>> compute(Time validTime) {
        if (consumer == null) {
            consumer = consumer(kafkaParams);
        }
        List<TopicPartition> partitions = new ArrayList<>();
        currentOffsets.keySet().forEach(tp -> partitions.add(new TopicPartition(tp.topic(), tp.partition())));
        Map<TopicPartition, Long> latest = consumer.endOffsets(partitions);
        long maxRate = context().sparkContext().getConf().getLong("spark.streaming.kafka.maxRatePerPartition", 0);
        long maxPerBatch = maxRate * slideDuration().milliseconds() / 1000;
        List<OffsetRange> ranges = new ArrayList<>();
        for (Map.Entry<TopicAndPartition, Long> entry : currentOffsets.entrySet()) {
            TopicAndPartition tp = entry.getKey();
            long from = entry.getValue();
            long until = Math.max(from, latest.get(new TopicPartition(tp.topic(), tp.partition())));
            if (maxPerBatch > 0) {
                until = Math.min(until, from + maxPerBatch);
            }
            ranges.add(new OffsetRange(tp.topic(), tp.partition(), from, until));
            entry.setValue(until);
        }
        return Option.apply(new KafkaRDD<>(context().sparkContext(), kafkaParams, ranges.toArray(new OffsetRange[0]),
                valueDecoderClass, messageHandler, recordTag));
    }
}
