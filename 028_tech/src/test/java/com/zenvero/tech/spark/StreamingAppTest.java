/*
 * Tests both 028 streaming jobs against Kafka, MySQL's farm schema, HBase and Redis Cluster.
 * StreamingApp reads realtime lines and area results, closes runs, asks for each run's area on
 * NOTIFY_CALC_AREA, and is expected to save the results with day and month reports. App takes the
 * area of a split job's last part and is expected to store the parts, mark the parent and write an
 * info line into a day folder. Each test moves the farm-work group to the end of both topics
 * before sending, so a job reads only that test's messages.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.data.redis.core.StringRedisTemplate;

import sunyu.toolkit.hbase.util.HbaseTool;
import uml.tech.bigdata.sdkredis.RedisSDK;

/** Both jobs of 028, each on the messages the test sends to its topics and the rows it makes. */
class StreamingAppTest {

    /**
     * One stamp for the whole run, so the R, K, M and S devices are unique to the run and differ
     * only by their letter.
     */
    static final String STAMP = String.valueOf(System.currentTimeMillis());
    static final HbaseTool HBASE = new HbaseTool("127.0.0.1:2181", "/hbase", 1);
    static final StringRedisTemplate REDIS = new RedisSDK().cluster("127.0.0.1:7000");

    @BeforeAll
    static void schema() throws Exception {
        Services.loadSchema();
        Jobs.sparkSubmitSettings("028_tech");
        // the topics are there before the jobs read which partitions they have
        Services.send("US_GENERAL_NJ", "-");
        Services.send("RESULT_CALC_AREA", "-");
    }

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /** The jobs' group goes on from the end of its topics, so a job reads what is sent next. */
    static void fromTheEnd() {
        Services.fromTheEnd("US_GENERAL_NJ,RESULT_CALC_AREA", "farm-work");
    }

    static void sql(String sql) throws Exception {
        try (var connection = DriverManager.getConnection(Services.MYSQL + "farm", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    static String realtime(String did, String gpsTime, String fields) {
        // Each line's GPS time is also its gateway time. As the tests send them, a 4031:1 line
        // followed by a 4031:0 line gives a run from the first time to the second.
        return "SUBMIT$1$" + did + "$REALTIME$TIME:" + gpsTime + ",gw:g4,3014:" + gpsTime + ",2601:0," + fields;
    }

    static List<String> notifications(String did) {
        // The regex cuts the head up to the first comma after TIME, so only the fields after it
        // are compared. They are sorted so the result does not depend on the order they arrive in.
        return Services.messages("NOTIFY_CALC_AREA").stream().filter(m -> did.equals(m.key()))
                .map(m -> m.value().replaceAll("^SUBMIT\\$\\d+\\$[^$]*\\$CALCULATED\\$TIME:\\d+,", ""))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void aRunIsAskedForItsAreaAndItsResultIsSavedWithTheDaysReport() throws Exception {
        String did = "R" + STAMP;
        // Both report tables are made anew with only the columns the test reads.
        for (String table : List.of("farm_day_20200915", "farm_month_202009")) {
            sql("drop table if exists " + table);
            sql("create table " + table + " (did varchar(32) primary key, jobArea double, jobTime bigint, totalDepth double,"
                    + " totalPercentOfPass double, totalPositionsSum bigint, totalDryingWeight double, totalBundleWeight double,"
                    + " totalBundles bigint, totalDose double, totalFertilization double, totalPlotYield double, totalJobMileage double)");
        }
        fromTheEnd();
        Services.send("US_GENERAL_NJ", realtime(did, "20200915080000", "4031:1"), realtime(did, "20200915090000", "4031:0"));
        // The area result for the run from 08:00 to 09:00, with 2.5 as 4035, is sent before the
        // job starts, so it waits in the topic.
        Services.send("RESULT_CALC_AREA", "SUBMIT$9$" + did + "$CALCULATED$TIME:20200915091000,4036:20200915080000,"
                + "4037:20200915090000,4035:2.5,4025:1,4026:2,4027:2.5");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "2.5", "stored"}));

        // One notice for the run, holding its start, its end and the 4025, 4026 and 4027 fields.
        assertEquals(List.of("4036:20200915080000,4037:20200915090000,4025:1,4026:2,4027:2.5"),
                Jobs.await(Duration.ofSeconds(90), () -> notifications(did).isEmpty() ? null : notifications(did)));
        // Closing the run should remove the device from cnnriv:status:work.
        assertTrue(!REDIS.opsForHash().hasKey("cnnriv:status:work", did), "the run is closed");
        Map<String, Object> report = Jobs.await(Duration.ofSeconds(60), () -> {
            try {
                Map<String, Object> row = Services.row("farm.farm_month_202009", did);
                return row.isEmpty() ? null : row;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The month row takes the result's area of 2.5.
        assertEquals(2.5, ((Number) report.get("jobArea")).doubleValue());
        // One hour, from 08:00 to 09:00, is 3600 s of work time for the day.
        assertEquals(3600.0, ((Number) Services.row("farm.farm_day_20200915", did).get("jobTime")).doubleValue());
        assertEquals(1, Services.rows("select * from farm.farm_work_test where did = ?", did).size());
    }

    @Test
    void aRunWhoseAskKafkaRefusesStaysOpen() throws Exception {
        String did = "K" + STAMP;
        // smaller than any message, so Kafka refuses the job's
        Services.maxMessageBytes("NOTIFY_CALC_AREA", 50);
        // The finally block restores the topic's limit even if a check fails, so later tests can
        // send to it again.
        try {
            fromTheEnd();
            Services.send("US_GENERAL_NJ", realtime(did, "20200915080000", "4031:1"), realtime(did, "20200915090000", "4031:0"));
            Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "2.5", "stored"}));
            // The run counts as open once its start is stored under the device in
            // cnnriv:status:work.
            Jobs.await(Duration.ofSeconds(90), () -> REDIS.opsForHash().hasKey("cnnriv:status:work", did));
            // Ten seconds give the job time to try sending, and the run must still hold its 08:00
            // start afterwards.
            Thread.sleep(10_000);
            assertEquals("20200915080000", REDIS.opsForHash().get("cnnriv:status:work", did));
        } finally {
            Services.maxMessageBytes("NOTIFY_CALC_AREA", null);
        }
    }

    @Test
    void aRunOverMidnightIsAskedForOnceADayAndASplitPartsResultIsAPart() throws Exception {
        String did = "M" + STAMP;
        fromTheEnd();
        // A run from 23:00 on the 15th to 01:00 on the 16th.
        Services.send("US_GENERAL_NJ", realtime(did, "20200915230000", "4031:1"), realtime(did, "20200916010000", "4031:0"));
        // The result covers only the first day's part, up to 23:59:59, and names its parent job
        // did_20200916010000.
        Services.send("RESULT_CALC_AREA", "SUBMIT$8$" + did + "$CALCULATED$TIME:20200916011000,4036:20200915230000,"
                + "4037:20200915235959,4035:1.5,4025:1,4026:2,parentId:" + did + "_20200916010000");
        // No 4027 is in the result, yet both notices carry 4027:2.5, the value passed here.
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "2.5", "stored"}));

        // Two notices, split at midnight: 23:00 to 23:59:59, then 00:00:00 to 01:00.
        assertEquals(List.of("4036:20200915230000,4037:20200915235959,4025:1,4026:2,4027:2.5",
                        "4036:20200916000000,4037:20200916010000,4025:1,4026:2,4027:2.5"),
                Jobs.await(Duration.ofSeconds(90), () -> notifications(did).size() < 2 ? null : notifications(did)));
        List<Map<String, Object>> parts = Jobs.await(Duration.ofSeconds(60), () -> {
            try {
                List<Map<String, Object>> rows = Services.rows("select * from farm.farm_work_test where did = ?", did);
                return rows.isEmpty() ? null : rows;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The saved row is the part, tied to its parent and carrying the part's 1.5.
        assertEquals(did + "_20200916010000", parts.get(0).get("parentId"));
        assertEquals(1.5, ((Number) parts.get(0).get("jobArea")).doubleValue());
    }

    @Test
    void appMergesASplitJobsPartsOnceTheLastPartsAreaComes(@TempDir Path infoDir) throws Exception {
        String did = "S" + STAMP;
        // The parent job's key is the device joined with its end time, 10:00.
        String parent = did + "_20200915100000";
        Map<String, Map<String, String>> can = new java.util.HashMap<>();
        for (int minute = 0; minute < 120; minute++) {
            // 120 one-minute points from 08:00 to 09:59. Minute 75, for example, gives hour 8 +
            // 75/60 = 9 and minute 15, so the time is 20200915091500. Longitude rises every minute
            // while latitude cycles every 20, so the points do not lie on one line.
            String time = String.format("202009150%d%02d00", 8 + minute / 60, minute % 60);
            can.put(did + "_" + time, Map.of("2602", String.valueOf(116.30 + minute * 0.0001), "2603",
                    String.valueOf(39.90 + (minute % 20) * 0.0001), "3014", time, "2601", "0"));
        }
        HBASE.put("farm_can", "can", can);
        // The parent job in farm_work spans 08:00 to 10:00.
        HBASE.put("farm_work", "work", parent, Map.of("4036", "20200915080000", "4037", "20200915100000", "TIME", "20200915100100"));
        sql("insert into farm_work_test (id, did, jobStartTime, jobEndTime, jobArea) values ('" + parent + "', '" + did
                + "', '20200915080000', '20200915100000', 4)");
        String part = "{\"did\":\"" + did + "\",\"parentId\":\"" + parent + "\",\"jobType\":\"2\",\"jobEquipment\":\"3\","
                + "\"currentBlockNumber\":\"B" + STAMP + "\",";
        // Two parts of the parent: the first already has area 1.0 and a start point, and the
        // second, 09:00 to 10:00, has neither yet.
        sql("insert into farm_work_split_info (id, parentRowKey, content, jobArea, jobStartLat, jobStartLon) values ('"
                + did + "1', '" + parent + "', '" + part + "\"jobStartTime\":\"20200915080000\",\"jobEndTime\":\"20200915090000\"}', 1.0, 39.9, 116.3), ('"
                + did + "2', '" + parent + "', '" + part + "\"jobStartTime\":\"20200915090000\",\"jobEndTime\":\"20200915100000\"}', null, null, null)");
        fromTheEnd();
        // The second $-field carries the part's id, did2, and the message gives that part's area
        // of 2.0 as 4035 and its start point as 4038 and 4039.
        Services.send("RESULT_CALC_AREA", "SUBMIT$" + did + "2$" + did + "$CALCULATED$TIME:20200915101000,4035:2.0,4038:39.91,4039:116.31");
        // App's second argument is the folder for the info lines.
        Jobs.startStreaming(() -> App.main(new String[]{"1000", infoDir.toString()}));

        List<Map<String, Object>> parts = Jobs.await(Duration.ofSeconds(90), () -> {
            try {
                List<Map<String, Object>> rows = Services.rows("select * from farm.farm_work_test where parentId = ? order by jobEndTime", parent);
                return rows.size() < 2 ? null : rows;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Ordered by end time, the first part's 1.0 comes before the second's 2.0.
        assertEquals(List.of(1.0, 2.0), parts.stream().map(row -> ((Number) row.get("jobArea")).doubleValue()).collect(Collectors.toList()));
        // 09:00 to 10:00 is 3600 s.
        assertEquals(3600, ((Number) parts.get(1).get("jobTime")).intValue());
        // The parent row's fixFlag is expected to be 1 once the last part's area has come.
        assertEquals(1, ((Number) Services.rows("select fixFlag from farm.farm_work_test where id = ?", parent).get(0).get("fixFlag")).intValue());
        // The second part's polygon is stored under did_ and its start time in
        // nrmv_work_split_test#f.
        Map<String, String> split = HBASE.select("select * from nrmv_work_split_test#f where startRowKey = '" + did
                + "_20200915090000' and stopRowKey = '" + did + "_20200915090000'").get(0);
        assertTrue(String.valueOf(split.get("wktPoly")).startsWith("POLYGON"), split.toString());
        // The parent's HBase job row should hold 3.0, the parts' 1.0 plus 2.0.
        assertEquals("3.0", HBASE.select("select * from farm_work_test#work where startRowKey = '" + parent
                + "' and stopRowKey = '" + parent + "'").get(0).get("jobArea"));
        // A member named after the block number with $0 appended is expected in farm:geo.
        assertTrue(REDIS.opsForGeo().position("farm:geo", "B" + STAMP + "$0").get(0) != null);
        String infoLine = Jobs.await(Duration.ofSeconds(30), () -> {
            try {
                // in the folder of the day it is written
                Path today = infoDir.resolve(java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")));
                return Folders.visibleFiles(today).values().stream().flatMap(List::stream)
                        .filter(line -> line.contains(did)).findFirst().orElse(null);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        // The info line records an update of type split.
        assertTrue(infoLine.contains("\"updateType\":\"split\""), infoLine);
    }
}
