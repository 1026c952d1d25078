/*
 * Runs the 019 streaming job against Kafka, the file system and a Redis sentinel, and checks where
 * three lines of one device land. The can line and the late HISTORY line should go into per-day
 * folders of nrmv_can, and the work line into nrmv_work under its 4037 day. The late day should be
 * marked in nrmv_history, while the device's own day should not. The batch time in the can file's
 * name gives yesterday, and the job should set that day's Redis key to "0".
 */
package com.zenvero.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.sdkredis.RedisSDK;

class SparkAppTest {

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void writesCanWorkAndLateDayFilesAndMarksTheDay() throws Exception {
        // The current milliseconds make the device id unique to this run, so files left from
        // earlier runs do not match.
        String did = "D019" + System.currentTimeMillis();
        String can = "SUBMIT$1$" + did + "$REALTIME$TIME:20010203120001,4040:0,3014:20010203120000";
        String work = "SUBMIT$1$" + did + "$REALTIME$TIME:20010203120001,4040:1,4037:20010202180000";
        String late = "SUBMIT$1$" + did + "$HISTORY$TIME:20010203120001,4040:0,3014:20010201080000";
        Jobs.sparkSubmitSettings("019_tech");
        // batches of one minute
        Jobs.startStreaming(() -> SparkApp.main(new String[]{"1", "2"}));

        Services.send("US_GENERAL_NJ", can, late, work);
        // the late days are the batch's last output
        Jobs.await(Duration.ofSeconds(150), () -> Folders.holds(Path.of("/spark/nrmv_history/20010201"), did + "_20010201"));
        assertTrue(Folders.holds(Path.of("/spark/nrmv_work/2001/02/02"), work));
        // one file a device and batch, named did-<batch ms>
        Map<String, List<String>> canFiles = Folders.visibleFiles(Path.of("/spark/nrmv_can/2001/02/03"));
        String canFile = canFiles.keySet().stream().filter(name -> name.startsWith(did + "-")).findFirst().orElseThrow();
        assertTrue(canFile.matches(did + "-\\d{13}"), canFile);
        assertEquals(List.of(can), canFiles.get(canFile));
        assertTrue(Folders.holds(Path.of("/spark/nrmv_can/2001/02/01"), late));
        assertFalse(Folders.holds(Path.of("/spark/nrmv_history/20010203"), did + "_20010203"));
        // The file name is did-<ms>, so cutting after the dash gives the batch time; with a
        // 17-character did the cut starts at index 18. One day back from that time, formatted
        // yyyyMMdd, names the Redis key.
        String yesterday = DateUtil.format(DateUtil.offsetDay(new Date(Long.parseLong(canFile.substring(did.length() + 1))), -1), "yyyyMMdd");
        assertEquals("0", Jobs.await(Duration.ofSeconds(10), () ->
                new RedisSDK().sentinel("mymaster", "127.0.0.1:26379", 0).opsForValue().get("nrmv:hdfs:" + yesterday)));
    }
}
