/*
 * Tests the 024 streaming job, which stores REALTIME lines from US_GENERAL_NJ as HBase rows in
 * nrmv_can#f. Three lines of one device are sent, and the work line (4040:1) should be skipped.
 * Only two rows should appear, each keyed by the reversed device id and a time.
 */
package com.zenvero.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    void writesCanRecordsIntoNrmvCanAndSkipsTheOthers() throws Exception {
        String did = "D024" + System.currentTimeMillis();
        // Row keys begin with the reversed id, so the scan range is built from it.
        String reverse = StrUtil.reverse(did);
        String gps = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607120001,4040:0,3014:20200607120000,2602:116.3,2603:39.9";
        String gateway = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607120005,4040:0";
        String work = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607120009,4040:1,3014:20200607120008";
        Jobs.sparkSubmitSettings("024_tech");
        Jobs.startStreaming(() -> SparkApp.main(new String[]{"1"}));

        Services.send("US_GENERAL_NJ", work, gps, gateway);
        HbaseTool hbase = new HbaseTool("127.0.0.1:2181", "/hbase", 1);
        // The range reverse_ to reverse_~ takes only this device's rows, in key order, so the
        // 12:00:00 row comes before the 12:00:05 one.
        String rows = "select * from nrmv_can#f where startRowKey = '" + reverse + "_' and stopRowKey = '" + reverse + "_~'";
        List<Map<String, String>> found = Jobs.await(Duration.ofSeconds(90), () -> {
            List<Map<String, String>> list = hbase.select(rows);
            return list.size() >= 2 ? list : null;
        });
        assertEquals(2, found.size());
        Map<String, String> first = found.get(0);
        assertEquals(reverse + "_20200607120000", first.get("rowKey"));
        assertEquals("116.3", first.get("2602"));
        assertEquals("39.9", first.get("2603"));
        assertEquals(did, first.get("did"));
        assertEquals("REALTIME", first.get("params3"));
        // no 3014: the gateway time keys the row
        assertEquals(reverse + "_20200607120005", found.get(1).get("rowKey"));
    }
}
