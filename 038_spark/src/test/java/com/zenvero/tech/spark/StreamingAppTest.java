/*
 * Runs the 038 job on the request and response topics and checks the TDengine tables it writes.
 * Every command and answer goes to gateway_command.t under the device, typed 0 for requests and 1
 * for answers. Those inside the Redis relation window go to vehicle_command.t under the vehicle as
 * well. Each topic gets a placeholder line and the shared group is moved to the end before the
 * test lines are sent.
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

    final String did = "C038" + System.currentTimeMillis();
    final String vehicle = "V" + did;

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void commandsAndAnswersGoToTheGatewayAndThoseInARelationWindowToTheVehicle() throws Exception {
        Services.loadTdengine();
        LocalDateTime at = LocalDateTime.now().withNano(0).minusMinutes(1);
        // The window runs from an hour before to an hour after the command time, so the command
        // two hours earlier falls outside it.
        new RedisSDK().cluster("127.0.0.1:7000").opsForValue().set("device:relation:" + did, "[{\"id\":\"" + vehicle
                + "\",\"startTime\":\"" + Jobs.time(at.minusHours(1)) + "\",\"endTime\":\"" + Jobs.time(at.plusHours(1)) + "\"}]");
        Services.send("DS_REQUEST_NJ", "-");
        Services.send("DS_RESPONSE_NJ", "-");
        // One consumer group for both topics, passed as one comma-separated argument.
        Services.fromTheEnd("DS_REQUEST_NJ,DS_RESPONSE_NJ", "command_tdengine_038");
        String head = "SUBMIT$1$" + did + "$CONTROL$TIME:";
        Services.send("DS_REQUEST_NJ", head + Jobs.time(at) + ",F005:1",
                // outside every relation window
                head + Jobs.time(at.minusHours(2)) + ",F005:2");
        // an answer whose text holds an underscore
        Services.send("DS_RESPONSE_NJ", head + Jobs.time(at.plusSeconds(5)) + ",F006:1,F007:plot_2");
        Jobs.sparkSubmitSettings("038_spark");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "100", "stored", "1"}));

        List<String> gateway = Jobs.await(Duration.ofSeconds(90), () -> {
            List<String> found = Services.tdengineRows("select type, content from gateway_command.t where tbname = '" + did + "' order by `TIME`");
            return found.size() < 3 ? null : found;
        });
        // Ordered by TIME, the two-hours-old command comes first although it was sent second, and
        // the answer keeps its underscore in the stored content.
        assertEquals(List.of("0 " + head + Jobs.time(at.minusHours(2)) + ",F005:2", "0 " + head + Jobs.time(at) + ",F005:1",
                "1 " + head + Jobs.time(at.plusSeconds(5)) + ",F006:1,F007:plot_2"), gateway);
        // Only two vehicle rows: the in-window command and the answer.
        assertEquals(List.of("0 " + did, "1 " + did), Jobs.await(Duration.ofSeconds(30), () -> {
            List<String> found = Services.tdengineRows("select type, did from vehicle_command.t where tbname = '" + vehicle + "' order by `TIME`");
            return found.size() < 2 ? null : found;
        }));
    }
}
