/*
 * Sends error lines and general lines of several kinds before the streaming job starts, then
 * checks that each kind reached its HBase table or Kafka topic. The checks cover a CALCULATED job
 * line, which is logged, stored and sent as an outline, and the CAN rows of a normal device and of
 * a whitelisted one. They also cover a command line, which is stored and forwarded, error lines
 * from two devices, and a gateway log row. Each test stops the streaming job afterwards.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sunyu.toolkit.hbase.util.HbaseTool;

class StreamingAppTest {

    final String did = "D012" + System.currentTimeMillis();
    final HbaseTool hbase = new HbaseTool("127.0.0.1:2181", "/hbase", 1);

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /**
     * Scans from the prefix to the prefix plus '~', which covers every key that starts with the
     * prefix when the rest of the key sorts below '~', as digits and underscores do.
     */
    List<Map<String, String>> rows(String table, String prefix) {
        return hbase.select("select * from " + table + " where startRowKey = '" + prefix + "' and stopRowKey = '" + prefix + "~'");
    }

    @Test
    void sortsTheMessagesIntoTheirTablesAndTopics() throws Exception {
        String head = "SUBMIT$3$" + did + "$";
        // A job from 4036 to 4037; its farm_work row key ends with the end time in 4037, as
        // checked below.
        String work = head + "CALCULATED$TIME:20200607120000,4040:1,4036:20200607100000,4037:20200607110000,4035:1.5,4025:2";
        String command = "SUBMIT$4$" + did + "$REALTIME$TIME:20200607120100,4041:1";
        // Lines for W012TEST end in an empty 3014 and get the GPS time appended.
        String white = "SUBMIT$1$W012TEST$REALTIME$TIME:20200607120200,4040:0,3014:";
        // all of it is there when the job starts, so its first batch takes it together
        Services.send("DS_ERRDATA_NJ", "SUBMIT$5$" + did + "$ERROR$TIME:20200607120300,ip:10.0.0.1,errType:E1,errhex:0a0b",
                "SUBMIT$5$E" + did + "$ERROR$TIME:20200607120300,ip:10.0.0.1,errType:E2,errhex:0c0d");
        // Two working lines five seconds apart: the test device keeps only the later one, while
        // both white lines must be stored.
        Services.send("US_GENERAL_NJ", work, command,
                head + "REALTIME$TIME:20200607120001,4040:0,3014:20200607100001,4031:1",
                head + "REALTIME$TIME:20200607120005,4040:0,3014:20200607100005,4031:1",
                white + "20200607100001", white + "20200607100005");
        Jobs.sparkSubmitSettings("012_tech");
        // Started after the sends, so the first batch reads all the lines together.
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1000", "1"}));

        // the CALCULATED job: logged when read and again once Kafka took its outline
        List<Map<String, String>> logs = Jobs.await(Duration.ofSeconds(60), () -> {
            // Log rows start with the reversed did, the number after SUBMIT$ (3 here) and an
            // underscore, and two are expected, of types 1 and 2.
            List<Map<String, String>> found = rows("calculation_log#f", StrUtil.reverse(did) + "_3_");
            return found.size() >= 2 ? found : null;
        });
        assertEquals(List.of("1", "2"), logs.stream().map(row -> row.get("type")).sorted().collect(Collectors.toList()));
        // farm_work keys join the did and the job's end time, and column 4036 keeps the start.
        assertEquals("20200607100000", rows("farm_work#work", did + "_20200607110000").get(0).get("4036"));
        JSONObject outline = JSONObject.parseObject(Services.messages("FARM_WORK_OUTLINE").stream()
                .filter(m -> did.equals(m.key())).findFirst().orElseThrow().value());
        assertEquals("20200607110000", outline.getString("jobEndTime"));

        // CAN rows: one every ten seconds while working, all of them for a whitelisted device
        assertEquals(List.of(did + "_20200607100005"), rows("farm_can#can", did + "_").stream()
                .map(row -> row.get("rowKey")).collect(Collectors.toList()));
        assertTrue(rows("farm_can#can", "W012TEST_20200607100001").size() == 1
                && rows("farm_can#can", "W012TEST_20200607100005").size() == 1);

        // Command rows are keyed by up_, the did, the line's TIME and the 4041 value.
        assertEquals(did, rows("farm_command#command", "up_" + did + "_20200607120100_1").get(0).get("did"));
        // Only the command line goes to the vehicle info topic; none of this device's REALTIME
        // lines does.
        assertEquals(List.of(command), Services.messages("US_GENERAL_NJ_VEHICLEINFO").stream()
                .filter(m -> did.equals(m.key())).map(m -> m.value()).collect(Collectors.toList()));
        // two devices' errors of one TIME and params1 are two rows
        assertEquals("E1", rows("errhex#nrmv", did + "_20200607120300_5").get(0).get("errType"));
        // The second device's did is the first's with an E in front, so its key differs even
        // though TIME and class are the same.
        assertEquals("E2", rows("errhex#nrmv", "E" + did + "_20200607120300_5").get(0).get("errType"));
        // Gateway log keys join the MD5 of the did, the line's TIME and the number after SUBMIT$,
        // which matches the CALCULATED line.
        assertEquals(1, rows("farm_gateway#log", SecureUtil.md5(did) + "_20200607120000_3").size());
    }
}
