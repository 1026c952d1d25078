/*
 * Starts the streaming job in the background, sends it realtime lines for one device, and checks
 * Redis, the zcby_farm_work table and the forwarding topic. The lines carry a block under 5056, a
 * job under 5057 and an area under 4035. For each block and job the job should keep the first and
 * last area of today's lines, mark a line from yesterday for recalculation, store the job rows,
 * and forward the three B1 lines but not the B2 line. The streaming job is stopped after each
 * test.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

class StreamingAppTest {

    final String did = "zcby" + System.currentTimeMillis();
    final StringRedisTemplateExt redis = new RedisSDK().cluster("127.0.0.1:7000");

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /**
     * Builds a line whose GPS time equals its TIME, with block B1, job J1, width 2.4 under 4027
     * and the given area under 4035.
     */
    String line(String time, String area) {
        return "SUBMIT$1$" + did + "$REALTIME$TIME:" + time + ",3003:231,3014:" + time
                + ",5056:B1,5057:J1,4035:" + area + ",4025:2,4026:3,4027:2.4,4031:1,2601:0";
    }

    @Test
    void keepsTheBlocksJobsAndTheirFirstAndLastArea() throws Exception {
        Services.loadSchema();
        String first = Jobs.secondsAgo(120);
        String last = Jobs.secondsAgo(60);
        // The first eight characters of the timestamp, its yyyyMMdd part, name today's Redis key.
        String today = first.substring(0, 8);
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // A line for another block and job that has no area or width fields.
        String other = "SUBMIT$1$" + did + "$REALTIME$TIME:" + last + ",3003:100,3014:" + last + ",5056:B2,5057:J2";
        Jobs.sparkSubmitSettings("011_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1"}));

        Services.send("US_GENERAL_NJ", line(first, "1.5"), line(last, "2.5"), other, line(yesterday + "120000", "0.5"));
        String key = "zcby:" + today + ":" + did + ":B1:J1";
        // The yesterday line is sent last, so its recalculation entry is awaited before the
        // earlier lines are checked.
        Jobs.await(Duration.ofSeconds(60), () -> redis.opsForSet().isMember("zcby:recalc", did + "_" + yesterday + "_B1_J1"));
        // Hash fields f and l hold the first and last line's time, joined to its area by an
        // underscore.
        assertEquals(first + "_1.5", redis.opsForHash().get(key, "f"));
        assertEquals(last + "_2.5", redis.opsForHash().get(key, "l"));

        List<Map<String, Object>> jobs = Services.rows("select * from farm.zcby_farm_work where did = ?", did);
        assertTrue(jobs.stream().anyMatch(row -> last.equals(row.get("gpsTime"))), jobs.toString());
        // Every stored row must carry B1, J1, width 2.4 and equipment 3, so the B2 line left no
        // row.
        assertTrue(jobs.stream().allMatch(row -> "B1".equals(row.get("blockName")) && "J1".equals(row.get("jobName"))
                && "2.4".equals(row.get("jobWidth")) && "3".equals(row.get("jobEquipment"))), jobs.toString());

        List<String> forwarded = Jobs.await(Duration.ofSeconds(10), () -> {
            List<String> found = Services.messages("US_GENERAL_NJ_VEHICLEINFO").stream()
                    .filter(m -> did.equals(m.key())).map(m -> m.value()).collect(Collectors.toList());
            // Returns null until three forwarded lines exist, so the wait keeps polling.
            return found.size() >= 3 ? found : null;
        });
        // The forwarded lines keep the order they were sent in, and the B2 line is absent.
        assertEquals(List.of(line(first, "1.5"), line(last, "2.5"), line(yesterday + "120000", "0.5")), forwarded);
    }
}
