package kafka.message;

/**
 * Stand-in for Kafka 0.8's MessageAndMetadata: a decoded message and the topic it came from.
 */
public class MessageAndMetadata<K, V> {

    private final String topic;
    private final V message;

    public MessageAndMetadata(String topic, V message) {
        this.topic = topic;
        this.message = message;
    }

    public String topic() {
        return topic;
    }

    public V message() {
        return message;
    }
}
