/*
 * Tests the 027 streaming job, which writes can and work lines into day folders under the two
 * paths it is given and marks late days under farm_history and nrmv_history. Four lines of one
 * device are sent: one without 4040, a can line, a late HISTORY line and a work line.
 */
package com.zenvero.tech.stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamComputingTest {

    @AfterEach
    void stop() {
        Jobs.stopStreaming();
    }

    @Test
    void writesCanWorkAndLateDaysIntoTheirFolders(@TempDir Path out) throws Exception {
        String did = "D027" + System.currentTimeMillis();
        String can = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607120001,4040:0,3014:20200607120000";
        String work = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607120001,4040:1,4037:20200606180000";
        // a HISTORY line whose GPS day is before its gateway day: a late day to recount
        String late = "SUBMIT$1$" + did + "$HISTORY$TIME:20200607120001,4040:0,3014:20200605080000";
        // It has no 4040, so it should land in no can folder.
        String noType = "SUBMIT$1$" + did + "$REALTIME$TIME:20200607120001,3014:20200604120000";
        Path canDir = out.resolve("farm_can");
        Path workDir = out.resolve("farm_work");
        Jobs.sparkSubmitSettings("027_tech");
        // The can and work folders come from the temporary directory, but the history folders are
        // fixed paths under /spark.
        Jobs.startStreaming(() -> StreamComputing.main(new String[]{"1000", canDir.toString(), workDir.toString()}));

        Services.send("US_GENERAL_NJ", noType, can, late, work);
        // The work line goes under its 4037 day, 2020-06-06, not under its gateway day.
        Jobs.await(Duration.ofSeconds(60), () -> Folders.holds(workDir.resolve("2020/06/06"), work));
        assertTrue(Folders.holds(canDir.resolve("2020/06/07"), can));
        assertTrue(Folders.holds(canDir.resolve("2020/06/05"), late));
        assertFalse(Folders.holds(canDir.resolve("2020/06/04"), noType));
        assertTrue(Folders.holds(Path.of("/spark/farm_history/20200605"), did + "_20200605"));
        assertTrue(Folders.holds(Path.of("/spark/nrmv_history/20200605"), did + "_20200605"));
        // The can line's own day is not marked, because its GPS day equals its gateway day.
        assertFalse(Folders.holds(Path.of("/spark/nrmv_history/20200607"), did + "_20200607"));
    }
}
