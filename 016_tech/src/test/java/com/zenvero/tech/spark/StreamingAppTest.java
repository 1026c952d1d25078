/*
 * Stores two point-count windows for one device in a Redis hash, streams its lines, and checks how
 * the counts change and when an area request is posted. Each hash field describes a window and
 * holds its count, and only lines whose 3014 time lies strictly inside a window are counted. The
 * point that brings a window to its required count triggers a single /calcArea/calc request and
 * leaves the stored count unchanged. After the batches, the job's Kafka group offsets must reach
 * the end of the topic.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

class StreamingAppTest {

    static final String DID = "JMY016" + System.currentTimeMillis();
    // start_end_points_width_jobType_machineType
    static final String SMALL = "20200607100000_20200607110000_3_2.5_1_2";
    /**
     * Needs 100 points, so it stays at 0 throughout.
     */
    static final String LARGE = "20200607120000_20200607130000_100_2.5_1_2";

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    static String line(String gpsTime) {
        // Every line shares TIME, so windows are matched on the 3014 time alone.
        return "SUBMIT$1$" + DID + "$REALTIME$TIME:20200607235959,3014:" + gpsTime + ",2601:0";
    }

    /**
     * JSON bodies posted to the area endpoint, keeping only those for this device.
     */
    static List<JSONObject> areaRequests() {
        return Services.httpRequests("/calcArea/calc").stream().map(JSONObject::parseObject).filter(body -> DID.equals(body.getString("did")))
                .collect(Collectors.toList());
    }

    @Test
    void countsPointsInsideTheWindowsAndPostsOnceAWindowHasItsPoints() throws Exception {
        StringRedisTemplateExt redis = new RedisSDK().cluster("127.0.0.1:7000");
        // Both windows start with a count of 0.
        redis.opsForHash().put("jimuyi:" + DID, SMALL, "0");
        redis.opsForHash().put("jimuyi:" + DID, LARGE, "0");
        redis.opsForSet().add("jimuyi:dids", DID);
        Jobs.sparkSubmitSettings("016_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1"}));

        // two points inside the small window, one on its start (not counted), one outside every window
        Services.send("US_GENERAL_NJ", line("20200607100500"), line("20200607105959"), line("20200607100000"),
                line("20200607140000"), "SUBMIT$1$" + DID + "$REALTIME$TIME:20200607235959");
        // 2 because only 10:05:00 and 10:59:59 fall strictly inside; the start at 10:00:00, the
        // line at 14:00:00 and the line without 3014 do not count.
        Jobs.await(Duration.ofSeconds(60), () -> "2".equals(redis.opsForHash().get("jimuyi:" + DID, SMALL)));
        assertEquals("0", redis.opsForHash().get("jimuyi:" + DID, LARGE));

        // the third point fills the small window: the area is requested, the count stays
        Services.send("US_GENERAL_NJ", line("20200607103000"));
        // The third point meets the window's required 3, so the request carries the window's
        // fields and points 3.
        JSONObject request = Jobs.await(Duration.ofSeconds(60), () -> areaRequests().stream().findFirst().orElse(null));
        assertEquals("20200607100000", request.getString("startTime"));
        assertEquals("20200607110000", request.getString("endTime"));
        assertEquals(2.5, request.getDoubleValue("width"));
        assertEquals("1", request.getString("jobType"));
        assertEquals("2", request.getString("machineType"));
        assertEquals(3, request.getIntValue("points"));
        // Waits three seconds so that any second post would have time to arrive, then expects
        // exactly one.
        Thread.sleep(3000);
        assertEquals(1, areaRequests().size());
        // The count stays at 2 after the request, not 3.
        assertEquals("2", redis.opsForHash().get("jimuyi:" + DID, SMALL));

        // after each batch the group's offsets stand at the end of the topic
        Jobs.await(Duration.ofSeconds(30), () ->
                StreamingApp.kafkaOffsetTool.getCurrentGroupOffset().equals(StreamingApp.kafkaOffsetTool.getLatestOffset()));
    }
}
