package kafka.serializer;

/**
 * Stand-in for Kafka 0.8's Decoder: turns a message's bytes into an object.
 */
public interface Decoder<T> {

    T fromBytes(byte[] bytes);
}
