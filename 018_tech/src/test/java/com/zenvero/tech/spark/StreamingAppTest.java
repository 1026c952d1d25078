/*
 * Streams protocol lines into an output folder and checks that each line lands under the year,
 * month and day of its GPS time, or of its TIME when it has no GPS time. A line with a GPS time
 * far in the future gets no folder, and a line that is not in the protocol format is skipped.
 * Every file written must carry a part name with a thirteen-digit suffix.
 */
package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamingAppTest {

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void writesEachLineUnderTheDayOfItsTime(@TempDir Path out) throws Exception {
        String did = "D018" + System.currentTimeMillis();
        // TIME and the 3014 GPS time fall on different days, and the GPS time's day must decide
        // the folder.
        String gps = "SUBMIT$1$" + did + "$REALTIME$TIME:20200608000001,3014:20200607235959,2601:0";
        // Has no 3014, so it is filed under the day of its TIME.
        String gateway = "SUBMIT$1$" + did + "$REALTIME$TIME:20200608080000,2601:0";
        // A GPS time far in the future, for which no folder may be created.
        String future = "SUBMIT$1$" + did + "$REALTIME$TIME:20200608080000,3014:20991231000000";
        Jobs.sparkSubmitSettings("018_tech");
        Jobs.startStreaming(() -> StreamingApp.main(new String[]{out.toString(), "1000"}));

        // the future line goes first, so it has been handled once the later lines are written
        Services.send("US_GENERAL_NJ", future, "not a protocol line", gps, gateway);
        // the job's files come into place one after another
        Jobs.await(Duration.ofSeconds(60), () -> Folders.holds(out.resolve("2020/06/08"), gateway)
                && Folders.holds(out.resolve("2020/06/07"), gps));
        // No folder was made for the far-future line.
        assertFalse(Files.exists(out.resolve("2099")));
        // batch files, named as 003 groups them
        for (String day : new String[]{"2020/06/07", "2020/06/08"}) {
            Set<String> names = Folders.visibleFiles(out.resolve(day)).keySet();
            // Each visible file name is part-, five digits, a dash and thirteen digits.
            assertTrue(names.stream().allMatch(name -> name.matches("part-\\d{5}-\\d{13}")), names.toString());
        }
    }
}
