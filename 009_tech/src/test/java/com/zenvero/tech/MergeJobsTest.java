/*
 * Fills a day folder with small files, runs one of the module's two merge jobs on it, and checks
 * which files remain and what they hold. The Spark app reads from its fixed root plus the day's
 * year, month and day folders. It must fold a device's several files into one newly named file and
 * leave a device's lone file alone. The file-merge app takes a base folder and a day, and must
 * join every visible file into one part file while skipping names that end in .tmp.
 */
package com.zenvero.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvero.tech.test.Folders;
import com.zenvero.tech.test.Jobs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.fs.FileSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeJobsTest {

    @BeforeAll
    static void sparkSubmitSettings() {
        // Done once before both tests, because the Spark app needs this module's submit settings
        // in this JVM.
        Jobs.sparkSubmitSettings("009_tech");
    }

    @Test
    void sparkAppMergesTheFilesOfEachDidAndLeavesLoneFiles() throws IOException {
        Map<String, String> files = new TreeMap<>();
        // d1 has two files, so they should be merged; d2 has only one and must survive under its
        // old name.
        files.put("d1-1591500000000", "SUBMIT$1$d1$REALTIME$TIME:20991231000000\n");
        files.put("d1-1591500030000", "SUBMIT$1$d1$REALTIME$TIME:20991231000030\nSUBMIT$1$d1$REALTIME$TIME:20991231000031\n");
        files.put("d2-1591500000000", "SUBMIT$1$d2$REALTIME$TIME:20991231000000\n");
        Path dir = Folders.fill(Path.of(SparkApp.NRMV_CAN_DIR, "2099", "12", "31"), files);
        SparkApp.main(new String[]{"20991231"});
        // deleteOnExit deletions happen when the file system closes, as at the end of the process
        FileSystem.closeAll();
        Map<String, List<String>> left = Folders.visibleFiles(dir);
        assertEquals(2, left.size(), left.toString());
        assertEquals(List.of("SUBMIT$1$d2$REALTIME$TIME:20991231000000"), left.get("d2-1591500000000"));
        // The merged file gets a new name, so it is found by its d1- prefix; it must be d1- plus
        // thirteen digits and not one of the input names.
        String merged = left.keySet().stream().filter(name -> name.startsWith("d1-")).findFirst().orElseThrow();
        assertTrue(merged.matches("d1-\\d{13}") && !files.containsKey(merged), merged);
        // The earlier-named input's line comes first, then the second file's two lines in their
        // own order.
        assertEquals(List.of("SUBMIT$1$d1$REALTIME$TIME:20991231000000", "SUBMIT$1$d1$REALTIME$TIME:20991231000030",
                "SUBMIT$1$d1$REALTIME$TIME:20991231000031"), left.get(merged));
    }

    @Test
    void mergeFileAppMergesTheWholeDayIntoOneFile(@TempDir Path base) throws IOException {
        Map<String, String> files = new TreeMap<>();
        files.put("d1-1591500000000", "a1\na2\n");
        files.put("d2-1591500000000", "b1\n");
        // A .tmp file is one still being written, and the job must neither merge it nor remove it.
        files.put("d3-1591500000000.tmp", "still being written\n");
        Path dir = Folders.fill(base.resolve("2099/12/31"), files);
        MergeFileApp.main(new String[]{base.toString(), "20991231"});
        Map<String, List<String>> left = Folders.visibleFiles(dir);
        // Only two names remain, in sorted order: the .tmp file and the one output file, whose
        // -merge suffix comes from the merge output format.
        assertEquals(List.of("d3-1591500000000.tmp", "part-00000-merge"), List.copyOf(left.keySet()));
        assertEquals(List.of("a1", "a2", "b1"), left.get("part-00000-merge"));
    }
}
