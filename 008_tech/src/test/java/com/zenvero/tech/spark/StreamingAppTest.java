/*
 * Feeds four device lines to the streaming job and checks where each lands: every line is stored
 * in HBase farm_gateway under md5(did)_TIME_type, a type 5 reply is written onto a farm_command
 * row, and a photo report updates its phone_graph row in MySQL and posts its file name to
 * /image/sync. The MySQL row and the commands are written before the job starts.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.sql.DriverManager;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sunyu.toolkit.hbase.util.HbaseTool;

class StreamingAppTest {

    /**
     * A clock suffix keeps this run's rows apart from those of earlier runs.
     */
    final String did = "D008" + System.currentTimeMillis();
    final HbaseTool hbase = new HbaseTool("127.0.0.1:2181", "/hbase", 1);

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    Map<String, String> command(String rowKey) {
        // Equal start and stop keys select that one row; a missing row gives an empty map, whose
        // columns read as null.
        List<Map<String, String>> rows = hbase.select("select * from farm_command#command where startRowKey = '"
                + rowKey + "' and stopRowKey = '" + rowKey + "'");
        return rows.isEmpty() ? Map.of() : rows.get(0);
    }

    @Test
    void keepsGatewayLogsAndRepliesToTheDaysNewestCommand() throws Exception {
        Services.loadSchema();
        try (var connection = DriverManager.getConnection(Services.MYSQL + "farm", "root", "");
             var insert = connection.prepareStatement("insert into phone_graph (did, command_no, status) values (?, 'C1', 1)")) {
            insert.setString(1, did);
            insert.executeUpdate();
        }
        // the commands sent to the device: two that day, the later one of type 5, and one the next day
        String early = "down_" + did + "_20200607080000";
        String late = "down_" + did + "_20200607090000";
        String nextDay = "down_" + did + "_20200608070000";
        // Only early is type 5 on 20200607; late is type 6 and nextDay is a day later, so both
        // must stay without a reply.
        hbase.put("farm_command", "command", early, Map.of("command", "SUBMIT$5$" + did + "$CONTROL$TIME:20200607080000"));
        hbase.put("farm_command", "command", late, Map.of("command", "SUBMIT$6$" + did + "$CONTROL$TIME:20200607090000"));
        hbase.put("farm_command", "command", nextDay, Map.of("command", "SUBMIT$5$" + did + "$CONTROL$TIME:20200608070000"));
        Jobs.sparkSubmitSettings("008_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1000"}));

        String line = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607100000,2602:116.3";
        String reply = "REPORT$5$" + did + "$REPORT$TIME:20200607100100,result:0";
        // Field 2 holds bytes 10 and 11 in Base64.
        String packet = "SUBMIT$9$" + did + "$PACKET$TIME:20200607100200,1:1,2:" + Base64.encode(new byte[]{10, 11}) + ",3:9";
        String photo = "REPORT$7$" + did + "$REPORT$TIME:20200607100300,181:C1,180:img-" + did + ".jpg,result:0";
        Services.send("US_GENERAL_NJ", line, reply, packet, photo);

        // the reply of type 5 goes to that day's newest command of type 5
        Jobs.await(Duration.ofSeconds(60), () -> reply.equals(command(early).get("replyCommand")));
        // status takes the reply's result 0, and responseTime takes its TIME.
        assertEquals("0", command(early).get("status"));
        assertEquals("20200607100100", command(early).get("responseTime"));
        assertNull(command(late).get("replyCommand"));
        assertNull(command(nextDay).get("replyCommand"));

        // '~' sorts after every digit and letter, so the range holds every key starting md5(did)_.
        String gateway = "select * from farm_gateway#log where startRowKey = '" + SecureUtil.md5(did)
                + "_' and stopRowKey = '" + SecureUtil.md5(did) + "_~'";
        List<Map<String, String>> logs = hbase.select(gateway);
        // Keys sort by time, 100000 to 100300, so index 0 is the line and index 2 the packet; the
        // key's last part is the number after SUBMIT$ or REPORT$, 1 here.
        assertEquals(SecureUtil.md5(did) + "_20200607100000_1", logs.get(0).get("rowKey"));
        assertEquals(line, logs.get(0).get("transform"));
        assertEquals("116.3", logs.get(0).get("2602"));
        // The packet row holds only its hex, 0a0b for bytes 10 and 11.
        assertEquals(Map.of("rowKey", SecureUtil.md5(did) + "_20200607100200_9", "hex", "0a0b"), logs.get(2));

        // the photo's report: its row in MySQL and the file name to the image sync service
        Jobs.await(Duration.ofSeconds(30), () -> Services.httpRequests("/image/sync").contains("fileName=img-" + did + ".jpg"));
        Map<String, Object> graph = Services.rows("select * from farm.phone_graph where did = ?", did).get(0);
        assertEquals("img-" + did + ".jpg", graph.get("image_name"));
        // status goes from 1 to 3, image_name takes the 180 value, and content takes the whole
        // line.
        assertEquals(3, graph.get("status"));
        assertEquals(photo, graph.get("content"));
    }
}
