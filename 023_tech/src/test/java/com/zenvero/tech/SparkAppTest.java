/*
 * Runs the 023 batch job in its Day, Month, Year and Stat modes against a MySQL schema. Each test
 * depends on the rows the earlier one wrote. The setup writes two days of can lines for two
 * machines and inserts two farm_work jobs for M1. Day then sums each machine's day, Month and Year
 * sum the days, and Stat writes the totals into two databases.
 */
package com.zenvero.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
     * Both ids take the same millisecond stamp, so the FM1 and FM2 prefixes are what keep them
     * apart.
     */
    static final String M1 = "FM1" + System.currentTimeMillis();
    static final String M2 = "FM2" + System.currentTimeMillis();

    static String line(String did, String time, String fields) {
        return "SUBMIT$1$" + did + "$REALTIME$TIME:" + time + ",4040:0,3014:" + time + ",2602:116.3,2603:39.9," + fields;
    }

    /**
     * Writes the lines as the single file part-00000 in nrmv_can/yyyy/MM/dd, the folder the job
     * reads for that day.
     */
    static void day(String day, String... lines) throws Exception {
        Folders.fill(Path.of("/spark/nrmv_can", day.substring(0, 4), day.substring(4, 6), day.substring(6)),
                Map.of("part-00000", String.join("\n", lines) + "\n"));
    }

    /**
     * Columns may come back as any Number type, so each is widened to double before the
     * comparison.
     */
    static double number(Map<String, Object> row, String column) {
        return ((Number) row.get(column)).doubleValue();
    }

    @BeforeAll
    static void data() throws Exception {
        Services.loadSchema();
        Jobs.sparkSubmitSettings("023_tech");
        // M1: 12 km, 2 h of work, 5 l of fuel and a 1.5 mu job each day; M2: an impossible 1500 km
        for (String date : new String[]{"20190305", "20190306"}) {
            // The 12 is 112 minus 100 of 2205, the 5 is 45 minus 40 of 4023, and M2's 1500 is 2000
            // minus 500.
            day(date,
                    line(M1, date + "080000", "2205:100,4118:10,4023:40,4101:1"),
                    line(M1, date + "090000", "2205:106,4118:11,4023:42,4101:NA"),
                    line(M1, date + "100000", "2205:112,4118:12,4023:45"),
                    line(M2, date + "080000", "2205:500"),
                    line(M2, date + "090000", "2205:2000"));
        }
        try (var connection = DriverManager.getConnection(Services.MYSQL + "farm", "root", "");
             Statement statement = connection.createStatement()) {
            // 006 makes this table with its own columns, and this job only adds to a table there is
            statement.execute("drop table if exists farm_statistics");
            // Each job carries 1.5 of area, 7200 s and 30 of fertilizer, which Day should pick up
            // for its day and Month should double.
            statement.execute("insert into farm_work (id, did, jobEndTime, jobArea, jobTime, fertilizationTotal) values ('"
                    + M1 + "a', '" + M1 + "', '2019-03-05 10:00:00', 1.5, 7200, 30), ('"
                    + M1 + "b', '" + M1 + "', '2019-03-06 10:00:00', 1.5, 7200, 30)");
        }
    }

    @Test
    @Order(1)
    void dayAddsUpEachMachinesDayAndItsJobs() throws Exception {
        SparkApp.main(new String[]{"Day", "20190305", "2"});
        SparkApp.main(new String[]{"Day", "20190306", "2"});
        Map<String, Object> m1 = Services.row("farm.farm_day_20190305", M1);
        assertEquals(12.0, number(m1, "mileage"));
        assertEquals(7200.0, number(m1, "jobTime"));
        assertEquals(5.0, number(m1, "totalFuelConsumption"));
        // the jobs' fertilizer, not the fuel
        assertEquals(30.0, number(m1, "totalFertilization"));
        assertEquals(1.5, number(m1, "jobArea"));
        // Three lines were sent for M1 on that day.
        assertEquals(3.0, number(m1, "totalData"));
        assertEquals(3.0, number(m1, "totalNormal"));
        assertEquals(1.0, number(m1, "totalA"));
        // The last of the three lines, at 10:00:00, gives the day's last GPS time.
        assertEquals("20190305100000", m1.get("lastGpsTime"));
        // an impossible mileage is an error row
        assertEquals(1500.0, number(Services.row("farm.farm_errorStatus_20190305", M2), "mileage"));
    }

    @Test
    @Order(2)
    void monthYearAndStatAddUpTheDays() throws Exception {
        SparkApp.main(new String[]{"Month", "20190306", "2"});
        Map<String, Object> month = Services.row("farm.farm_month_201903", M1);
        // Two days of 12 km, 1.5 of area and three lines each give 24, 3 and 6.
        assertEquals(24.0, number(month, "mileage"));
        assertEquals(3.0, number(month, "jobArea"));
        assertEquals(6.0, number(month, "totalData"));
        SparkApp.main(new String[]{"Year", "20190306", "2"});
        assertEquals(24.0, number(Services.row("farm.farm_year_2019", M1), "mileage"));
        // more partitions than machines: the empty ones write nothing
        SparkApp.main(new String[]{"Stat", "20190306", "16"});
        assertEquals(24.0, number(Services.row("farm.farm_statistics", M1), "mileage"));
        // Stat fills both farm.farm_statistics, which the setup dropped, and jzny.farm_statistics.
        assertEquals(3.0, number(Services.row("jzny.farm_statistics", M1), "jobArea"));
    }
}
