/*
 * Tests the Hunan job-area check end to end against stub services. Before each test the farm
 * schema is loaded and the group gets one device with a single 1.5 mu job on 2020-02-10, plus that
 * month's and that day's statistics tables. Each test then runs the application once and closes
 * it. Alerts are read from the requests captured at the robot-send stub, keeping those whose body
 * holds the check's title. Mails are read from the alerts mailbox. Old messages stay in both
 * places, so the tests compare counts taken before and after the run rather than expecting them to
 * be empty.
 */
package com.zenvero.tech.umlazkabanhunancheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Services;

import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

class UmlAzkabanHunanCheckApplicationTest {

    /**
     * The time suffix makes the device id differ per test instance, so rows and mails left by
     * earlier runs never match it.
     */
    final String did = "H040" + System.currentTimeMillis();

    /**
     * All statements share one connection and run in the given order; the first one that fails
     * throws and the rest are skipped.
     */
    static void sql(String... statements) throws Exception {
        try (var connection = DriverManager.getConnection(Services.MYSQL + "farm", "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * This returns every matching request the stub has kept, not just those of this run.
     */
    static List<String> alerts() {
        return Services.httpRequests("/dingding/robot/send").stream().filter(body -> body.contains("湖南省作业汇总校验异常"))
                .collect(Collectors.toList());
    }

    static List<String> mails() throws Exception {
        List<String> texts = new java.util.ArrayList<>();
        for (JSONObject mail : Services.mails("alerts@mail.example")) {
            texts.add(Services.mailText(mail));
        }
        return texts;
    }

    /**
     * Anything the check does must be done by the time run returns, because the context is closed
     * right after.
     */
    static void check() {
        SpringApplication.run(UmlAzkabanHunanCheckApplication.class).close();
    }

    @BeforeEach
    void data() throws Exception {
        // The schema comes first so the deletes and inserts have their tables; the statistics
        // tables use "if not exists" because they outlive a test.
        Services.loadSchema();
        // the group's only device: a job of 1.5 mu on 2020-02-10
        sql("delete from farm_business_info",
                "insert into farm_business_info values ('" + did + "', '#root#63a670933d4d4c4d8525633a4e672a80#')",
                "insert into farm_work (id, did, jobEndTime, jobArea) values ('" + did + "', '" + did + "', '2020-02-10 10:00:00', 1.5)",
                "create table if not exists farm_month_202002 (did varchar(32) primary key, jobArea double)",
                "create table if not exists farm_day_20200210 (did varchar(32) primary key, jobArea double)");
    }

    @Test
    void totalsThatAgreeRaiseNothing() throws Exception {
        // The total equals the job's 1.5, so the run finds nothing to report.
        sql("replace into farm_statistics (did, jobArea) values ('" + did + "', 1.5)");
        int alerts = alerts().size();
        int mails = mails().size();
        check();
        assertEquals(alerts, alerts().size());
        assertEquals(mails, mails().size());
    }

    @Test
    void totalsThatDifferAreAlertedAndTheDeviceMonthAndDayMailed() throws Exception {
        // Putting 2.0 in all three places against the job's 1.5 should give a mismatch overall,
        // for month 202002 and for day 20200210.
        sql("replace into farm_statistics (did, jobArea) values ('" + did + "', 2.0)",
                "replace into farm_month_202002 (did, jobArea) values ('" + did + "', 2.0)",
                "replace into farm_day_20200210 (did, jobArea) values ('" + did + "', 2.0)");
        int alerts = alerts().size();
        check();
        // The run must add exactly one alert.
        assertEquals(alerts + 1, alerts().size());
        // The mail is picked by device id because the mailbox also holds earlier runs' mails; if
        // none matches, orElseThrow fails the test.
        String mail = mails().stream().filter(text -> text.contains(did)).findFirst().orElseThrow();
        assertTrue(mail.contains("设备:" + did + ",汇总面积不一致") && mail.contains("设备:" + did + ",202002月汇总面积不一致")
                && mail.contains("设备:" + did + ",20200210日汇总面积不一致"), mail);
    }
}
