/*
 * Starts SparkApp with arguments 1 and curr, then sends a GATEWAY line, a SUBMIT line without
 * TIME, a REALTIME line and a PACKET line for a fresh device id. It scans HBase nrmv_gateway,
 * family f, for keys starting with the reversed id and an underscore. It expects exactly two rows,
 * one for the REALTIME line and one for the packet.
 */
package com.zenvero.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sunyu.toolkit.hbase.util.HbaseTool;

class SparkAppTest {

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void writesGatewayRowsAndPacketsAsHex() throws Exception {
        String did = "D031" + System.currentTimeMillis();
        String reverse = StrUtil.reverse(did);
        String line = "SUBMIT$7$" + did + "$REALTIME$TIME:20200607120000,4040:0,2602:116.3";
        String packet = "SUBMIT$8$" + did + "$PACKET$TIME:20200607120001,1:1,2:" + Base64.encode(new byte[]{1, 2, (byte) 255}) + ",3:9";
        String gateway = "GATEWAY$9$" + did + "$REALTIME$TIME:20200607120002,4040:0";
        String noTime = "SUBMIT$9$" + did + "$REALTIME$4040:0";
        Jobs.sparkSubmitSettings("031_tech");
        Jobs.startStreaming(() -> SparkApp.main(new String[]{"1", "curr"}));

        Services.send("US_GENERAL_NJ", gateway, noTime, line, packet);
        HbaseTool hbase = new HbaseTool("127.0.0.1:2181", "/hbase", 1);
        // '~' sorts after the digits that follow the prefix, so the range from reverse_ to
        // reverse_~ covers every row of this device.
        String rows = "select * from nrmv_gateway#f where startRowKey = '" + reverse + "_' and stopRowKey = '" + reverse + "_~'";
        List<Map<String, String>> found = Jobs.await(Duration.ofSeconds(90), () -> {
            List<Map<String, String>> list = hbase.select(rows);
            return list.size() >= 2 ? list : null;
        });
        assertEquals(2, found.size(), found.toString());
        // The key is the reversed id, the TIME value and the number after SUBMIT$, joined by
        // underscores; rows come back in key order, so 120000 comes before 120001.
        assertEquals(reverse + "_20200607120000_7", found.get(0).get("rowKey"));
        assertEquals("116.3", found.get(0).get("2602"));
        // The REALTIME row keeps the whole input line in transform, alongside its fields.
        assertEquals(line, found.get(0).get("transform"));
        assertEquals(reverse + "_20200607120001_8", found.get(1).get("rowKey"));
        assertEquals("0102ff", found.get(1).get("hex"));
        // A size of 2 means the packet row holds only rowKey and hex: bytes 1, 2 and 255 are
        // stored as "0102ff".
        assertEquals(2, found.get(1).size());
    }
}
