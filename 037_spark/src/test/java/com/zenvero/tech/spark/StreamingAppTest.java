/*
 * Runs the 037 job on US_GENERAL_NJ and reads what it publishes to CALC_BZN, while the Redis hash
 * bzn:status:work holds each device's open run start. A line with 4001:1 puts its time into the
 * hash under the device. A later 4001:0 produces a message with the start in 4036, the end in 4037
 * and the 4025 to 4027 fields, and the entry leaves the hash. Before each test both devices'
 * entries are cleared, the group is moved to the topic end and streaming starts; streaming stops
 * after each test.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.StringRedisTemplate;

import uml.tech.bigdata.sdkredis.RedisSDK;

class StreamingAppTest {

    static final StringRedisTemplate REDIS = new RedisSDK().cluster("127.0.0.1:7000");
    static final String WORK = "bzn:status:work";

    @BeforeEach
    void start() throws Exception {
        Services.send("US_GENERAL_NJ", "-");
        // Clearing both test devices keeps a run left open by an earlier test from being closed by
        // this test's lines.
        REDIS.opsForHash().delete(WORK, "BZN037A", "BZN037B");
        // the job's group goes on from the end of the topic, so it reads what is sent next
        Services.fromTheEnd("US_GENERAL_NJ", "calc_bzn_037");
        Jobs.sparkSubmitSettings("037_spark");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "stored"}));
    }

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    static String message(String did, String gpsTime, String state) {
        // gpsTime fills both the TIME header and 3014, 2601 is fixed at 0, and the state goes into
        // 4001.
        return "SUBMIT$1$" + did + "$REALTIME$TIME:" + gpsTime + ",3014:" + gpsTime + ",2601:0,4001:" + state;
    }

    /**
     * Waits until count distinct runs for the device appear on CALC_BZN. Only runs whose 4036
     * begins with STAMP's year and month count, so older runs on the topic are ignored. Each run
     * is cut from 4036 to the end of the line and sorted.
     */
    static List<String> runs(String did, int count) throws InterruptedException {
        return Jobs.await(Duration.ofSeconds(90), () -> {
            List<String> runs = Services.messages("CALC_BZN").stream().map(m -> m.value())
                    .filter(value -> value.contains("$" + did + "$") && value.contains(",4036:" + STAMP.substring(0, 6)))
                    .map(value -> value.substring(value.indexOf(",4036:") + 1)).distinct().sorted().collect(Collectors.toList());
            return runs.size() < count ? null : runs;
        });
    }

    /**
     * A year from 2010 to 2089 taken from the clock's seconds, always on 15 September; for
     * example, 1237 seconds gives 1237 % 80 = 37, year 2047 and STAMP 20470915.
     */
    static final String STAMP = "20" + (10 + (int) (System.currentTimeMillis() / 1000 % 80)) + "0915";

    @Test
    void aRunOpenedInAnEarlierBatchIsClosedAndSent() throws Exception {
        Services.send("US_GENERAL_NJ", message("BZN037A", STAMP + "080000", "1"));
        // Waiting for the hash entry puts the opening and the closing lines into different
        // batches.
        Jobs.await(Duration.ofSeconds(90), () -> REDIS.opsForHash().get(WORK, "BZN037A"));
        Services.send("US_GENERAL_NJ", message("BZN037A", STAMP + "090000", "0"));
        assertEquals(List.of("4036:" + STAMP + "080000,4037:" + STAMP + "090000,4025:1,4026:5,4027:2.4"), runs("BZN037A", 1));
        // The entry leaves the hash once the run's message has been sent.
        Jobs.await(Duration.ofSeconds(30), () -> !REDIS.opsForHash().hasKey(WORK, "BZN037A"));
    }

    @Test
    void aRunOverMidnightIsSentOnceADay() throws Exception {
        // STAMP's year and month with day 16, the day after STAMP.
        String nextDay = STAMP.substring(0, 6) + "16";
        Services.send("US_GENERAL_NJ", message("BZN037B", STAMP + "230000", "1"), message("BZN037B", nextDay + "010000", "0"));
        // A run from 23:00 to 01:00 the next day is split at midnight: the first part ends at
        // 23:59:59 and the second starts at 00:00:00.
        assertEquals(List.of("4036:" + STAMP + "230000,4037:" + STAMP + "235959,4025:1,4026:5,4027:3.0",
                "4036:" + nextDay + "000000,4037:" + nextDay + "010000,4025:1,4026:5,4027:3.0"), runs("BZN037B", 2));
    }

    @Test
    void aRunWhoseMessageKafkaRefusesStaysOpen() throws Exception {
        // smaller than any message, so Kafka refuses the job's
        Services.maxMessageBytes("CALC_BZN", 50);
        try {
            Services.send("US_GENERAL_NJ", message("BZN037A", STAMP + "080000", "1"));
            Jobs.await(Duration.ofSeconds(90), () -> REDIS.opsForHash().get(WORK, "BZN037A"));
            Services.send("US_GENERAL_NJ", message("BZN037A", STAMP + "090000", "0"));
            // A fixed wait, since no message will arrive to await; the check is that the hash is
            // unchanged afterwards.
            Thread.sleep(10_000);
            assertEquals(STAMP + "080000", REDIS.opsForHash().get(WORK, "BZN037A"));
        } finally {
            // In finally, so later tests see the topic limit restored even when the assertion
            // fails.
            Services.maxMessageBytes("CALC_BZN", null);
        }
    }
}
