/*
 * Tests the 021 alarm job end to end against Redis Cluster, Kafka and HBase. The device's group
 * and vin are put into Redis first, and the topic is moved to its end. Two devices then each send
 * the same alarm line twice, one pair 40 s apart and the other 20 s apart. The first device should
 * get two rows in major_alarm#ne, two notices and a cached state marked _1_. The second device
 * should be cached as _0_ and get no rows.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.StringRedisTemplate;

import sunyu.toolkit.hbase.util.HbaseTool;
import uml.tech.bigdata.sdkredis.RedisSDK;

class StreamAppTest {

    final String did = "A021" + System.currentTimeMillis();
    final StringRedisTemplate redis = new RedisSDK().cluster("127.0.0.1:7000");
    final HbaseTool hbase = new HbaseTool("127.0.0.1:2181", "/hbase", 1);

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /**
     * Every field but the time is the same on each line, so two lines of a device differ only in
     * when they were seen.
     */
    static String line(String did, String time) {
        return "SUBMIT$1$" + did + "$REALTIME$TIME:" + time + ",3014:" + time + ",2601:0,2602:116.3,2603:39.9,2211:100,2802:E100000000000000101";
    }

    @Test
    void analarmSeenAgainAfterThirtySecondsIsConfirmedAndSoonerIsNot() throws Exception {
        // The group and vin stored here are what the test later expects in the HBase row and in
        // the notice value g1$p/1.
        redis.opsForHash().put("device:info", did, "{\"groupId\":\"g1\",\"groupPath\":\"p/1\",\"vin\":\"VIN" + did + "\"}");
        Services.send("US_GENERAL", "-");
        Services.fromTheEnd("US_GENERAL", "alarm_ne_021");
        String start = Jobs.secondsAgo(100);
        // low insulation (100 below 500) and a followed fault code, seen again 40 s later; the other
        // device's again after 20 s
        Services.send("US_GENERAL", line(did, start), line(did, Jobs.secondsAgo(60)),
                line("Q" + did, start), line("Q" + did, Jobs.secondsAgo(80)));
        Jobs.sparkSubmitSettings("021_tech");
        Jobs.startStreaming(() -> StreamApp.main(new String[]{"1000"}));

        List<Map<String, String>> rows = Jobs.await(Duration.ofSeconds(90), () -> {
            // Row keys start with the first time and the device, so the range start_did_ to
            // start_did_~ takes exactly that device's rows for that start.
            List<Map<String, String>> found = hbase.select("select * from major_alarm#ne where startRowKey = '" + start + "_" + did
                    + "_' and stopRowKey = '" + start + "_" + did + "_~'");
            return found.size() < 2 ? null : found;
        });
        assertEquals(List.of("E100000000000000101 电池过温", "EC01200360B19000601 绝缘报警"), rows.stream()
                .map(row -> row.get("code") + " " + row.get("2810")).sorted().collect(Collectors.toList()));
        assertEquals("VIN" + did, rows.get(0).get("vin"));
        assertEquals(List.of("g1$p/1", "g1$p/1"), Services.messages("US_NOTIFY_NE_MAJOR_ALARM").stream()
                .filter(m -> did.equals(m.key())).map(m -> m.value()).collect(Collectors.toList()));
        JSONObject cached = JSONObject.parseObject((String) redis.opsForHash().get("ne:major:alarm", did));
        // The entry cached under 19000601 starts with the first time and _1_, while the other
        // device's entry carries _0_ and has no HBase rows.
        assertTrue(cached.getString("19000601").startsWith(start + "_1_"), cached.toJSONString());
        assertTrue(redis.opsForHash().hasKey("ne:major:did", did));

        JSONObject notYet = JSONObject.parseObject((String) redis.opsForHash().get("ne:major:alarm", "Q" + did));
        assertTrue(notYet.getString("19000601").startsWith(start + "_0_"), notYet.toJSONString());
        assertEquals(0, hbase.select("select * from major_alarm#ne where startRowKey = '" + start + "_Q" + did
                + "_' and stopRowKey = '" + start + "_Q" + did + "_~'").size());
    }
}
