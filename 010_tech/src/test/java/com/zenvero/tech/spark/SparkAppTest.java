/*
 * Seeds HBase, MySQL, Redis and a history folder for one device and one day, runs the batch
 * SparkApp for that day in its own JVM, and then checks each store the job should have changed.
 * The history file names the device twice and a second did once, and that second did is also in
 * the Redis recalculation set. The expectations cover the last real position, the day, week, month
 * and year totals, a /calculate request for the second did, and one outline message.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import sunyu.toolkit.hbase.util.HbaseTool;
import uml.tech.bigdata.sdkredis.RedisSDK;

class SparkAppTest {

    /**
     * Unique for each run, so rows left by earlier runs are never read back.
     */
    final String did = "D010" + System.currentTimeMillis();
    /**
     * A second did that appears only in the history file and the Redis set.
     */
    final String recalculated = did + "r";

    /**
     * Builds the columns of one CAN row, with the given longitude under 2602 and latitude under
     * 2603.
     */
    static Map<String, String> can(String p2601, String lon, String lat, String p4101) {
        return Map.of("2601", p2601, "2602", lon, "2603", lat, "4101", p4101);
    }

    /**
     * Reads one integer column from this device's row in a farm table, going through Number so any
     * integral type from the driver works; it fails if the device has no row.
     */
    int total(String table, String column) throws Exception {
        return ((Number) Services.rows("select " + column + " from farm." + table + " where did = ?", did).get(0).get(column)).intValue();
    }

    @Test
    void recountsTheLateDaysOfEachDevice() throws Exception {
        Services.loadSchema();
        // 2020-06-10: three CAN rows, two with a position, one with a work status
        HbaseTool hbase = new HbaseTool("127.0.0.1:2181", "/hbase", 1);
        hbase.put("farm_can", "can", did + "_20200610080000", can("0", "116.1", "39.1", "1"));
        hbase.put("farm_can", "can", did + "_20200610090000", can("0", "116.2", "39.2", "NA"));
        // This row's position is zero, so the last real position is the 09:00 row's, which the
        // location check below expects.
        hbase.put("farm_can", "can", did + "_20200610100000", can("1", "0", "0", "NA"));
        try (Connection connection = DriverManager.getConnection(Services.MYSQL + "farm", "root", "");
             Statement statement = connection.createStatement()) {
            // the day's table with the device counted once already
            statement.execute("CREATE TABLE IF NOT EXISTS farm_day_20200610 (did varchar(32) PRIMARY KEY, totalData int, totalNormal int)");
            // The row starts at 1 and 0, so the job's result shows as an increase: reaching 3 and
            // 1 means +2 and +1, the amounts the week, month and year tables must show.
            statement.execute("insert into farm_day_20200610 (did, totalData, totalNormal) values ('" + did + "', 1, 0)");
            // its jobs: one whose outline missed 98 points, one near enough
            statement.execute("insert into farm_work (id, did, jobStartTime, jobEndTime, totalPoints) values ('" + did
                    + "a', '" + did + "', '2020-06-10 08:00:00', '2020-06-10 09:30:00', 100), ('" + did + "b', '" + did
                    + "', '2020-06-10 10:00:00', '2020-06-10 11:00:00', 10)");
        }
        // Puts the second did in the recalculation set, which the /calculate check below relies
        // on.
        new RedisSDK().cluster("127.0.0.1:7000").opsForSet().add("nrmv:calculate:device", recalculated);
        Folders.fill(Path.of("/spark/nrmv_history/20200610"), Map.of("part-00000-1591800000000",
                did + "_20200610\n" + recalculated + "_20200610\n" + did + "_20200610\n"));

        // Runs the job with the day and 2 as arguments, and requires exit status 0.
        assertEquals(0, Jobs.runInOwnJvm("010_tech", SparkApp.class, "20200610", "2"));

        // The location row key is the reversed did plus the year, and column D0610 holds the day's
        // last non-zero position.
        assertEquals("116.2,39.2", hbase.select("select D0610 from nrmv_location#f where startRowKey = '"
                + StrUtil.reverse(did) + "_2020' and stopRowKey = '" + StrUtil.reverse(did) + "_2020'").get(0).get("D0610"));
        // the day row is brought up to 3 and 1; the week, month and year get the increase
        assertEquals(3, total("farm_day_20200610", "totalData"));
        assertEquals(1, total("farm_day_20200610", "totalNormal"));
        for (String table : new String[]{"farm_week_20200608", "farm_month_202006", "farm_year_2020"}) {
            assertEquals(2, total(table, "totalData"));
            assertEquals(1, total(table, "totalNormal"));
        }
        // The request for the second did must span the whole day, from its first second to its
        // last.
        assertTrue(Services.httpRequests("/calculate").stream().anyMatch(body -> body.contains("did=" + recalculated)
                && body.contains("startTime=20200610000000") && body.contains("endTime=20200610235959")));
        // Job a spans the 08:00 and 09:00 rows, 2 points against 100 stored, so 98 are missing;
        // job b spans only the 10:00 row, 1 against 10. Only job a's start is expected.
        List<JSONObject> outlines = Services.messages("FARM_WORK_OUTLINE").stream().map(m -> JSONObject.parseObject(m.value()))
                .filter(json -> did.equals(json.getString("did"))).collect(Collectors.toList());
        assertEquals(List.of("20200610080000"), outlines.stream().map(json -> json.getString("jobStartTime")).collect(Collectors.toList()));
    }
}
