/*
 * Runs the streaming job end to end against MySQL, HBase and Redis. It puts a device's points for
 * 08:00 to 09:00 into HBase, then sends job messages on US_GENERAL_NJ. The tests then check the
 * farm_work row, the HBase work and trail rows, the day table and the mail list. All tests share
 * one device id and run in their annotated order, because the second test expects the row the
 * first one made.
 */
package com.zenvero.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.data.redis.core.StringRedisTemplate;

import sunyu.toolkit.hbase.util.HbaseTool;
import uml.tech.bigdata.sdkredis.RedisSDK;

/** One run of the job over the work records the tests send, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SparkAppTest {

    /**
     * A new device id for each run, so rows and mail entries from earlier runs never match the
     * queries below.
     */
    static final String DID = "W" + System.currentTimeMillis();
    static final HbaseTool HBASE = new HbaseTool("127.0.0.1:2181", "/hbase", 1);
    /**
     * Read only by the third test, to find the mail list entry for a job that is not saved.
     */
    static final StringRedisTemplate SENTINEL = new RedisSDK().sentinel("mymaster", "127.0.0.1:26379", 0);

    @BeforeAll
    static void start() throws Exception {
        Services.loadSchema();
        try (var connection = DriverManager.getConnection(Services.MYSQL + "farm", "root", "");
             Statement statement = connection.createStatement()) {
            // The 20200914 day table, which the first test reads jobArea from; it is created only
            // when missing.
            statement.execute("create table if not exists farm_day_20200914 (did varchar(32) primary key, jobArea double, jobTime bigint,"
                    + " totalDepth double, totalPercentOfPass double, totalPositionsSum bigint, totalDryingWeight double, totalBundleWeight double,"
                    + " totalBundles bigint, totalDose double, totalFertilization double, totalPlotYield double, totalJobMileage double)");
        }
        // The table the points below are put into, created with family f when missing.
        if (!HBASE.existsTable("nrmv_can")) {
            HBASE.createTable("nrmv_can", "f");
        }
        // a point a minute from 08:00 to 09:00, where the machine works
        Map<String, Map<String, String>> can = new HashMap<>();
        // Minutes 0 to 60 inclusive give 61 points, the count the first test expects as
        // totalPoints and as entries in the trail's C1.
        for (int minute = 0; minute <= 60; minute++) {
            // Minute 60 would format as 20200914086000, so the replace turns it into
            // 20200914090000 and the last point falls exactly at the job's end.
            String time = String.format("2020091408%02d00", minute).replace("0860", "0900");
            // The row key is the reversed id, an underscore and the time. Code 2602 grows by
            // 0.0001 a minute while 2603 cycles over ten steps, so the points do not lie on one
            // line.
            can.put(StrUtil.reverse(DID) + "_" + time, Map.of("2602", String.valueOf(116.30 + minute * 0.0001),
                    "2603", String.valueOf(39.90 + (minute % 10) * 0.0001), "3014", time, "2601", "0"));
        }
        HBASE.put("nrmv_can", "f", can);
        Services.send("US_GENERAL_NJ", "-");
        Services.fromTheEnd("US_GENERAL_NJ", "hbase-work");
        Jobs.sparkSubmitSettings("001_tech");
        Jobs.startStreaming(() -> SparkApp.main(new String[]{"1", "stored"}));
    }

    @AfterAll
    static void stop() {
        Jobs.stopStreaming();
    }

    /**
     * A CALCULATED submission stamped 20200914100000, with the job's start under 4036, its end
     * under 4037 and its area under 4035.
     */
    static String job(String did, String start, String end, String area) {
        return "SUBMIT$1$" + did + "$CALCULATED$TIME:20200914100000,4040:1,4036:" + start + ",4037:" + end + ",4035:" + area + ",4025:1,4026:2";
    }

    /**
     * Polls for up to 90 seconds until the device has farm_work rows and the first carries the
     * given jobArea. Matching the area lets the second test wait for its update rather than accept
     * the old row.
     */
    static List<Map<String, Object>> jobs(String did, Double area) throws InterruptedException {
        return Jobs.await(Duration.ofSeconds(90), () -> {
            try {
                List<Map<String, Object>> rows = Services.rows("select * from farm.farm_work where did = ?", did);
                return rows.isEmpty() || !area.equals(((Number) rows.get(0).get("jobArea")).doubleValue()) ? null : rows;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    @Order(1)
    void aJobGetsItsOutlineTrailRowAndDaysStatistics() throws Exception {
        Services.send("US_GENERAL_NJ", job(DID, "20200914080000", "20200914090000", "1.5"));
        Map<String, Object> row = jobs(DID, 1.5).get(0);
        // 08:00 to 09:00 is 3600 seconds.
        assertEquals(3600, ((Number) row.get("jobTime")).intValue());
        assertEquals("1", row.get("jobMileageType"));
        assertEquals(61, ((Number) row.get("totalPoints")).intValue());
        // The work row key is the reversed id plus the job end time; equal start and stop keys
        // select just that row.
        Map<String, String> work = HBASE.select("select * from nrmv_work#f where startRowKey = '" + StrUtil.reverse(DID)
                + "_20200914090000' and stopRowKey = '" + StrUtil.reverse(DID) + "_20200914090000'").get(0);
        // 116.303 is the mean of 116.30 + minute × 0.0001 over minutes 0 to 60, whose mean minute
        // is 30.
        assertEquals(116.303, Double.parseDouble(work.get("centerLon")), 1e-9);
        assertTrue(work.get("wktPoly").startsWith("POLYGON") && Double.parseDouble(work.get("4426")) > 0, work.toString());
        // the trail is saved last
        Map<String, String> trail = Jobs.await(Duration.ofSeconds(30), () -> HBASE.select("select * from nrmv_work_trail#f where startRowKey = '"
                + work.get("UUID") + "' and stopRowKey = '" + work.get("UUID") + "'").get(0));
        assertEquals("1", trail.get("total"));
        // One space-separated entry per point, so 61.
        assertEquals(61, trail.get("C1").split(" ").length);
        assertEquals(1.5, ((Number) Services.row("farm.farm_day_20200914", DID).get("jobArea")).doubleValue());
    }

    @Test
    @Order(2)
    void theSameJobAgainUpdatesItsRow() throws Exception {
        // Same device, start and end, but a new area: the job must update the existing row,
        // leaving one row that now holds 2.0.
        Services.send("US_GENERAL_NJ", job(DID, "20200914080000", "20200914090000", "2.0"));
        assertEquals(1, jobs(DID, 2.0).size());
    }

    @Test
    @Order(3)
    void aJobEndingAfterItsMessageIsMailedAndNotSaved() throws Exception {
        // A second id, so this job's rows and mail entry stay apart from the first device's.
        String did = "X" + DID;
        // Ends at 11:00, later than the message time 10:00 that job() stamps.
        Services.send("US_GENERAL_NJ", job(did, "20200914080000", "20200914110000", "1.0"));
        // Waits until the id appears among the first 21 entries (indexes 0 to 20) of the mail
        // list.
        Jobs.await(Duration.ofSeconds(90), () -> SENTINEL.opsForList().range("nrmv:hbase:work:mail", 0, 20).stream()
                .anyMatch(entry -> entry.contains(did)));
        assertEquals(0, Services.rows("select * from farm.farm_work where did = ?", did).size());
    }
}
