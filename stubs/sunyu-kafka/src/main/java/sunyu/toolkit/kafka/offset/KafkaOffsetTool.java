/*
 * Reads a consumer group's offsets for a list of topics and writes them back. Partitions and their
 * earliest and latest offsets come from a Kafka consumer. The group's stored positions come from
 * ZooKeeper nodes that hold each offset as decimal text, and a partition without a node takes its
 * earliest offset.
 */
package sunyu.toolkit.kafka.offset;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.common.TopicAndPartition;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Stand-in for the sunyu toolkit's KafkaOffsetTool: a consumer group's offsets for the given
 * topics (comma-separated), kept in ZooKeeper under /consumers/&lt;group&gt;/offsets/&lt;topic&gt;/&lt;partition&gt;.
 */
public class KafkaOffsetTool {

    private final String groupId;
    private final List<String> topics = new ArrayList<>();
    private final CuratorFramework zookeeper;
    private final KafkaConsumer<byte[], byte[]> consumer;

    public KafkaOffsetTool(String zookeeper, String brokers, String topics, String groupId) {
        this.groupId = groupId;
        for (String topic : topics.split(",")) {
            if (!topic.trim().isEmpty()) {
                this.topics.add(topic.trim());
            }
        }
        this.zookeeper = CuratorFrameworkFactory.newClient(zookeeper, new ExponentialBackoffRetry(1000, 3));
        this.zookeeper.start();
        Properties config = new Properties();
        config.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, brokers);
        config.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);
        config.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);
        this.consumer = new KafkaConsumer<>(config);
    }

    private String path(String topic, int partition) {
        return "/consumers/" + groupId + "/offsets/" + topic + "/" + partition;
    }

    private synchronized List<TopicPartition> partitions() {
        List<TopicPartition> partitions = new ArrayList<>();
        for (String topic : topics) {
            for (PartitionInfo info : consumer.partitionsFor(topic)) {
                partitions.add(new TopicPartition(topic, info.partition()));
            }
        }
        return partitions;
    }

    private static Map<TopicAndPartition, Long> toOffsets(Map<TopicPartition, Long> offsets) {
        Map<TopicAndPartition, Long> result = new HashMap<>();
        offsets.forEach((tp, offset) -> result.put(new TopicAndPartition(tp.topic(), tp.partition()), offset));
        return result;
    }

    public synchronized Map<TopicAndPartition, Long> getEarliestOffset() {
        return toOffsets(consumer.beginningOffsets(partitions()));
    }

    public synchronized Map<TopicAndPartition, Long> getLatestOffset() {
        return toOffsets(consumer.endOffsets(partitions()));
    }

    /**
     * The group's stored offset of each partition of the topics; a partition with none stored starts
     * at its earliest offset.
     */
    public synchronized Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = getEarliestOffset();
        try {
            for (Map.Entry<TopicAndPartition, Long> entry : offsets.entrySet()) {
                String path = path(entry.getKey().topic(), entry.getKey().partition());
                if (zookeeper.checkExists().forPath(path) != null) {
                    entry.setValue(Long.parseLong(new String(zookeeper.getData().forPath(path), StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the offsets of group " + groupId, e);
        }
        return offsets;
    }

    /**
     * Moves, in the given map, each offset outside the partition's [earliest, latest] to the nearer end.
     */
    public synchronized void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        Map<TopicAndPartition, Long> earliest = getEarliestOffset();
        Map<TopicAndPartition, Long> latest = getLatestOffset();
        for (Map.Entry<TopicAndPartition, Long> entry : offsets.entrySet()) {
            Long low = earliest.get(entry.getKey());
            Long high = latest.get(entry.getKey());
            if (low != null && entry.getValue() < low) {
                entry.setValue(low);
            } else if (high != null && entry.getValue() > high) {
                entry.setValue(high);
            }
        }
    }

    public void writeOffset(String topic, int partition, long untilOffset) {
        String path = path(topic, partition);
        byte[] data = String.valueOf(untilOffset).getBytes(StandardCharsets.UTF_8);
        try {
            if (zookeeper.checkExists().forPath(path) == null) {
                zookeeper.create().creatingParentsIfNeeded().forPath(path, data);
            } else {
                zookeeper.setData().forPath(path, data);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot write the offset of " + topic + "/" + partition, e);
        }
    }
}
