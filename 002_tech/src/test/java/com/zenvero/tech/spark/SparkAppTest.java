/*
 * Runs the batch job's Day, Week, Month, Year and Stat modes over two days of files and checks the
 * MySQL rows each mode writes. Vehicle A has normal data and vehicle B has an outlier. The order
 * annotations matter, because each later test reads tables that the earlier ones filled. The last
 * test builds data for yesterday and checks the two mails that a run for that date sends.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;
import com.zenvero.tech.util.MysqlUtil;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The tags in the order All runs them, each on what the ones before made. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SparkAppTest {

    /**
     * Ids carry the current time, so rows left by earlier runs never match.
     */
    static final String A = "NEA" + System.currentTimeMillis();
    static final String B = "NEB" + System.currentTimeMillis();
    /**
     * Sent under 2802 on A's second line; the Day run must name it "Battery over temperature".
     */
    static final String ALARM = "E100000000000000101";

    /**
     * A REALTIME line whose TIME and 3014 are the same, with fixed 2602 and 2603 values plus the
     * given fields.
     */
    static String line(String did, String time, String fields) {
        return "SUBMIT$1$" + did + "$REALTIME$TIME:" + time + ",3014:" + time + ",2601:0,2602:116.3,2603:39.9," + fields;
    }

    /**
     * Writes the lines as part-00000 in the day's folder; for example, 20200413 goes to
     * /spark/ne_can/2020/04/13.
     */
    static void day(String day, String... lines) throws Exception {
        Folders.fill(Path.of("/spark/ne_can", day.substring(0, 4), day.substring(4, 6), day.substring(6)),
                Map.of("part-00000", String.join("\n", lines) + "\n"));
    }

    static Map<String, Object> row(String table, String did) throws Exception {
        return Services.row("ne." + table, did);
    }

    /** The figures the week, month, year and all-time rows of vehicle A hold over its two days. */
    static void assertTwoDays(Map<String, Object> a) {
        // 20 km on the first day plus 30 km on the second.
        assertEquals(50.0, a.get("mileage"));
        // 50 km over the 2 run days.
        assertEquals(25.0, a.get("averageMileage"));
        // The first day's 2 charges spread over 2 run days.
        assertEquals(1.0, a.get("averageCharge"));
        // Includes the first day's 0.24.
        assertEquals(0.6, a.get("energy"));
        assertEquals(1L, ((Number) a.get("alarm")).longValue());
        assertEquals(2L, ((Number) a.get("runDays")).longValue());
    }

    @BeforeAll
    static void data() throws Exception {
        Services.loadSchema();
        Services.loadRedisSeed();
        Jobs.sparkSubmitSettings("002_tech");
        // the day before the first: its table exists, empty
        MysqlUtil.createDayStatusTable(SparkApp.props, "20200412");
        // A: 20 km, two charges, an alarm episode and a repeated line; B: an impossible 1500 km
        day("20200413",
                line(A, "20200413080000", "2205:100,3040:0,3035:5"),
                line(A, "20200413081000", "2205:110,3040:30,3035:6,2802:" + ALARM),
                line(A, "20200413082000", "2205:120,3040:30,3035:7"),
                line(A, "20200413082000", "2205:120,3040:30,3035:7"),
                line(B, "20200413090000", "2205:500,3040:20"),
                line(B, "20200413100000", "2205:2000,3040:20"));
        // A: 30 km more
        day("20200414",
                line(A, "20200414080000", "2205:120,3040:0,3035:7"),
                line(A, "20200414090000", "2205:150,3040:40,3035:7"));
    }

    @Test
    @Order(1)
    void dayCountsEachVehiclesMileageAlarmsAndRepeats() throws Exception {
        // Both Day runs come first, since every later test reads their tables.
        SparkApp.main(new String[]{"Day", "20200413", "2", "0"});
        SparkApp.main(new String[]{"Day", "20200414", "2", "0"});
        Map<String, Object> a = row("day_20200413", A);
        // A's readings go from 100 to 120.
        assertEquals(20.0, a.get("mileage"));
        assertEquals(120.0, a.get("totalMileage"));
        assertEquals(2, a.get("charge"));
        // The fourth A line repeats the third exactly.
        assertEquals(1, a.get("totalRepeat"));
        assertEquals(0.24, a.get("energy"));
        // The second day's last line, at 09:00.
        assertEquals("20200414090000", row("day_20200414", A).get("lastGpsTime"));
        // an impossible mileage is an error row
        assertEquals(1500.0, row("errorMileageStatus_20200413", B).get("mileage"));
        Map<String, Object> alarm = row("alarm_day_20200413", A);
        assertEquals(ALARM, alarm.get("code"));
        assertEquals("Battery over temperature", alarm.get("name"));
        // Built from the lines' 2603 value 39.9 and 2602 value 116.3.
        assertEquals("39.9 N, 116.3 E", alarm.get("lastAddress"));
        assertEquals(1, row("car_alarm_day_20200413", A).get("total"));
    }

    @Test
    @Order(2)
    void weekRestoresAMissingDayTableFromItsBackup() throws Exception {
        // Drops the first day's table so that the Week run must restore it from its backup.
        try (var connection = java.sql.DriverManager.getConnection(Services.MYSQL + "ne", "root", "");
             var statement = connection.createStatement()) {
            statement.execute("drop table day_20200413");
        }
        // 20200414 is a Tuesday, so the week starts on Monday 20200413 and the row goes to
        // week_20200413.
        SparkApp.main(new String[]{"Week", "20200414", "2", "0"});
        assertTwoDays(row("week_20200413", A));
        // The restored table is back with the first day's 20 km.
        assertEquals(20.0, row("day_20200413", A).get("mileage"));
        assertEquals(1, row("alarm_week_20200413", A).get("total"));
    }

    @Test
    @Order(3)
    void monthYearAndStatAddUpTheDays() throws Exception {
        SparkApp.main(new String[]{"Month", "20200414", "2", "0"});
        assertTwoDays(row("month_202004", A));
        SparkApp.main(new String[]{"Year", "20200414", "2", "0"});
        assertTwoDays(row("year_2020", A));
        // The all-time row equals the two days, as A has no other data.
        SparkApp.main(new String[]{"Stat", "20200414", "2", "0"});
        assertTwoDays(row("statistics", A));
        assertEquals("Battery over temperature", row("alarm_statistics", A).get("name"));
    }

    @Test
    @Order(4)
    void yesterdaysDayMailsTheRepeatsAndTheLoginsTop() throws Exception {
        DateTimeFormatter day = DateTimeFormatter.BASIC_ISO_DATE;
        String yesterday = LocalDate.now().minusDays(1).format(day);
        // As in data(), the day before the run's day gets an existing, empty table.
        MysqlUtil.createDayStatusTable(SparkApp.props, LocalDate.now().minusDays(2).format(day));
        String c = "NEC" + System.currentTimeMillis();
        // Two identical lines make a repeat for C, and a TERMIN line follows.
        day(yesterday, line(c, yesterday + "080000", "2205:10"), line(c, yesterday + "080000", "2205:10"),
                "SUBMIT$1$" + c + "$TERMIN$TIME:" + yesterday + "090000");
        SparkApp.main(new String[]{"Day", yesterday, "2", "0"});
        // The subjects carry the date as yyyy-MM-dd, unlike the yyyyMMdd run argument.
        String date = LocalDate.now().minusDays(1).toString();
        List<String> subjects = Services.mails("ops@mail.example").stream().map(mail -> mail.getString("subject"))
                .collect(Collectors.toList());
        assertTrue(subjects.contains("【开发环境】\t大数据-新能源-重复数据报警\t" + date), subjects.toString());
        assertTrue(subjects.contains("【开发环境】\t大数据-新能源-登入登出次数 top50\t" + date), subjects.toString());
    }
}
