package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.geo.Point;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Feeds the streaming job timed work records for one device and follows the results through Kafka
 * topics and Redis keys. A record with alarm F1 next to a seeded block must produce an alarm
 * notice, a block notice, a control request and a work status. A later record ends the alarm
 * episode, and a record without a position must keep the previous position. An older record sent
 * last must not replace the newer status value. Each test stops the streaming job afterwards.
 */
class StreamAppTest {

    final String did = "D015" + System.currentTimeMillis();
    final StringRedisTemplateExt redis = new RedisSDK().cluster("127.0.0.1:7000");

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /**
     * Values sent to a topic under this device's key.
     */
    List<String> sent(String topic) {
        return Services.messages(topic).stream().filter(m -> did.equals(m.key())).map(m -> m.value())
                .collect(Collectors.toList());
    }

    @Test
    void keepsRealtimeWorkStatusAlarmsAndBlocks() throws Exception {
        String t1 = Jobs.secondsAgo(60);
        String t2 = Jobs.secondsAgo(30);
        String t3 = Jobs.secondsAgo(10);
        String block = "B" + did;
        // a place of this run's own, kilometres from earlier runs' blocks
        String lon = String.valueOf(100 + System.currentTimeMillis() % 8000 / 100.0);
        // The geo member is the block name plus $0 at the record's own point, so the block notice
        // should name this block.
        redis.opsForGeo().add("farm:geo", new Point(Double.parseDouble(lon), 39.9), block + "$0");
        Jobs.sparkSubmitSettings("015_tech");
        Jobs.startStreaming(() -> StreamApp.main(new String[]{"1000", "10"}));

        // a deep-tillage work record with alarm F1, next to block B<did>
        String head = "SUBMIT$1$" + did + "$REALTIME$TIME:";
        // Carries alarm F1 under 2802, 4101 set to 1, and a position equal to the block's.
        Services.send("US_GENERAL_NJ", head + t1 + ",4040:0,3014:" + t1
                + ",2601:0,2602:" + lon + ",2603:39.9,2802:F1,4101:1,4031:1,4193:20,4025:2,4026:3");
        List<String> notices = Jobs.await(Duration.ofSeconds(60), () -> {
            List<String> found = sent("US_NOTIFY_NJ");
            return found.size() >= 2 ? found : null;
        });
        // The alarm notice is TYPE 1, with the code under 2810, the position and the GPS time.
        assertTrue(notices.contains("SUBMIT$1$" + did + "$NOTIFY$TIME:" + t1 + ",TYPE:1,2810:F1,2602:" + lon + ",2603:39.9,3014:" + t1), notices.toString());
        // The block notice is TYPE 4, with the block name as CONTENT.
        assertTrue(notices.stream().anyMatch(n -> n.endsWith(",TYPE:4,CONTENT:" + block + ",2602:" + lon + ",2603:39.9")), notices.toString());
        String control = Jobs.await(Duration.ofSeconds(10), () -> sent("DS_REQUEST_NJ").stream().findFirst().orElse(null));
        // A CONTROL request ends with F005 and the alarm record's GPS time.
        assertTrue(control.startsWith("SUBMIT$1$" + did + "$CONTROL$TIME:") && control.endsWith(",F005:" + t1), control);
        JSONObject status = JSONObject.parseObject(redis.opsForValue().get("farm:work:status:" + did));
        assertEquals("1", status.getString("4101"));
        assertEquals(t1, status.getString("GPSDateTime"));

        // the alarm ends; then a record without a position
        Services.send("US_GENERAL_NJ", head + t2 + ",4040:0,3014:" + t2 + ",2601:0,2602:116.31,2603:39.91,4031:1",
                head + t3 + ",4040:0,3014:" + t3 + ",2601:0,2602:0,2603:0");
        // The key ends with t2, the time the alarm stopped, and the value joins the start time and
        // position to the end time and position.
        String episode = Jobs.await(Duration.ofSeconds(60), () -> redis.opsForValue().get("farm:alarm:" + did + ":F1:" + t2));
        assertEquals(t1 + "_" + lon + "_39.9_" + t2 + "_116.31_39.91", episode);
        // Waits until the realtime entry holds t3's record before its fields are read.
        JSONObject realtime = Jobs.await(Duration.ofSeconds(30), () -> {
            JSONObject r = JSONObject.parseObject(redis.opsForValue().get("farm:realtime:" + did));
            return t3.equals(r.getString("3014")) ? r : null;
        });
        // t3 reported 0,0, so 116.31 is carried over from t2's record in place of the zero.
        assertEquals("116.31", realtime.getString("2602"));
        assertEquals("116.31", realtime.getString("GPSLon"));
        // nrmv:location keeps the last non-zero position, which is t2's.
        assertEquals(t2 + "_116.31_39.91", redis.opsForHash().get("nrmv:location", did));
        assertNotNull(redis.opsForZSet().score("farm:session", did));
        // Still two notices, so the records at t2 and t3 sent none.
        assertEquals(2, sent("US_NOTIFY_NJ").size());

        // an older status afterwards only fills in what the stored one lacks
        String t0 = Jobs.secondsAgo(90);
        String other = did + "b";
        Services.send("US_GENERAL_NJ", head + t0 + ",4040:0,3014:" + t0 + ",2601:0,2602:0,2603:0,4101:0,4031:1",
                "SUBMIT$1$" + other + "$REALTIME$TIME:" + t3 + ",4040:0,3014:" + t3 + ",2601:0,2602:0,2603:0,4101:1,4031:1");
        // The other device's status appearing is taken as the sign that the t0 record has been
        // processed.
        Jobs.await(Duration.ofSeconds(60), () -> redis.opsForValue().get("farm:work:status:" + other));
        status = JSONObject.parseObject(redis.opsForValue().get("farm:work:status:" + did));
        // Stays 1 from t1: the older record did not overwrite a value the stored status already
        // had.
        assertEquals("1", status.getString("4101"));
    }
}
