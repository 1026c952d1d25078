package com.zenvero.tech.test;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/** The services that stubs/services/start runs, as the tests feed and read them. */
public final class Services {

    public static final String KAFKA = "127.0.0.1:9092";
    private static final Path STATE = Path.of(System.getenv().getOrDefault("STATE", "/var/tmp/tech-services"));

    /** Sends the lines to the topic, as the platform does, and waits until Kafka has them. */
    public static void send(String topic, String... lines) throws Exception {
        Properties config = new Properties();
        config.put("bootstrap.servers", KAFKA);
        config.put("key.serializer", StringSerializer.class.getName());
        config.put("value.serializer", StringSerializer.class.getName());
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(config)) {
            for (String line : lines) {
                producer.send(new ProducerRecord<>(topic, line)).get();
            }
        }
    }

    /** Every message of the topic now, key and value, oldest first. */
    public static List<ConsumerRecord<String, String>> messages(String topic) {
        Properties config = new Properties();
        config.put("bootstrap.servers", KAFKA);
        config.put("key.deserializer", StringDeserializer.class.getName());
        config.put("value.deserializer", StringDeserializer.class.getName());
        List<ConsumerRecord<String, String>> messages = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config)) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                    .map(info -> new TopicPartition(topic, info.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            while (partitions.stream().anyMatch(partition -> consumer.position(partition) < end.get(partition))) {
                consumer.poll(Duration.ofMillis(500)).forEach(messages::add);
            }
        }
        return messages;
    }

    /** The bodies of the requests to the path that the http-services stand-in recorded, oldest first. */
    public static List<JSONObject> httpRequests(String path) {
        Path log = STATE.resolve("http-services/requests.log");
        try {
            if (!Files.exists(log)) {
                return Collections.emptyList();
            }
            return Files.readAllLines(log, StandardCharsets.UTF_8).stream().map(JSONObject::parseObject)
                    .filter(request -> path.equals(request.getString("path")))
                    .map(request -> JSONObject.parseObject(request.getString("body"))).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Services() {
    }
}
