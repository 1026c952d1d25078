/*
 * Runs the consumer application once per test, as its main does, over rows inserted into the
 * bigdata message tables. It then checks the results: lines on US_GENERAL_NJ, rows in the farm and
 * bigdata tables, HBase rows, and whether each message was deleted or marked del 1. Times are
 * yesterday's and the device id is new in each test, so rows of other runs do not match. The
 * schema and TDengine load once before all tests.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvero.tech.test.Services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import cn.hutool.core.util.StrUtil;
import sunyu.toolkit.hbase.util.HbaseTool;

/** The drain run as main runs it (without its exit), on rows put where 035 puts what it receives. */
class UmlAzkabanHunanConsumerApplicationTest {

    static final HbaseTool HBASE = new HbaseTool("127.0.0.1:2181", "/hbase", 1);
    /**
     * YESTERDAY as yyyy-MM-dd for message times; DAY as yyyyMMdd for table names, row keys and
     * 3014 values.
     */
    static final String YESTERDAY = LocalDate.now().minusDays(1).toString();
    static final String DAY = YESTERDAY.replace("-", "");

    final String did = "H039" + System.currentTimeMillis();

    @BeforeAll
    static void schema() throws Exception {
        Services.loadSchema();
        Services.loadTdengine();
    }

    /** Stores a message as 035 does (numbers as numbers); gives its uuid. */
    static String receive(String table, String content) throws Exception {
        // A random uuid per message, so its del state can be looked up after the drain.
        String uuid = UUID.randomUUID().toString();
        try (Connection connection = DriverManager.getConnection(Services.MYSQL + "bigdata", "root", "");
             PreparedStatement insert = connection.prepareStatement("insert into " + table
                     + " (uuid, content, accessId, insertTime) values (?, ?, 'hunan', now())")) {
            insert.setString(1, uuid);
            insert.setString(2, content);
            insert.executeUpdate();
        }
        return uuid;
    }

    /**
     * Empty once the row is deleted; otherwise one row holding its del.
     */
    static List<Map<String, Object>> message(String table, String uuid) throws Exception {
        return Services.rows("select del from bigdata." + table + " where uuid = ?", uuid);
    }

    /**
     * Starts the app and closes its context once run returns; the two-minute limit fails the test
     * if the drain does not end.
     */
    static void drain() {
        assertTimeoutPreemptively(Duration.ofMinutes(2),
                () -> SpringApplication.run(UmlAzkabanHunanConsumerApplication.class).close());
    }

    /**
     * The records on US_GENERAL_NJ that name the device between dollar signs; the tests take the
     * first.
     */
    List<ConsumerRecord<String, String>> sent() {
        return Services.messages("US_GENERAL_NJ").stream().filter(record -> record.value().contains("$" + did + "$"))
                .collect(Collectors.toList());
    }

    /**
     * One job of yesterday between the given times, with area 3.5, distance 1.2, width 250 and 2
     * hours.
     */
    String job(String start, String end) {
        return "[{\"VMEID\":\"" + did + "\",\"JobStartTime\":\"" + YESTERDAY + " " + start + "\",\"JobEndTime\":\"" + YESTERDAY + " " + end
                + "\",\"JobArea\":3.5,\"WorkDist\":1.2,\"JobWidth\":250,\"JobHour\":2.0}]";
    }

    @Test
    void positionsGoToKafkaInTheOldFormatAndAreDeleted() throws Exception {
        String uuid = receive("t_vehicle_pos", "[{\"VMEID\":\"" + did + "\",\"Lon\":\"112.5\",\"Lat\":\"28.2\","
                + "\"PTime\":\"" + YESTERDAY + " 02:00:00\",\"Speed\":10.0,\"WorkDist\":1.2}]");
        drain();
        ConsumerRecord<String, String> record = sent().get(0);
        // PTime 02:00 comes out in 3014 as 10:00, eight hours later, and speed 10.0 comes out as
        // 18.52 in 2204, which is 10 × 1.852.
        assertTrue(record.value().startsWith("SUBMIT$1$" + did + "$REALTIME$TIME:") && record.value().contains(",2602:112.5,")
                && record.value().contains(",3014:" + DAY + "100000") && record.value().contains(",2204:18.52")
                && record.value().contains(",4426:1.2"), record.value());
        // Positions are sent with no key, unlike traces.
        assertEquals(null, record.key());
        assertTrue(message("t_vehicle_pos", uuid).isEmpty());
    }

    @Test
    void tracesGoToKafkaKeyedByTheDeviceAndAreDeleted() throws Exception {
        String uuid = receive("t_vehicle_trace", "[{\"VMEID\":\"" + did + "\",\"Lon\":\"112.5\",\"Lat\":\"28.2\",\"JobWidth\":250}]");
        drain();
        ConsumerRecord<String, String> record = sent().get(0);
        assertEquals(did, record.key());
        // JobWidth 250 becomes 2.5 in 4027, a hundredth of the value.
        assertTrue(record.value().contains(",2603:28.2") && record.value().contains(",4027:2.5"), record.value());
        assertTrue(message("t_vehicle_trace", uuid).isEmpty());
    }

    @Test
    void aJobIsSavedAndItsDayAndAllTimeReportsRefreshed() throws Exception {
        try (Connection connection = DriverManager.getConnection(Services.MYSQL + "bigdata", "root", "");
             Statement statement = connection.createStatement()) {
            // A day table shaped like farm_statistics, and a zero-area farm_statistics row, for
            // the job's day and all-time reports to update.
            statement.execute("create table if not exists farm_day_" + DAY + " like farm_statistics");
            statement.execute("insert into farm_statistics (did, jobArea) values ('" + did + "', 0)");
        }
        String uuid = receive("t_vehicle_job", job("08:00:00", "10:00:00"));
        drain();
        Map<String, Object> work = Services.row("farm.farm_work", did);
        assertEquals(3.5, work.get("jobArea"));
        assertEquals(1.2, work.get("jobMileage"));
        // 08:00 to 10:00 is 7200 seconds.
        assertEquals(7200, work.get("jobTime"));
        // The row key is the device, an underscore, and DAY with 100000, the 08:00 start shifted
        // eight hours.
        Map<String, String> stored = HBASE.select("select * from farm_work#work where startRowKey = '" + did + "_" + DAY
                + "100000' and stopRowKey = '" + did + "_" + DAY + "100000'").get(0);
        // The HBase row carries farm_work's id as UUID and the width 250 as 2.5.
        assertEquals(work.get("id"), stored.get("UUID"));
        assertEquals("2.5", stored.get("4027"));
        assertEquals(3.5, Services.row("bigdata.farm_day_" + DAY, did).get("jobArea"));
        assertEquals(3.5, Services.row("bigdata.farm_statistics", did).get("jobArea"));
        // A job message is marked del 1, not deleted.
        assertEquals(1, message("t_vehicle_job", uuid).get(0).get("del"));
    }

    @Test
    void aPlotGetsItsPlaceCodesCentreAndTrackFromTheDevicesPoints() throws Exception {
        // The job the plot belongs to, 08:00 to 09:00, handled in the same drain.
        receive("t_vehicle_job", job("08:00:00", "09:00:00"));
        try (Connection taos = DriverManager.getConnection("jdbc:TAOS://127.0.0.1:6030/");
             Statement statement = taos.createStatement()) {
            // Three TDengine points inside the job, with longitudes from 112.0 to 113.0 and
            // latitudes from 28.0 to 29.0.
            for (String[] point : new String[][]{{"08:10:00", "112.0", "28.0"}, {"08:20:00", "113.0", "29.0"}, {"08:30:00", "112.2", "28.4"}}) {
                statement.executeUpdate("insert into frequent.d_p_" + did + " using frequent.d_p tags ('" + did + "') values ('"
                        + YESTERDAY + " " + point[0] + "', 'SUBMIT$1$" + did + "$REALTIME$TIME:1,2602:" + point[1] + ",2603:" + point[2]
                        + ",3014:" + DAY + point[0].replace(":", "") + "')");
            }
        }
        String uuid = receive("t_job_plot", "[{\"VMEID\":\"" + did + "\",\"JobStartTime\":\"" + YESTERDAY + " 08:00:00\",\"JobEndTime\":\""
                + YESTERDAY + " 09:00:00\",\"WorkProv\":\"湖南省\",\"WorkCity\":\"长沙市\",\"WorkCounty\":\"宁乡市\",\"WorkPlace\":\"宁乡市某村\"}]");
        drain();
        Map<String, Object> work = Services.row("farm.farm_work", did);
        // The place names become two-digit codes: 43, 01 and 24.
        assertEquals(List.of("43", "01", "24"), List.of(work.get("province"), work.get("city"), work.get("district")));
        // The centre is the middle of the points' ranges, (112.0 + 113.0) / 2 and (28.0 + 29.0) /
        // 2, not their mean of 112.4; the start is the first point, and all 3 points are counted.
        assertEquals(List.of(112.5, 28.5, 112.0, 28.0, 3),
                List.of(work.get("centerLon"), work.get("centerLat"), work.get("jobStartLon"), work.get("jobStartLat"), work.get("totalPoints")));
        Map<String, String> trail = HBASE.select("select * from nrmv_work_trail#f where startRowKey = '" + work.get("id")
                + "' and stopRowKey = '" + work.get("id") + "'").get(0);
        assertEquals("1", trail.get("total"));
        // C1 starts with latitude, then longitude, then the first point's time.
        assertTrue(trail.get("C1").startsWith("28.0,112.0," + DAY + "081000,"), trail.get("C1"));
        assertEquals(1, message("t_job_plot", uuid).get(0).get("del"));
    }

    @Test
    void aPlotOfAJobNotYetReceivedIsKeptAndTheDrainStillEnds() throws Exception {
        String uuid = receive("t_job_plot", "[{\"VMEID\":\"" + did + "\",\"JobStartTime\":\"" + YESTERDAY + " 08:00:00\",\"JobEndTime\":\""
                + YESTERDAY + " 09:00:00\"}]");
        drain();
        // With no job stored, the plot stays at del 0, no farm_work row appears, and the drain
        // still returns within its limit.
        assertEquals(0, message("t_job_plot", uuid).get(0).get("del"));
        assertTrue(Services.row("farm.farm_work", did).isEmpty());
    }

    @Test
    void anImageIsStoredUnderTheReversedDeviceAndDeleted() throws Exception {
        String uuid = receive("t_job_img", "[{\"VMEID\":\"" + did + "\",\"PTime\":\"" + YESTERDAY + " 02:00:00\","
                + "\"ImgCtx\":\"data:image/png;base64,iVBORw0KGgo=\",\"ImgLen\":8}]");
        drain();
        // The device id reversed, an underscore, and DAY with 100000, the eight-hour shift from
        // 02:00.
        String rowKey = StrUtil.reverse(did) + "_" + DAY + "100000";
        Map<String, String> image = HBASE.select("select * from image#f where startRowKey = '" + rowKey + "' and stopRowKey = '" + rowKey + "'").get(0);
        // The type and the prefix are split from the data URI, and the length is kept as text.
        assertEquals(List.of("png", "data:image/png;base64", "8"), List.of(image.get("imgType"), image.get("imgPrefix"), image.get("imgLen")));
        assertTrue(message("t_job_img", uuid).isEmpty());
    }

    @Test
    void aRegistrationIsMarkedDone() throws Exception {
        String uuid = receive("t_reg_vme", "{\"VMEModel\":\"T1\",\"OrgVMEID\":\"" + did + "\",\"AmNo\":\"湘A12345\","
                + "\"ProName\":\"湖南省\",\"CItyName\":\"长沙市\",\"CountyName\":\"宁乡市\",\"OwnerName\":\"张三\"}");
        drain();
        // A registration is marked del 1, not deleted.
        assertEquals(1, message("t_reg_vme", uuid).get(0).get("del"));
    }
}
