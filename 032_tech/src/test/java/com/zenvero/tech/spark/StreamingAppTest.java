/*
 * Builds a GB/T 32960 frame carrying an old VIN and maps a fresh device id to a vehicle id and a
 * new VIN in the Redis cluster key ne:relation:<did>. It sends the frame Base64-encoded in a
 * PACKET line and waits for StreamingApp's row in forward_proto.t under the vehicle's table name.
 * That row must hold the same frame with the VIN replaced and the BCC recomputed.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;

import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.sdkredis.RedisSDK;

class StreamingAppTest {

    final String did = "P032" + System.currentTimeMillis();
    final String vehicle = "B" + did;
    static final String VIN = "LNEWVIN1234567890";

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /** A GB/T 32960 frame: ##, command, answer, VIN, encryption, data length, data, BCC. */
    static byte[] frame(String vin, byte... data) {
        // 2 start bytes, command, answer, 17 VIN bytes at 4..20, encryption at 21, length at
        // 22..23, data from 24 and one BCC byte give 25 + data.length. Only the low length byte is
        // set, which covers up to 255 data bytes.
        byte[] frame = new byte[25 + data.length];
        frame[0] = '#';
        frame[1] = '#';
        frame[2] = 2;
        frame[3] = (byte) 0xFE;
        // Exactly 17 bytes are copied, so vin must have at least 17 ASCII characters or arraycopy
        // throws.
        System.arraycopy(vin.getBytes(StandardCharsets.US_ASCII), 0, frame, 4, 17);
        frame[21] = 1;
        frame[23] = (byte) data.length;
        System.arraycopy(data, 0, frame, 24, data.length);
        frame[frame.length - 1] = bcc(frame);
        return frame;
    }

    /** The XOR of the bytes from the command to the one before the BCC. */
    static byte bcc(byte[] frame) {
        byte bcc = 0;
        // The loop skips the two start bytes and stops before the last byte; for the 27-byte test
        // frame, it XORs indexes 2 through 25.
        for (int i = 2; i < frame.length - 1; i++) {
            bcc ^= frame[i];
        }
        return bcc;
    }

    @Test
    void aFrameGetsTheBusinessVinAndABccThatChecks() throws Exception {
        Services.loadTdengine();
        // The relation JSON gives the vehicle id used as the table name and the VIN to write into
        // the frame.
        new RedisSDK().cluster("127.0.0.1:7000").opsForValue().set("ne:relation:" + did, "{\"id\":\"" + vehicle + "\",\"vin\":\"" + VIN + "\"}");
        Services.send("US_GENERAL", "-");
        Services.fromTheEnd("US_GENERAL", "forward_proto_032");
        Services.send("US_GENERAL", "SUBMIT$1$" + did + "$PACKET$TIME:" + Jobs.secondsAgo(60) + ",1:1,2:"
                + Base64.encode(frame("OLDVIN00000000000", (byte) 7, (byte) 9)) + ",3:9");
        Jobs.sparkSubmitSettings("032_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "100", "stored", "1"}));

        List<String> rows = Jobs.await(Duration.ofSeconds(90), () -> {
            List<String> found = Services.tdengineRows("select hex, did, vin from forward_proto.t where tbname = '" + vehicle + "'");
            return found.isEmpty() ? null : found;
        });
        String[] row = rows.get(0).split(" ");
        // did stays the device id, while vin is the one from the relation, not the frame's old
        // one.
        assertEquals(List.of(did, VIN), Arrays.asList(row[1], row[2]));
        byte[] forwarded = HexUtil.decodeHex(row[0]);
        assertEquals(VIN, new String(forwarded, 4, 17, StandardCharsets.US_ASCII));
        assertEquals(bcc(forwarded), forwarded[forwarded.length - 1]);
        // The whole forwarded hex equals a frame built afresh with the new VIN, so nothing but the
        // VIN and its BCC changed.
        assertEquals(HexUtil.encodeHexStr(frame(VIN, (byte) 7, (byte) 9)), row[0]);
    }
}
