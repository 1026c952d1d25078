/*
 * Sends three PACKET lines of one second a minute back, plus one dated 2010, for a fresh gateway.
 * It checks the rows StreamingApp writes to the TDengine sub-table d_h_<gateway> of frequent.d_h.
 * Before sending, it calls fromTheEnd for the group frequent_hex_030 on US_GENERAL_NJ.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.codec.Base64;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;


class StreamingAppTest {

    /**
     * A unique gateway gives a sub-table of its own, so rows from earlier runs are not counted.
     */
    final String gateway = "G030" + System.currentTimeMillis();

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /** The rows of the gateway, read through the TDengine driver: hex, did and time. */
    List<String> rows() {
        // Each entry is one row's hex, did and TIME joined by spaces. TIME itself contains a
        // space, so callers split with a limit of 3 to read it.
        return Services.tdengineRows("select hex, did, `TIME` from frequent.d_h where tbname = 'd_h_" + gateway + "' order by `TIME`");
    }

    static String packet(String gateway, String time, byte... bytes) {
        // Field 2 carries the Base64 of the bytes, and the job stores them as lowercase hex; bytes
        // 10 and 11 become "0a0b".
        return "SUBMIT$1$" + gateway + "$PACKET$TIME:" + time + ",1:1,2:" + Base64.encode(bytes) + ",3:9";
    }

    @Test
    void packetsBecomeHexRowsOfTheirGatewayAMicrosecondApartInOneSecond() throws Exception {
        Services.loadTdengine();
        Services.send("US_GENERAL_NJ", "-");
        Services.fromTheEnd("US_GENERAL_NJ", "frequent_hex_030");
        String time = Jobs.secondsAgo(60);
        Services.send("US_GENERAL_NJ", packet(gateway, time, (byte) 10, (byte) 11), packet(gateway, time, (byte) 12),
                packet(gateway, time, (byte) 13), packet(gateway, "20100101000000", (byte) 14));
        Jobs.sparkSubmitSettings("030_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "100", "stored", "2"}));

        // The lambda returns null while fewer than three rows exist, and the rows once they do.
        List<String> rows = Jobs.await(Duration.ofSeconds(90), () -> rows().size() < 3 ? null : rows());
        // the three of one second a microsecond apart, the gateway as their tag; the packet of 2010,
        // older than five years, left out
        LocalDateTime second = LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // One second plus 0, 1000 and 2000 nanoseconds: one microsecond per packet, in the order
        // that "order by TIME" returns.
        assertEquals(List.of(second, second.plusNanos(1000), second.plusNanos(2000)),
                rows.stream().map(row -> LocalDateTime.parse(row.split(" ", 3)[2].replace(' ', 'T'))).collect(Collectors.toList()));
        // The hex values are sorted because the test does not fix which packet gets which
        // microsecond, only which values appear.
        assertEquals(List.of("0a0b", "0c", "0d"), rows.stream().map(row -> row.split(" ")[0]).sorted().collect(Collectors.toList()));
        assertEquals(List.of(gateway, gateway, gateway), rows.stream().map(row -> row.split(" ")[1]).collect(Collectors.toList()));
    }
}
