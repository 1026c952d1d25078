/*
 * Tests the 025 streaming job's Redis state on Redis Cluster and its notices on US_NOTIFY. The
 * first test sends an alarm line, the line that ends it and a line with a zero position. It then
 * checks the notice, the day's alarm hash, the finished episode, the heartbeat, the realtime
 * record, the last location and the session set. The second test sends four lines whose 2205
 * climbs by tens and checks the list of 2208 readings under ne:battery.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

class StreamAppTest {

    final String did = "D025" + System.currentTimeMillis();
    final StringRedisTemplateExt redis = new RedisSDK().cluster("127.0.0.1:7000");

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void keepsRealtimeStateAndAlarmEpisodes() throws Exception {
        // Times 60, 30 and 10 s back keep the three lines recent and in order; the day of the
        // first names the alarm hash.
        String t1 = Jobs.secondsAgo(60);
        String t2 = Jobs.secondsAgo(30);
        String t3 = Jobs.secondsAgo(10);
        String today = t1.substring(0, 8);
        Jobs.sparkSubmitSettings("025_tech");
        Jobs.startStreaming(() -> StreamApp.main(new String[]{"1000", "2"}));

        String head = "SUBMIT$1$" + did + "$REALTIME$TIME:";
        Services.send("US_GENERAL", head + t1 + ",3014:" + t1 + ",2601:0,2602:113.1,2603:28.2,2802:E1");
        String notice = Jobs.await(Duration.ofSeconds(60), () -> Services.messages("US_NOTIFY").stream()
                .filter(m -> did.equals(m.key())).map(m -> m.value()).findFirst().orElse(null));
        assertEquals("SUBMIT$1$" + did + "$NOTIFY$TIME:" + t1 + ",TYPE:1,2810:E1,2602:113.1,2603:28.2,3014:" + t1, notice);
        Jobs.await(Duration.ofSeconds(10), () -> redis.opsForHash().get("ne:car:alarm:" + today, did));
        // The value joins 1, the start time and the position with underscores.
        assertEquals("1_" + t1 + "_113.1_28.2", redis.opsForHash().get("ne:car:alarm:" + today, did));

        // the alarm ends; then a record without a position
        Services.send("US_GENERAL", head + t2 + ",3014:" + t2 + ",2601:0,2602:113.2,2603:28.3",
                head + t3 + ",3014:" + t3 + ",2601:0,2602:0,2603:0");
        // The episode key ends with the code and t2, the time the alarm ended; its value holds the
        // start time and position, then the end time and position.
        String episode = Jobs.await(Duration.ofSeconds(60), () -> redis.opsForValue().get("ne:alarm:" + did + ":E1:" + t2));
        assertEquals(t1 + "_113.1_28.2_" + t2 + "_113.2_28.3", episode);
        Jobs.await(Duration.ofSeconds(30), () -> t3.equals(redis.opsForValue().get("ne:heartbeat:" + did)));
        assertEquals(t3, JSONObject.parseObject(redis.opsForValue().get("ne:realtime:" + did)).getString("3014"));
        // The last location stays t2's: the zero position of the third line should not replace it.
        assertEquals(t2 + "_113.2_28.3", redis.opsForHash().get("ne:location", did));
        assertNotNull(redis.opsForZSet().score("ne:session", did));
        List<String> notices = Services.messages("US_NOTIFY").stream().filter(m -> did.equals(m.key()))
                .map(m -> m.value()).collect(Collectors.toList());
        // Three lines were sent, but only one notice is expected, the one for the alarm's start.
        assertEquals(1, notices.size());
    }

    @Test
    void keepsABatteryDevicesReadingsByTensOfMileage() throws Exception {
        String[] times = {Jobs.secondsAgo(60), Jobs.secondsAgo(50), Jobs.secondsAgo(40), Jobs.secondsAgo(30)};
        Jobs.sparkSubmitSettings("025_tech");
        Jobs.startStreaming(() -> StreamApp.main(new String[]{"1000", "2"}));

        String head = "SUBMIT$1$" + did + "$REALTIME$TIME:";
        Services.send("US_GENERAL", head + times[0] + ",3014:" + times[0] + ",3003:40,2205:100,2208:90",
                head + times[1] + ",3014:" + times[1] + ",3003:40,2205:110,2208:80",
                head + times[2] + ",3014:" + times[2] + ",3003:40,2205:130,2208:70",
                head + times[3] + ",3014:" + times[3] + ",3003:40,2205:140,2208:60");
        Jobs.await(Duration.ofSeconds(60), () -> times[3].equals(redis.opsForValue().get("ne:heartbeat:" + did)));
        // newest first, a filled-in value for each ten skipped (nine before 100, one at 120), and
        // the last ten of mileage at the tail
        List<String> battery = redis.opsForList().range("ne:battery:" + did, 0, -1);
        // Mileage from 100 to 140 gives nine filled values before 100, the four readings, one
        // filled at 120 and one at the tail, 15 in all. The tail's 14 is 140 divided by ten. Index
        // 2 is the filled value at 120, which is why the checked sublists skip it.
        assertEquals(15, battery.size());
        assertEquals(List.of("60", "70"), battery.subList(0, 2));
        assertEquals(List.of("80", "90"), battery.subList(3, 5));
        assertEquals("14", battery.get(14));
    }
}
