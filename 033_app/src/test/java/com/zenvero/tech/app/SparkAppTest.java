/*
 * Fills the HDFS-style folder /spark/nrmv_can/yyyy/MM/dd for the day four days back with REALTIME
 * lines of three devices. It writes HBase farm_can rows before and after that day, then runs
 * SparkApp with that day, 2 and the day three days back. It checks the job messages on
 * US_NOTIFY_JOB, the calculation_log rows and the mails: the device whose job never ends is
 * mailed, and the one whose work flag only comes late is not.
 */
package com.zenvero.tech.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import sunyu.toolkit.hbase.util.HbaseTool;
import uml.tech.bigdata.sdkredis.RedisSDK;

class SparkAppTest {

    final String did = "J033" + System.currentTimeMillis();

    /**
     * Eight digits, yyyyMMdd, of the date that many days before today.
     */
    static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    static String line(String did, String gpsTime, String flag) {
        // The same time goes into TIME and 3014, and flag goes into 4031.
        return "SUBMIT$1$" + did + "$REALTIME$TIME:" + gpsTime + ",3014:" + gpsTime + ",4031:" + flag;
    }

    @Test
    void theRangesJobsAreSentWithTheirStartAndEndFoundBeforeAndAfterIt() throws Exception {
        // All three ids are added to the set nrmv:calculate:device before the run.
        new RedisSDK().cluster("127.0.0.1:7000").opsForSet().add("nrmv:calculate:device", did, "K" + did, "F" + did);
        // the range is the day 4 days ago to the day 3 days ago; its lines: a job going on when it
        // began, ending at 08:00, and one from 10:00 going on when it ended
        String first = day(4);
        // The day string is cut into year (0-4), month (4-6) and day (6-) to form the folder path
        // the job reads.
        Folders.fill(Path.of("/spark/nrmv_can", first.substring(0, 4), first.substring(4, 6), first.substring(6)), Map.of("part-00000",
                String.join("\n", line(did, first + "080000", "1"), line(did, first + "090000", "0"), line(did, first + "100000", "1"),
                        line(did, first + "110000", "1"),
                        // a job of another device going on when the range ends, with no end anywhere
                        line("K" + did, first + "090000", "0"), line("K" + did, first + "100000", "1"),
                        // a device whose work flag comes only on its last line
                        "SUBMIT$1$F" + did + "$REALTIME$TIME:" + first + "090000,3014:" + first + "090000", line("F" + did, first + "100000", "0")) + "\n"));
        // the CAN rows before and after it, where those jobs start and end
        HbaseTool hbase = new HbaseTool("127.0.0.1:2181", "/hbase", 1);
        // Before the range, flags 0 then 1 put the first job's start at day(5) 210000. After it,
        // flags 1 then 0 put the second job's end at day(2) 120000.
        hbase.put("farm_can", "can", Map.of(did + "_" + day(5) + "200000", Map.of("4031", "0"),
                did + "_" + day(5) + "210000", Map.of("4031", "1"),
                did + "_" + day(2) + "120000", Map.of("4031", "1"),
                did + "_" + day(2) + "130000", Map.of("4031", "0")));
        Jobs.sparkSubmitSettings("033_app");
        SparkApp.main(new String[]{first, "2", day(3)});

        List<String> jobs = Jobs.await(Duration.ofSeconds(30), () -> {
            // Values begin with the device id and colon. The last colon-separated part is cut off,
            // leaving did:start:end to compare.
            List<String> sent = Services.messages("US_NOTIFY_JOB").stream().map(m -> m.value()).filter(v -> v.startsWith(did + ":"))
                    .map(v -> v.substring(0, v.lastIndexOf(':'))).sorted().collect(Collectors.toList());
            return sent.size() < 2 ? null : sent;
        });
        // The first job is day(5) 210000 to day(4) 080000, before the 0 at 090000. The second is
        // day(4) 100000 to day(2) 120000.
        assertEquals(List.of(did + ":" + day(5) + "210000:" + day(4) + "080000", did + ":" + day(4) + "100000:" + day(2) + "120000"), jobs);
        List<Map<String, String>> logged = Jobs.await(Duration.ofSeconds(30), () -> {
            List<Map<String, String>> rows = hbase.select("select * from calculation_log#f where startRowKey = '" + StrUtil.reverse(did)
                    + "_' and stopRowKey = '" + StrUtil.reverse(did) + "_~'");
            return rows.size() < 2 ? null : rows;
        });
        // Each sent job leaves one calculation_log row, keyed like the gateway rows by the
        // reversed id, with type 0.
        assertEquals(List.of("0", "0"), logged.stream().map(row -> row.get("type")).collect(Collectors.toList()));
        boolean mailed = false;
        boolean flagMissing = false;
        // Matches on the mail text only, so any mail naming the id counts, whatever its subject.
        for (com.alibaba.fastjson.JSONObject mail : Services.mails("ops@mail.example")) {
            mailed |= Services.mailText(mail).contains("K" + did);
            flagMissing |= Services.mailText(mail).contains("F" + did);
        }
        assertEquals(true, mailed, "the job with no end found is mailed");
        assertEquals(false, flagMissing, "a device with a work flag is not mailed as lacking one");
    }
}
