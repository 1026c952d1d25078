/*
 * Sends three messages, starts the mileage streaming job and checks the result on
 * CAR_MILEAGE_SYNCHRONIZATION_QUEUE. Only the REALTIME message of the listed device may arrive,
 * with the vin and lpn the job adds. Messages are matched by this run's time stamp, so entries
 * left in the queue from earlier runs are ignored.
 */
package com.zenvero.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

class SparkAppTest {

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void realtimeMileageOfAListedDeviceGoesToTheMileageExchange() throws Exception {
        Services.send("US_GENERAL", "-");
        Services.fromTheEnd("US_GENERAL", "mileage_sync_005");
        // The message time, 30 seconds ago, also tags this run's messages in the queue.
        String time = Jobs.secondsAgo(30);
        String gpsTime = Jobs.secondsAgo(31);
        Services.send("US_GENERAL", "SUBMIT$1$MILE0050001$REALTIME$TIME:" + time + ",3014:" + gpsTime + ",2205:1234.5",
                // a device not in did.txt, and a late message
                "SUBMIT$1$OTHER005$REALTIME$TIME:" + time + ",3014:" + gpsTime + ",2205:1",
                "SUBMIT$1$MILE0050002$HISTORY$TIME:" + time + ",3014:" + gpsTime + ",2205:2");
        Jobs.sparkSubmitSettings("005_tech");
        Jobs.startStreaming(() -> SparkApp.main(new String[]{"1000"}));

        // the queue bound to the exchange by the routing key, which the job declares
        RabbitTemplate queue = new RabbitTemplate(new CachingConnectionFactory("127.0.0.1"));
        // Receives for up to 90 seconds and keeps only messages with this run's time, stopping at
        // the first match.
        List<JSONObject> received = new ArrayList<>();
        Jobs.await(Duration.ofSeconds(90), () -> {
            Object message = queue.receiveAndConvert("CAR_MILEAGE_SYNCHRONIZATION_QUEUE", 1000);
            if (message != null && time.equals(JSONObject.parseObject(message.toString()).getString("time"))) {
                received.add(JSONObject.parseObject(message.toString()));
            }
            return received.isEmpty() ? null : received;
        });
        // After the job stops, the queue is drained, so a duplicate or a message that should have
        // been filtered out would raise the count above one.
        Jobs.stopStreaming();
        for (Object message = queue.receiveAndConvert("CAR_MILEAGE_SYNCHRONIZATION_QUEUE", 1000); message != null;
             message = queue.receiveAndConvert("CAR_MILEAGE_SYNCHRONIZATION_QUEUE", 1000)) {
            if (time.equals(JSONObject.parseObject(message.toString()).getString("time"))) {
                received.add(JSONObject.parseObject(message.toString()));
            }
        }
        // Exactly one: neither OTHER005 nor the HISTORY message may arrive.
        assertEquals(1, received.size(), received.toString());
        JSONObject mileage = received.get(0);
        // The mileage is 2205's 1234.5 as text, and gpsTime is the 3014 value, a second before the
        // message time.
        assertEquals(List.of("MILE0050001", "LVIN0000000050001", "A50001", gpsTime, "1234.5"), List.of(mileage.getString("did"),
                mileage.getString("vin"), mileage.getString("lpn"), mileage.getString("gpsTime"), mileage.getString("mileage")));
    }
}
