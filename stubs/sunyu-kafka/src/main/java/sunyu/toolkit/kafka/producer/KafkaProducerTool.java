package sunyu.toolkit.kafka.producer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Stand-in for the sunyu toolkit's KafkaProducerTool: sends string messages through a spring-kafka
 * KafkaTemplate (relocated under "kafka.producer." in this module's jar).
 */
public class KafkaProducerTool {

    private final DefaultKafkaProducerFactory<String, String> factory;
    private final KafkaTemplate<String, String> template;

    public KafkaProducerTool(String brokers) {
        Map<String, Object> config = new HashMap<>();
        config.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, brokers);
        config.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        config.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        factory = new DefaultKafkaProducerFactory<>(config);
        template = new KafkaTemplate<>(factory);
        // what was sent is delivered, and its callbacks run, before the JVM ends
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    /**
     * Sends what is still buffered and closes the producer (Spring calls it when the context that
     * holds the tool as a bean closes).
     */
    public void close() {
        factory.destroy();
    }

    public void send(String topic, String value, ListenableFutureCallback<SendResult<String, String>> callback) {
        template.send(topic, value).addCallback(callback);
    }

    public void send(String topic, String key, String value, ListenableFutureCallback<SendResult<String, String>> callback) {
        template.send(topic, key, value).addCallback(callback);
    }

    /**
     * Sends and waits for Kafka's answer at most the given time.
     */
    public SendResult<String, String> send(String topic, String key, String value, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return template.send(topic, key, value).get(timeout, unit);
    }
}
