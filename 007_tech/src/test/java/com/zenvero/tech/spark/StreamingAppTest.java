/*
 * Sends device lines to two topics and checks the streaming job's area requests to /calcArea/calc
 * and its alarm mails. A run's start is held in the Redis hash nrmv:status:work under the device
 * id until a later batch closes the run, and each split result becomes a request of its own. The
 * test starts the job itself, and the job is stopped after each test.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

class StreamingAppTest {

    /**
     * A clock suffix keeps this run's requests, mails and hash field apart from those of earlier
     * runs.
     */
    final String did = "D007" + System.currentTimeMillis();
    final StringRedisTemplateExt redis = new RedisSDK().cluster("127.0.0.1:7000");

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    List<JSONObject> areaRequests() {
        // Keeps only this device's JSON bodies among all recorded requests.
        return Services.httpRequests("/calcArea/calc").stream().map(JSONObject::parseObject).filter(body -> did.equals(body.getString("did")))
                .collect(Collectors.toList());
    }

    /** The texts of the alarm mails about this device. */
    List<String> alarmMails() throws Exception {
        List<String> texts = new ArrayList<>();
        for (JSONObject mail : Services.mails("ops@mail.example")) {
            String text = Services.mailText(mail);
            if (text.contains(did)) {
                // Every mail naming the device must carry this fixed subject.
                assertEquals("【开发环境】计亩易平台计亩接口错误报警！", mail.getString("subject"));
                texts.add(text);
            }
        }
        return texts;
    }

    @Test
    void requestsTheAreaOfEachClosedWorkRunAndMailsRefusals() throws Exception {
        String head = "SUBMIT$1$" + did + "$REALTIME$TIME:";
        // split results, sent first so that the topic exists when the job starts: one refused as
        // under a minute (no mail), one refused for its missing start (a mail)
        Services.send("RESULT_AI_SPLIT", head + "20200607110101,4036:20200607110000,4037:20200607110030,parentId:P1",
                head + "20200607120101,4037:20200607120000,parentId:P2");
        Jobs.sparkSubmitSettings("007_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "2"}));

        Services.send("US_GENERAL_NJ", head + "20200607100001,5095:1,5096:1,4043:1,2601:0,3014:20200607100000");
        Jobs.await(Duration.ofSeconds(60), () -> redis.opsForHash().get("nrmv:status:work", did));
        // The hash holds the 3014 value, 100000, not TIME's 100001.
        assertEquals("20200607100000", redis.opsForHash().get("nrmv:status:work", did));

        // a later batch closes the run with the stored start
        Services.send("US_GENERAL_NJ", head + "20200607103001,5095:1,5096:0,4043:1,3014:20200607103000");
        // The run's request is the one without parentId; its end is the closing line's 3014 value.
        JSONObject run = Jobs.await(Duration.ofSeconds(60), () -> areaRequests().stream()
                .filter(r -> !r.containsKey("parentId")).findFirst().orElse(null));
        assertEquals("20200607100000", run.getString("startTime"));
        assertEquals("20200607103000", run.getString("endTime"));
        assertEquals(0, run.getIntValue("points"));
        assertEquals(2, run.getIntValue("requestType"));
        assertNull(redis.opsForHash().get("nrmv:status:work", did));

        // Three requests in all: the run's and one per split result, and both split requests have
        // requestType 2.
        Jobs.await(Duration.ofSeconds(60), () -> areaRequests().size() == 3);
        assertEquals(List.of(2, 2), areaRequests().stream().filter(r -> r.containsKey("parentId"))
                .map(r -> r.getIntValue("requestType")).collect(Collectors.toList()));
        List<String> mails = Jobs.await(Duration.ofSeconds(30), () -> {
            // The supplier cannot throw checked exceptions, so they are rethrown unchecked; an
            // empty list returns null to keep waiting.
            try {
                List<String> found = alarmMails();
                return found.isEmpty() ? null : found;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Two more seconds let a late second mail arrive, so finding exactly one mail also shows
        // that P1, 30 seconds long, sent none.
        Thread.sleep(2000);
        assertEquals(1, alarmMails().size());
        assertFalse(mails.get(0).contains("P1"));
        assertEquals(true, mails.get(0).contains("P2"));
    }
}
