/*
 * Declares the mileage exchange, queue and binding on a local RabbitMQ and writes a realtime state
 * for FWD0340001 to the Redis cluster. It also deletes the state of FWD0340002, then runs
 * AzkabanForwardSxcgApplication in its own JVM and expects exit code 0. It drains the queue and
 * keeps only messages with this run's time and a FWD034 did. Exactly one must arrive, with its
 * mileage taken from the 2205 value.
 */
package com.zenvero.tech.forward;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Jobs;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

class AzkabanForwardSxcgApplicationTest {

    @Test
    void eachListedVehiclesLatestMileageGoesToTheMileageExchange() throws Exception {
        // the exchange and the queue bound to it, as the mileage synchronization has them
        CachingConnectionFactory rabbit = new CachingConnectionFactory("127.0.0.1");
        RabbitAdmin admin = new RabbitAdmin(rabbit);
        DirectExchange exchange = new DirectExchange("CAR_MILEAGE_SYNCHRONIZATION_DIRECT_EXCHANGE");
        Queue queue = new Queue("CAR_MILEAGE_SYNCHRONIZATION_QUEUE");
        admin.declareExchange(exchange);
        admin.declareQueue(queue);
        // The binding must exist before the run: a direct exchange drops messages whose routing
        // key no queue is bound to, and the test would then find none.
        admin.declareBinding(BindingBuilder.bind(queue).to(exchange).with("CAR_MILEAGE_SYNCHRONIZATION_KEY"));
        LettuceConnectionFactory redisFactory = new LettuceConnectionFactory(new RedisClusterConfiguration(List.of("127.0.0.1:7000")));
        // The Lettuce factory must be initialized before a template can get connections from it.
        redisFactory.afterPropertiesSet();
        StringRedisTemplate redis = new StringRedisTemplate(redisFactory);
        // Ten seconds back; the same string later tells this run's messages from ones left by
        // earlier runs.
        String time = Jobs.secondsAgo(10);
        redis.opsForValue().set("ne:realtime:FWD0340001", "{\"TIME\":\"" + time + "\",\"3014\":\"" + time + "\",\"2205\":\"555.5\"}");
        // Removing any leftover state makes the second vehicle the case with nothing in Redis.
        redis.delete("ne:realtime:FWD0340002");

        assertEquals(0, Jobs.runInOwnJvm("034_forward", AzkabanForwardSxcgApplication.class));

        RabbitTemplate template = new RabbitTemplate(rabbit);
        List<JSONObject> sent = new ArrayList<>();
        // The first wait is 2000 ms and later ones 1000 ms; the loop ends at the first receive
        // that times out with null, draining every queued message.
        for (Object message = template.receiveAndConvert("CAR_MILEAGE_SYNCHRONIZATION_QUEUE", 2000); message != null;
             message = template.receiveAndConvert("CAR_MILEAGE_SYNCHRONIZATION_QUEUE", 1000)) {
            JSONObject json = JSONObject.parseObject(message.toString());
            // Leftover messages from other runs or vehicles stay drained but are not counted.
            if (time.equals(json.getString("time")) && json.getString("did").startsWith("FWD034")) {
                sent.add(json);
            }
        }
        // the vehicle without a state in Redis sends nothing
        assertEquals(1, sent.size(), sent.toString());
        // mileage is the 2205 value written above, and time is the TIME the filter matched.
        assertEquals(List.of("FWD0340001", "LVIN0000000340001", "A34001", "555.5"), List.of(sent.get(0).getString("did"),
                sent.get(0).getString("vin"), sent.get(0).getString("lpn"), sent.get(0).getString("mileage")));
        redisFactory.destroy();
    }
}
