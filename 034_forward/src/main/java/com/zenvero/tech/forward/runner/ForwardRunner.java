/*
 * Runs once at startup as a CommandLineRunner and forwards each listed device's latest mileage to
 * RabbitMQ. vehicleInfo first reads device rows from the did.txt classpath resource. run then
 * fetches each device's realtime JSON from Redis and turns it into a SendMessage. It publishes
 * that message to the configured exchange and exits the JVM. The Redis value operations and a
 * single ObjectMapper are shared across every iteration.
 */
package com.zenvero.tech.forward.runner;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.bean.SendMessage;
import com.zenvero.tech.forward.util.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.CommandLineRunner;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

@Component
public class ForwardRunner implements CommandLineRunner {

    final StringRedisTemplate stringRedisTemplate;
    final ValueOperations<String, String> valueOperations;
    final RabbitTemplate rabbitTemplate;
    ObjectMapper objectMapper = new ObjectMapper();


    public ForwardRunner(StringRedisTemplate stringRedisTemplate,
                         RabbitTemplate rabbitTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.valueOperations = stringRedisTemplate.opsForValue();
        this.rabbitTemplate = rabbitTemplate;
    }

    @Override
    public void run(String... args) throws Exception {

        final Map<String, String> vehicleInfoMap = vehicleInfo();

        vehicleInfoMap.forEach((did, vinlpn) -> {

            // Keys follow the pattern ne:realtime:{did}, so device D1 is looked up as
            // ne:realtime:D1.
            String realtime = valueOperations.get(StrUtil.format("ne:realtime:{}", did));

            // A device with no Redis entry or an empty value is skipped silently, and no message
            // is sent for it.
            if (StrUtil.isNotEmpty(realtime)) {
                try {
                    // If the value is not a flat JSON object of strings, parsing throws; the trace
                    // is printed and only this device is skipped. Keys absent from the map reach
                    // the builder as null.
                    Map<String, String> map = objectMapper.readValue(realtime, new TypeReference<Map<String, String>>() {
                    });
                    String gpsTime = map.get(Constants.K3014);
                    String time = map.get(Constants.TIME);
                    String mileage = map.get(Constants.K2205);

                    SendMessage builder = SendMessage.builder(did, vinlpn, time, gpsTime, mileage);

                    String msg = objectMapper.writeValueAsString(builder);

                    try {
                        // A broker failure is logged per device, so the loop continues with the
                        // remaining devices.
                        rabbitTemplate.convertAndSend(Constants.TOPIC_EXCHANGE_NAME, Constants.ROUTING_KEY, msg);
                        StaticLog.info("send msg:{}", msg);
                    } catch (AmqpException e) {
                        StaticLog.error(e);
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        });
        // The process ends with status 0 after the loop, even if some devices were skipped or
        // failed to send.
        System.exit(0);
    }

    public Map<String, String> vehicleInfo() {
        Map<String, String> vehicleInfo = new HashMap<>();

        final List<String> didList = FileUtil.readUtf8Lines(ResourceUtil.getResource("did.txt"));

        vehicleInfo = new HashMap<>(didList.size());

        for (String line : didList) {
            if (StrUtil.isNotBlank(line)) {
                String[] split = line.split("\\t");
                // Each non-blank line is tab-separated did, VIN and plate. For example,
                // "D1\tVIN1\tABC" maps D1 to "VIN1$ABC". A repeated did keeps its last line. A
                // line with fewer than three fields throws and aborts startup.
                vehicleInfo.put(split[0], split[1] + "$" + split[2]);
            }
        }

        StaticLog.warn("一共加载设备数据:{}", vehicleInfo.size());
        return vehicleInfo;

    }

}
