/*
 * Runs the 036 streaming job on the US_GENERAL_NJ topic for two devices and checks what it writes
 * to TDengine's frequent database. It writes per-device info and point rows, and for a device that
 * Redis relates to a vehicle, that vehicle's info and counter rows. The consumer group is moved to
 * the end of the topic before the lines are sent, so the job reads this test's lines; streaming
 * stops after each test.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.sdkredis.RedisSDK;

class StreamingAppTest {

    /**
     * The millis keep the device and vehicle ids new on each run, so queries by table name see
     * only this run's rows.
     */
    final String did = "F036" + System.currentTimeMillis();
    final String vehicle = "V" + did;

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /**
     * A device's lines each second, the line of 2010 older than five years.
     */
    static String[] lines(String did, LocalDateTime second) {
        // All three lines share one TIME header; the two recent ones differ in their 3014 time,
        // two and one seconds earlier, and in their 2205 value.
        String head = "SUBMIT$1$" + did + "$REALTIME$TIME:" + Jobs.time(second);
        return new String[]{head + ",3014:" + Jobs.time(second.minusSeconds(2)) + ",2205:100",
                head + ",3014:" + Jobs.time(second.minusSeconds(1)) + ",2205:101",
                "SUBMIT$1$" + did + "$REALTIME$TIME:20100101000000,3014:20100101000000,2205:1"};
    }

    @Test
    void linesGoToTheirDeviceAndToTheVehicleTheDeviceIsOnThen() throws Exception {
        Services.loadTdengine();
        // A minute back in whole seconds, so the expected times compare as text and fall inside
        // the relation window set below.
        LocalDateTime second = LocalDateTime.now().withNano(0).minusMinutes(1);
        // a second device in the other of the two partitions, written at the same time
        String other = "G" + did;
        // Prepends G and a counter until the two hash codes differ modulo two; floorMod keeps a
        // negative hash in range, for example -3 gives 1.
        for (int i = 0; Math.floorMod(other.hashCode(), 2) == Math.floorMod(did.hashCode(), 2); i++) {
            other = "G" + i + did;
        }
        // Only the first device gets a relation, spanning an hour either side of the test second.
        new RedisSDK().cluster("127.0.0.1:7000").opsForValue().set("p:r:d:" + did, "{\"relations\":[{\"vid\":\"" + vehicle
                + "\",\"startTime\":\"" + Jobs.time(second.minusHours(1)) + "\",\"endTime\":\"" + Jobs.time(second.plusHours(1)) + "\"}]}");
        // A placeholder line first, so the topic holds a message before its group is moved to the
        // end.
        Services.send("US_GENERAL_NJ", "-");
        Services.fromTheEnd("US_GENERAL_NJ", "frequent_036");
        Services.send("US_GENERAL_NJ", lines(did, second));
        Services.send("US_GENERAL_NJ", lines(other, second));
        Jobs.sparkSubmitSettings("036_spark");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "100", "stored", "2", "all"}));

        // each device's lines by gateway time, the two of one second a microsecond apart; the line
        // of 2010 left out
        String at = second.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (String device : List.of(did, other)) {
            List<String> byGateway = Jobs.await(Duration.ofSeconds(90), () -> {
                List<String> found = Services.tdengineRows("select `TIME`, did from frequent.d_i where tbname = 'd_i_" + device + "' order by `TIME`");
                return found.size() < 2 ? null : found;
            });
            assertEquals(List.of(at + " " + device, at + ".000001 " + device), byGateway);
            // Both recent lines give a point row; the 2010 line gives none.
            assertEquals(2, Services.tdengineRows("select `3014`, protocol from frequent.d_p where did = '" + device + "'").size());
        }
        // The vehicle table gets two rows naming the related device; the v_i_ prefix is stripped
        // from tbname before comparing.
        assertEquals(List.of(did + " " + vehicle, did + " " + vehicle), Jobs.await(Duration.ofSeconds(30), () -> {
            List<String> found = Services.tdengineRows("select did, tbname from frequent.v_i where tbname = 'v_i_" + vehicle + "'");
            return found.size() < 2 ? null : found;
        }).stream().map(row -> row.replace("v_i_", "")).collect(java.util.stream.Collectors.toList()));
        // Ordered by the 3014 time, 2205 comes back as float text, with params3 equal to 1 on both
        // rows.
        assertEquals(List.of("100.0 1", "101.0 1"), Services.tdengineRows("select `2205`, params3 from frequent.v_c where tbname = 'v_c_" + vehicle + "' order by `3014`"));
    }
}
