/*
 * Links a device to a vehicle through a Redis relation entry, sends it REALTIME, HISTORY and old
 * lines plus a line from an unrelated device, and checks the rows that the streaming job writes to
 * the time-series database. The vehicle's internal and CAN tables must carry the relation's vin
 * and group path, must leave out a line older than five years, and must mark each row as REALTIME
 * or HISTORY. The unrelated device must be noted in Redis and get no rows.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.StringRedisTemplate;

import uml.tech.bigdata.sdkredis.RedisSDK;

class StreamingAppTest {

    final String did = "D013" + System.currentTimeMillis();
    /**
     * Derived from the did, so each run writes to a vehicle table of its own.
     */
    final String vehicle = "B" + did;
    final StringRedisTemplate redis = new RedisSDK().cluster("127.0.0.1:7000");

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void linesOfADeviceOnAVehicleGoToTheVehiclesTablesAndAnUnknownDeviceIsNoted() throws Exception {
        Services.loadTdengine();
        // The relation supplies the vin, group path and vehicle type that the vehicle rows must
        // carry.
        redis.opsForValue().set("relation:" + did, "{\"id\":\"" + vehicle + "\",\"groupPath\":\"g/1\",\"groupId\":\"1\",\"did\":\""
                + did + "\",\"vin\":\"VIN" + did + "\",\"vehicleTypeId\":\"7\"}");
        // Places this job's consumer group, vehicle_tdengine_013, at the topic's end before the
        // sends below.
        Services.fromTheEnd("US_GENERAL_NJ", "vehicle_tdengine_013");
        String first = Jobs.secondsAgo(120);
        String second = Jobs.secondsAgo(60);
        // A REALTIME and a HISTORY line of this device, a line from 2010, and a line from a device
        // that has no relation.
        Services.send("US_GENERAL_NJ", "SUBMIT$1$" + did + "$REALTIME$TIME:" + first + ",3014:" + first + ",2205:100,2601:0,4319:7",
                "SUBMIT$1$" + did + "$HISTORY$TIME:" + second + ",3014:" + second + ",2205:101",
                "SUBMIT$1$" + did + "$REALTIME$TIME:20100101000000,3014:20100101000000,2205:1",
                "SUBMIT$1$N" + did + "$REALTIME$TIME:" + first + ",3014:" + first + ",2205:5");
        Jobs.sparkSubmitSettings("013_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "100", "stored", "1"}));

        List<String> lines = Jobs.await(Duration.ofSeconds(90), () -> {
            // Returns null while fewer than two rows exist, so the wait keeps polling; rows are
            // ordered by the 3014 time.
            List<String> found = Services.tdengineRows("select did, vin, group_path, protocol from vehicle_internal.t where tbname = '" + vehicle + "' order by `3014`");
            return found.size() < 2 ? null : found;
        });
        assertTrue(lines.get(0).startsWith(did + " VIN" + did + " g/1 SUBMIT$1$" + did + "$REALTIME$TIME:" + first), lines.toString());
        // the line of 2010 is older than five years and left out
        assertEquals(2, lines.size());
        // 2205 comes back as a float and params3 is 1 for REALTIME and 2 for HISTORY; 4319 is set
        // only where it was sent, and 2601 reads 1 on the HISTORY line, which sent none.
        assertEquals(List.of("100.0 1 7 0", "101.0 2 null 1"), Jobs.await(Duration.ofSeconds(30), () -> {
            List<String> found = Services.tdengineRows("select `2205`, params3, `4319`, `2601` from vehicle_can.t where tbname = '" + vehicle + "' order by `3014`");
            return found.size() < 2 ? null : found;
        }));
        // The did without a relation is noted with 1 in relation:notify.
        assertEquals("1", redis.opsForHash().get("relation:notify", "N" + did));
        assertEquals(0, Services.tdengineRows("select * from vehicle_internal.t where did = 'N" + did + "'").size());
    }
}
