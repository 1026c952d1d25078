package com.zenvero.tech.test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/** The services that stubs/services/start runs, as the tests feed and read them. */
public final class Services {

    public static final String KAFKA = "127.0.0.1:9092";
    public static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/";
    private static final Path STATE = Path.of(System.getenv().getOrDefault("STATE", "/var/tmp/tech-services"));

    /** Loads the module's schema-farm.sql, schema-bigdata.sql (when it has them) and schema.sql into MariaDB, as the launcher does. */
    public static void loadSchema() throws Exception {
        for (String file : new String[]{"/schema-farm.sql", "/schema-bigdata.sql", "/schema.sql"}) {
            try (InputStream in = Services.class.getResourceAsStream(file);
                 Connection connection = DriverManager.getConnection(MYSQL + "?allowMultiQueries=true", "root", "");
                 Statement statement = connection.createStatement()) {
                if (in != null) {
                    statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** Makes the module's tdengine.sql (databases and super tables) through the TDengine stand-in, as the launcher does. */
    public static void loadTdengine() throws Exception {
        try (InputStream in = Services.class.getResourceAsStream("/tdengine.sql")) {
            com.taosdata.jdbc.TaosScript.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The rows of a query run through the TDengine stand-in driver, each its columns joined by spaces. */
    public static List<String> tdengineRows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:TAOS://127.0.0.1:6030/");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.add(result.getString(i));
                }
                rows.add(String.join(" ", row));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Loads the module's redis.txt (commands) into the Redis cluster, as the launcher does. */
    public static void loadRedisSeed() throws Exception {
        Path seed = Path.of(Services.class.getResource("/redis.txt").toURI());
        Process process = new ProcessBuilder("redis-cli", "-c", "-p", "7000").redirectInput(seed.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("redis-cli could not load " + seed);
        }
    }

    /** The rows the query gives, column to value. */
    public static List<Map<String, Object>> rows(String sql, Object... parameters) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(MYSQL, "root", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                        row.put(result.getMetaData().getColumnLabel(column), result.getObject(column));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The row of the device in the table ("database.table"), or an empty map when it has none. */
    public static Map<String, Object> row(String table, String did) throws SQLException {
        List<Map<String, Object>> rows = rows("select * from " + table + " where did = ?", did);
        return rows.isEmpty() ? Map.of() : rows.get(0);
    }

    /** The mails GreenMail received for the address: uid, subject and the whole mimeMessage. */
    public static List<JSONObject> mails(String address) throws IOException, InterruptedException {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8083/api/user/" + address + "/messages/INBOX/")).build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            return Collections.emptyList();
        }
        return JSON.parseArray(response.body(), JSONObject.class);
    }

    /** The text of a mail that {@link #mails} gave, all its parts joined. */
    public static String mailText(JSONObject mail) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(mail.getString("mimeMessage").getBytes(StandardCharsets.UTF_8)));
        return text(message.getContent());
    }

    private static String text(Object content) throws Exception {
        if (content instanceof Multipart) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((Multipart) content).getCount(); i++) {
                text.append(text(((Multipart) content).getBodyPart(i).getContent()));
            }
            return text.toString();
        }
        return String.valueOf(content);
    }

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

    /** Sets the largest message (in bytes) the topic, made when missing, takes; null puts back the broker's own. */
    public static void maxMessageBytes(String topic, Integer bytes) throws Exception {
        if (bytes != null) {
            send(topic, "-");
        }
        AlterConfigOp op = new AlterConfigOp(new ConfigEntry("max.message.bytes", String.valueOf(bytes)),
                bytes == null ? AlterConfigOp.OpType.DELETE : AlterConfigOp.OpType.SET);
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", KAFKA))) {
            admin.incrementalAlterConfigs(Map.of(new ConfigResource(ConfigResource.Type.TOPIC, topic), List.of(op))).all().get();
        }
    }

    /** The group's stored offsets (in ZooKeeper) go to the end of the topics, so a job started with them reads what is sent next. */
    public static void fromTheEnd(String topics, String group) {
        sunyu.toolkit.kafka.offset.KafkaOffsetTool offsets = new sunyu.toolkit.kafka.offset.KafkaOffsetTool("127.0.0.1:2181", KAFKA, topics, group);
        offsets.getLatestOffset().forEach((partition, offset) -> offsets.writeOffset(partition.topic(), partition.partition(), offset));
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
    public static List<String> httpRequests(String path) {
        Path log = STATE.resolve("http-services/requests.log");
        try {
            if (!Files.exists(log)) {
                return Collections.emptyList();
            }
            return Files.readAllLines(log, StandardCharsets.UTF_8).stream().map(JSONObject::parseObject)
                    .filter(request -> path.equals(request.getString("path")))
                    .map(request -> request.getString("body")).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Services() {
    }
}
