/*
 * Runs the statistics job end to end on local services: setup writes two days of CAN message files
 * and one farm_work job a day, then each test calls SparkApp.main with a tag and reads the MySQL
 * rows it wrote. The tests share state and need their @Order: week, month, year and stat sum the
 * day tables the first test builds, the third test drops one of them, and the fourth changes a job
 * that every earlier total counted.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The tags in the order All runs them, each on what the ones before made. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SparkAppTest {

    /**
     * The millisecond suffix keeps each run's device ids apart from rows left by earlier runs.
     */
    static final String M1 = "FS1" + System.currentTimeMillis();
    static final String M2 = "FS2" + System.currentTimeMillis();

    /**
     * codes follows a fixed comma, so it must hold at least one JSON pair or the line is invalid
     * JSON.
     */
    static String message(String did, String time, String codes) {
        return "{\"did\":\"" + did + "\",\"params1\":\"1\",\"params3\":\"REALTIME\",\"TIME\":\"" + time
                + "\",\"GPSDateTime\":\"" + time + "\",\"2602\":\"116.3\",\"2603\":\"39.9\"," + codes + "}";
    }

    static void files(String root, String day, String... lines) throws Exception {
        // day is yyyyMMdd: 20210301 gives root/2021/03/01, and all lines go into one part-00000
        // file.
        Folders.fill(Path.of(root, day.substring(0, 4), day.substring(4, 6), day.substring(6)),
                Map.of("part-00000", String.join("\n", lines) + "\n"));
    }

    static void run(String tag, String day) throws Exception {
        SparkApp.main(new String[]{tag, day, "2", "0"});
    }

    static double number(String table, String did, String column) throws Exception {
        // The column must hold a number; reading it as a double lets integer and decimal columns
        // compare alike.
        return ((Number) Services.row(table, did).get(column)).doubleValue();
    }

    static void sql(String sql) throws Exception {
        try (var connection = DriverManager.getConnection(Services.MYSQL + "farm", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    @BeforeAll
    static void data() throws Exception {
        Services.loadSchema();
        Jobs.sparkSubmitSettings("006_tech");
        // M1: 12 km, 2 h of work and 5 l of fuel a day, one message sent twice, a 1.5 mu job a day;
        // M2: an impossible 1500 km
        for (String day : new String[]{"20210301", "20210302"}) {
            files("/spark/farm_can", day,
                    message(M1, day + "080000", "\"2205\":\"100\",\"4118\":\"10\",\"4023\":\"40\",\"4101\":\"1\""),
                    message(M1, day + "090000", "\"2205\":\"106\",\"4118\":\"11\",\"4023\":\"42\",\"4101\":\"NA\""),
                    message(M1, day + "090000", "\"2205\":\"106\",\"4118\":\"11\",\"4023\":\"42\",\"4101\":\"NA\""),
                    message(M1, day + "100000", "\"2205\":\"112\",\"4118\":\"12\",\"4023\":\"45\""),
                    message(M2, day + "080000", "\"2205\":\"500\""),
                    message(M2, day + "090000", "\"2205\":\"2000\""));
            // Each job ends at that day's last message with area 1.5 and time 7200; the id made of
            // M1 plus the day lets the last test change one day's job alone.
            sql("insert into farm_work (id, did, jobEndTime, jobArea, jobTime, fertilizationTotal) values ('"
                    + M1 + day + "', '" + M1 + "', '" + day + "100000', 1.5, 7200, 30)");
        }
    }

    @Test
    @Order(1)
    void dayAddsUpEachMachinesMessagesAndJobs() throws Exception {
        run("Day", "20210301");
        run("Day", "20210302");
        String day = "farm.farm_day_20210301";
        // 12 is the last 2205 value minus the first, 112 - 100; fuel 5 follows 4023 from 40 to 45.
        assertEquals(12.0, number(day, M1, "mileage"));
        // Job time, fertilization and area come from the farm_work row, not from the messages.
        assertEquals(7200.0, number(day, M1, "jobTime"));
        assertEquals(5.0, number(day, M1, "totalFuelConsumption"));
        assertEquals(30.0, number(day, M1, "totalFertilization"));
        assertEquals(1.5, number(day, M1, "jobArea"));
        // the message sent twice counts once, and as a repeat
        assertEquals(3.0, number(day, M1, "totalData"));
        assertEquals(1.0, number(day, M1, "totalRepeat"));
        // Only the first message has 4101 equal to 1.
        assertEquals(1.0, number(day, M1, "totalA"));
        assertEquals("20210301100000", Services.row(day, M1).get("lastGpsTime"));
        // M2's 2205 goes from 500 to 2000, and that 1500 lands in the day's error table.
        assertEquals(1500.0, number("farm.farm_errorStatus_20210301", M2, "mileage"));
        boolean reported = false;
        for (JSONObject mail : Services.mails("ops@mail.example")) {
            reported |= Services.mailText(mail).contains(M1);
        }
        assertTrue(reported, "the repeated message is mailed");
    }

    @Test
    @Order(2)
    void weekMonthYearAndStatAddUpTheDays() throws Exception {
        run("Week", "20210302");
        // The week table sums both days: 12 + 12 mileage and 3 + 3 messages.
        assertEquals(24.0, number("farm.farm_week_20210301", M1, "mileage"));
        assertEquals(6.0, number("farm.farm_week_20210301", M1, "totalData"));
        run("Month", "20210302");
        // Month sums area 1.5 + 1.5, and year sums job time 7200 + 7200.
        assertEquals(3.0, number("farm.farm_month_202103", M1, "jobArea"));
        run("Year", "20210302");
        assertEquals(14400.0, number("farm.farm_year_2021", M1, "jobTime"));
        run("Stat", "20210302");
        assertEquals(24.0, number("farm.farm_statistics", M1, "mileage"));
        // Stat writes the totals to jzny as well as to the farm database.
        assertEquals(3.0, number("jzny.farm_statistics", M1, "jobArea"));
    }

    @Test
    @Order(3)
    void aMissingDayIsRestoredFromItsBackup() throws Exception {
        sql("drop table farm_day_20210301");
        // The month run rebuilds the dropped first day, so the sum stays 24 and that day's area is
        // 1.5 again.
        run("Month", "20210302");
        assertEquals(24.0, number("farm.farm_month_202103", M1, "mileage"));
        assertEquals(1.5, number("farm.farm_day_20210301", M1, "jobArea"));
    }

    @Test
    @Order(4)
    void allTakesAnEarlierDaysSplitJobIntoItsDay() throws Exception {
        // the first day's job was split: a part of it was no farm work
        sql("update farm_work set jobArea = 1.0 where id = '" + M1 + "20210301'");
        files("/spark/farm_fix", "20210302", "{\"did\":\"" + M1 + "\",\"starttime\":\"20210301080000\","
                + "\"endtime\":\"20210301100000\",\"updateType\":\"split\",\"updateTime\":\"20210302120000\"}");
        // All recomputes the first day from the changed job: its area becomes 1.0, and the month
        // and the statistics become 1.0 + 1.5 = 2.5.
        run("All", "20210302");
        assertEquals(1.0, number("farm.farm_day_20210301", M1, "jobArea"));
        assertEquals(2.5, number("farm.farm_month_202103", M1, "jobArea"));
        assertEquals(2.5, number("jzny.farm_statistics", M1, "jobArea"));
    }
}
