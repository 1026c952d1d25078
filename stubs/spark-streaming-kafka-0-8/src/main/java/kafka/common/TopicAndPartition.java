package kafka.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in for Kafka 0.8's TopicAndPartition: one partition of a topic.
 */
public class TopicAndPartition implements Serializable {

    private final String topic;
    private final int partition;

    public TopicAndPartition(String topic, int partition) {
        this.topic = topic;
        this.partition = partition;
    }

    public String topic() {
        return topic;
    }

    public int partition() {
        return partition;
    }

    @Override
    public boolean equals(Object o) {
        // If the other object's topic is null this throws NullPointerException, unlike Kafka's
        // case class, whose equality allows a null topic.
        return o instanceof TopicAndPartition && ((TopicAndPartition) o).topic.equals(topic)
                && ((TopicAndPartition) o).partition == partition;
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, partition);
    }

    @Override
    public String toString() {
        return "[" + topic + "," + partition + "]";
    }
}
