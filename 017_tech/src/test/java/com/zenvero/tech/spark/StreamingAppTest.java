/*
 * Writes each device line to the device's own gateway table and, when its GPS time falls inside
 * one of the device's relation windows from Redis, also to the related vehicle's internal and CAN
 * tables. Lines that share a TIME are stored one millisecond apart in the gateway table. A second
 * test checks that a failing insert through the job's insert helper throws to its caller.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvero.tech.domain.TdColumn;
import com.zenvero.tech.domain.TdRows;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.sdkredis.RedisSDK;

class StreamingAppTest {

    final String did = "D017" + System.currentTimeMillis();
    final String vehicle = "V" + did;

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void linesGoToTheDeviceAndThoseInARelationWindowToThatVehicle() throws Exception {
        Services.loadTdengine();
        // A minute ago in whole seconds, so a window from an hour before to an hour after covers
        // both recent lines.
        LocalDateTime at = LocalDateTime.now().withNano(0).minusMinutes(1);
        // The relation is a JSON array of windows, each with a vehicle id and start and end times.
        new RedisSDK().cluster("127.0.0.1:7000").opsForValue().set("device:relation:" + did, "[{\"id\":\"" + vehicle
                + "\",\"startTime\":\"" + Jobs.time(at.minusHours(1)) + "\",\"endTime\":\"" + Jobs.time(at.plusHours(1)) + "\"}]");
        Services.fromTheEnd("US_GENERAL_NJ", "internal_tdengine_017");
        String head = "SUBMIT$1$" + did + "$REALTIME$TIME:" + Jobs.time(at);
        // All three lines share TIME, and their 3014 times are two seconds, one second and two
        // hours before it.
        Services.send("US_GENERAL_NJ", head + ",3014:" + Jobs.time(at.minusSeconds(2)) + ",2205:100,4106:3",
                head + ",3014:" + Jobs.time(at.minusSeconds(1)) + ",2205:101",
                // outside every relation window
                head + ",3014:" + Jobs.time(at.minusHours(2)) + ",2205:99");
        Jobs.sparkSubmitSettings("017_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "100", "stored", "1", "all"}));

        // the device's three lines, one second a millisecond apart
        List<String> byGateway = Jobs.await(Duration.ofSeconds(90), () -> {
            // Ordered by TIME, which the job spaced one millisecond apart because the three lines
            // share it.
            List<String> found = Services.tdengineRows("select `TIME` from gateway_internal.t where tbname = '" + did + "' order by `TIME`");
            return found.size() < 3 ? null : found;
        });
        String second = at.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Trims zeros after the milliseconds and drops a trailing .000, so the rows read as the
        // second, .001 and .002.
        assertEquals(List.of(second, second + ".001", second + ".002"), byGateway.stream()
                .map(row -> row.replaceAll("(\\.\\d{3})0*$", "$1").replaceAll("\\.000$", "")).collect(java.util.stream.Collectors.toList()));
        // the two in the window reach the vehicle, the one outside does not
        assertEquals(List.of(did, did), Jobs.await(Duration.ofSeconds(30), () -> {
            List<String> found = Services.tdengineRows("select did from vehicle_internal.t where tbname = '" + vehicle + "' order by `3014`");
            return found.size() < 2 ? null : found;
        }));
        // 2205 comes back as a float, 4106 is set only where it was sent, and params3 is 1 for
        // these REALTIME lines.
        assertEquals(List.of("100.0 3 1", "101.0 null 1"), Jobs.await(Duration.ofSeconds(30), () -> {
            List<String> found = Services.tdengineRows("select `2205`, `4106`, params3 from vehicle_can.t where tbname = '" + vehicle + "' order by `3014`");
            return found.size() < 2 ? null : found;
        }));
    }

    @Test
    void anInsertTheDatabaseRefusesReachesTheCaller() throws Exception {
        Services.loadTdengine();
        TdRows rows = new TdRows();
        // A database that does not exist, so the insert must fail.
        rows.setDbName("no_such_db");
        rows.setSuperTableName("t");
        rows.setTableName(vehicle);
        rows.setTags(List.of(new TdColumn("vin", vehicle, 8)));
        rows.addRow(List.of(new TdColumn("3014", System.currentTimeMillis(), 9)));
        // insertRows must let the failure out as a RuntimeException rather than swallow it.
        assertThrows(RuntimeException.class, () -> StreamingApp.taosUtil.insertRows(rows, 100));
    }
}
