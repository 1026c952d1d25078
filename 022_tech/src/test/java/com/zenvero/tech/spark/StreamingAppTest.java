/*
 * Tests the 022 batch job, which reads one day's can files and writes position rows into
 * TDengine's nrmv.can. The test fills yesterday's folder with three lines for a new device. It
 * runs the job once for that date and reads back the stored fields in 3014 order.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StreamingAppTest {

    final String did = "N022" + System.currentTimeMillis();

    @Test
    void aDaysCanLinesGiveEachDevicesPositionRows() throws Exception {
        Services.loadTdengine();
        // Yesterday is a finished past day, and its two real lines fall well within five years.
        LocalDate day = LocalDate.now().minusDays(1);
        String date = day.format(DateTimeFormatter.BASIC_ISO_DATE);
        String head = "SUBMIT$1$" + did + "$REALTIME$TIME:" + date;
        Folders.fill(Path.of("/spark/nrmv_can", date.substring(0, 4), date.substring(4, 6), date.substring(6)), Map.of("part-00000",
                head + "080001,3014:" + date + "080000,2601:0,2602:116.3,2603:39.9,2204:12.5,3013:180\n"
                        + head + "090001,3014:" + date + "090000,2601:0,2602:116.4,2603:40.0\n"
                        + "SUBMIT$1$" + did + "$REALTIME$TIME:20100101000000,3014:20100101000000,2602:1\n"));
        Jobs.sparkSubmitSettings("022_tech");
        StreamingApp.main(new String[]{date, "2", "2"});

        // the line of 2010, older than five years, is left out
        assertEquals(List.of("116.3 39.9 12.5 180.0 0", "116.4 40.0 null null 0"), Services.tdengineRows(
                "select `2602`, `2603`, `2204`, `3013`, `2601` from nrmv.can where did = '" + did + "' order by `3014`"));
    }
}
