package kafka.serializer;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Kafka 0.8's StringDecoder (UTF-8).
 */
public class StringDecoder implements Decoder<String> {

    @Override
    public String fromBytes(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
