package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.codec.Base64;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;


class StreamingAppTest {

    final String gateway = "G030" + System.currentTimeMillis();

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /** The gateway's rows, read through the TDengine driver: time, hex, did. */
    List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:TAOS://127.0.0.1:6030/frequent");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("select `TIME`, hex, did from d_h where tbname = 'd_h_" + gateway + "' order by `TIME`")) {
            while (result.next()) {
                rows.add(result.getTimestamp(1).toLocalDateTime() + " " + result.getString(2) + " " + result.getString(3));
            }
        }
        return rows;
    }

    static String packet(String gateway, String time, byte... bytes) {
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

        List<String> rows = Jobs.await(Duration.ofSeconds(90), () -> {
            try {
                List<String> found = rows();
                return found.size() < 3 ? null : found;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // the three of one second a microsecond apart, the gateway as their tag; the packet of 2010,
        // older than five years, left out
        LocalDateTime second = LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        assertEquals(List.of(second, second.plusNanos(1000), second.plusNanos(2000)),
                rows.stream().map(row -> LocalDateTime.parse(row.split(" ")[0])).collect(Collectors.toList()));
        assertEquals(List.of("0a0b", "0c", "0d"), rows.stream().map(row -> row.split(" ")[1]).sorted().collect(Collectors.toList()));
        assertEquals(List.of(gateway, gateway, gateway), rows.stream().map(row -> row.split(" ")[2]).collect(Collectors.toList()));
    }
}
