/*
 * Tests the 020 streaming job, which turns ERROR lines from DS_ERRDATA_NJ into rows of TDengine's
 * gateway_err.t, one subtable per device. The first test creates the topic and moves the group to
 * its end. It then sends four lines and waits for the rows. The second test calls the job's insert
 * helper directly with a database name that does not exist and expects an exception.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvero.tech.domain.TdColumn;
import com.zenvero.tech.domain.TdRows;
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
     * Unique to this run, so the subtable named after it holds only this run's rows.
     */
    final String did = "E020" + System.currentTimeMillis();

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    /** The rows of the device, read through the TDengine driver: hex, did and time. */
    List<String> rows() {
        // Each row comes back as one space-joined string, and the timestamp itself holds a space;
        // that is why the first test splits it with a limit of 3.
        return Services.tdengineRows("select hex, did, `TIME` from gateway_err.t where tbname = '" + did + "' order by `TIME`");
    }

    @Test
    void errorLinesBecomeHexRowsOfTheirDeviceAMillisecondApartInOneSecond() throws Exception {
        Services.loadTdengine();
        // A placeholder sent first makes the topic exist, so the group can be moved to its end
        // before the real lines go out.
        Services.send("DS_ERRDATA_NJ", "-");
        Services.fromTheEnd("DS_ERRDATA_NJ", "gateway_err_020");
        // One minute back is well inside five years, unlike the 2010 line that is sent with it.
        String time = Jobs.secondsAgo(60);
        String head = "SUBMIT$5$" + did + "$ERROR$TIME:";
        Services.send("DS_ERRDATA_NJ", head + time + ",errType:E1,errhex:0a0b", head + time + ",errType:E1,errhex:0c0d",
                head + time + ",errType:E1,errhex:0e0f", head + "20100101000000,errType:E1,errhex:ffff");
        Jobs.sparkSubmitSettings("020_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{"1", "100", "stored", "2"}));

        // The test polls until at least three rows exist and then reads them again in time order.
        List<String> rows = Jobs.await(Duration.ofSeconds(90), () -> rows().size() < 3 ? null : rows());
        // the three of one second a millisecond apart, the device as their tag; the line of 2010, older
        // than five years, left out
        LocalDateTime second = LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        assertEquals(List.of(second, second.plusNanos(1_000_000), second.plusNanos(2_000_000)),
                rows.stream().map(row -> LocalDateTime.parse(row.split(" ", 3)[2].replace(' ', 'T'))).collect(Collectors.toList()));
        // The hex values are sorted because the test does not assert which hex gets which
        // millisecond, only that all three arrive.
        assertEquals(List.of("0a0b", "0c0d", "0e0f"), rows.stream().map(row -> row.split(" ")[0]).sorted().collect(Collectors.toList()));
        assertEquals(List.of(did, did, did), rows.stream().map(row -> row.split(" ")[1]).collect(Collectors.toList()));
    }

    @Test
    void anInsertTheDatabaseRefusesReachesTheCaller() throws Exception {
        Services.loadTdengine();
        TdRows rows = new TdRows();
        rows.setDbName("no_such_db");
        rows.setSuperTableName("t");
        rows.setTableName(did);
        rows.setTags(List.of(new TdColumn("did", did, 8)));
        rows.addRow(List.of(new TdColumn("TIME", System.currentTimeMillis(), 9)));
        // no_such_db does not exist, so the insert fails, and the failure is expected to surface
        // as a RuntimeException rather than be swallowed.
        assertThrows(RuntimeException.class, () -> StreamingApp.taosUtil.insertRows(rows, 100));
    }
}
