/*
 * Tests the 026 streaming job, which counts a device's GPS points inside time windows kept in
 * Redis and calls an HTTP area service once a window's count is reached. The window is stored as a
 * hash field under jimuyi:<did>, with its count as the value, and the device is added to
 * jimuyi:dids. Points are sent in two rounds. The test then checks the count, the single area
 * request and the Kafka group's offsets.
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

    static final String DID = "JMY026" + System.currentTimeMillis();
    // start_end_calcCount_width_jobType_machineType
    static final String WINDOW = "20210401000000_20210420173000_2_1355.63_1_2";

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    static String line(String gpsTime) {
        // Only 3014 varies between lines, and the fixed gateway time lies after the window.
        return "SUBMIT$1$" + DID + "$REALTIME$TIME:20210421000000,3014:" + gpsTime;
    }

    static List<JSONObject> areaRequests() {
        return Services.httpRequests("/calcArea/calc").stream().map(JSONObject::parseObject).filter(body -> DID.equals(body.getString("did")))
                .collect(Collectors.toList());
    }

    @Test
    void countsPointsInsideTheWindowAndRequestsTheAreaOnceItHasThem() throws Exception {
        StringRedisTemplateExt redis = new RedisSDK().cluster("127.0.0.1:7000");
        // The count starts at 0.
        redis.opsForHash().put("jimuyi:" + DID, WINDOW, "0");
        redis.opsForSet().add("jimuyi:dids", DID);
        Jobs.sparkSubmitSettings("026_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1"}));

        // one point inside, one on the window's end and one before it (neither counted)
        Services.send("US_GENERAL_NJ", line("20210402120000"), line("20210420173000"), line("20210331235959"));
        // Only 2021-04-02 lies strictly between 2021-04-01 00:00 and 2021-04-20 17:30, so the
        // count goes from 0 to 1.
        Jobs.await(Duration.ofSeconds(60), () -> "1".equals(redis.opsForHash().get("jimuyi:" + DID, WINDOW)));

        // the second point fills the window: the area is requested, the count stays
        Services.send("US_GENERAL_NJ", line("20210403120000"));
        // The window's calcCount is 2, so the second inside point reaches it and the request goes
        // out.
        JSONObject request = Jobs.await(Duration.ofSeconds(60), () -> areaRequests().stream().findFirst().orElse(null));
        assertEquals("20210401000000", request.getString("startTime"));
        assertEquals("20210420173000", request.getString("endTime"));
        assertEquals(1355.63, request.getDoubleValue("width"));
        assertEquals(2, request.getIntValue("points"));
        assertEquals(3, request.getIntValue("requestType"));
        assertEquals("1", redis.opsForHash().get("jimuyi:" + DID, WINDOW));

        // after each batch the group's offsets stand at the end of the topic
        Jobs.await(Duration.ofSeconds(30), () ->
                StreamingApp.kafkaOffsetTool.getCurrentGroupOffset().equals(StreamingApp.kafkaOffsetTool.getLatestOffset()));
        // Once the offsets have caught up, still only one request has been made.
        assertEquals(1, areaRequests().size());
    }
}
