/*
 * Runs SparkApp against database 0 of a local standalone Redis and sends four SUBMIT lines for two
 * fresh device ids with Services.send under US_GENERAL_NJ. It then checks the JSON values, the
 * location hash and the session set that the job leaves. A status stored for the second id before
 * the job starts shows how an older incoming record is merged into a newer stored one.
 */
package com.zenvero.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

class SparkAppTest {

    final StringRedisTemplateExt redis = new RedisSDK().standalone("127.0.0.1", 6379, 0);

    @AfterEach
    void stop() {
        // JUnit runs this after each test, even after a failed assertion, so the job started by
        // startStreaming does not outlive its test.
        Jobs.stopStreaming();
    }

    JSONObject stored(String key) {
        String json = redis.opsForValue().get(key);
        // A missing key gives null instead of a parse error, so the await lambdas can poll with
        // this until the job writes the key.
        return json == null ? null : JSONObject.parseObject(json);
    }

    @Test
    void keepsEachDevicesNewestRealtimeAndWorkState() throws Exception {
        // The millisecond suffix gives every run its own keys, so values left in Redis by earlier
        // runs cannot satisfy the assertions.
        String did = "D029" + System.currentTimeMillis();
        // a status stored from a later record than the one coming in
        String older = did + "o";
        redis.opsForValue().set("farm:status:work:" + older, "{\"3014\":\"20200607130000\",\"4101\":\"2\"}");
        Jobs.sparkSubmitSettings("029_tech");
        Jobs.startStreaming(() -> SparkApp.main(new String[]{"1"}));

        String first = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607120001,4040:0,3014:20200607120000,2601:0,2602:116.3,2603:39.9,4101:1,4031:1";
        // later, without a position: the work data and the location stay those of the first
        String second = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607120101,4040:0,3014:20200607120100,4101:NA";
        // Its 3014 (110000) is older than both realtime lines, yet the asserts expect its 4108 of
        // 3 in the work status while the realtime 3014 stays 120100.
        String history = "SUBMIT$1$" + did + "$HISTORY$TIME:20200607120201,4040:0,3014:20200607110000,4108:3";
        String old = "SUBMIT$1$" + older + "$REALTIME$TIME:20200607120001,4040:0,3014:20200607120000,4101:1,4108:5";
        Services.send("US_GENERAL_NJ", first, second, history, old);

        // The older id's line is sent last, so its realtime key is the sign the batch was handled;
        // the did keys are read right after with no wait of their own.
        Jobs.await(Duration.ofSeconds(60), () -> stored("farm:realtime:" + older));
        JSONObject realtime = stored("farm:realtime:" + did);
        // The second line's 3014 (120100) wins while 2602 still comes from the first, so fields a
        // newer line lacks are carried over.
        assertEquals("20200607120100", realtime.getString("3014"));
        assertEquals("116.3", realtime.getString("2602"));
        JSONObject work = stored("farm:realtime:work:" + did);
        assertEquals("20200607120000", work.getString("3014"));
        // The location value is the 3014 time, 2602 and 2603 joined by underscores, all taken from
        // the first line.
        assertEquals("20200607120000_116.3_39.9", redis.opsForHash().get("nrmv:location", did));
        JSONObject status = stored("farm:status:work:" + did);
        assertEquals("20200607120000", status.getString("3014"));
        assertEquals("1", status.getString("4101"));
        assertEquals("3", status.getString("4108"));
        assertNotNull(redis.opsForZSet().score("farm:session", did));

        // the newer stored status wins over the older record, which only adds what it lacked
        JSONObject kept = stored("farm:status:work:" + older);
        assertEquals("20200607130000", kept.getString("3014"));
        assertEquals("2", kept.getString("4101"));
        assertEquals("5", kept.getString("4108"));
        // The older id had no realtime value stored before, so its incoming 120000 record is
        // written there as it is.
        assertEquals("20200607120000", stored("farm:realtime:" + older).getString("3014"));
    }
}
