package com.zenvero.tech.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

class SparkAppTest {

    @BeforeAll
    static void sparkSubmitSettings() {
        Jobs.sparkSubmitSettings("003_tech");
    }

    /** Runs the job on a fresh day folder; returns the files left, a new merged name as "-MERGED". */
    static Map<String, List<String>> merge(String day, Map<String, String> files) throws IOException {
        Path dir = Folders.fill(Path.of(SparkApp.CAN_DIR, day.substring(0, 4), day.substring(4, 6), day.substring(6)), files);
        SparkApp.main(new String[]{day});
        // deleteOnExit deletions happen when the file system closes, as at the end of the process
        FileSystem.closeAll();
        Map<String, List<String>> left = new TreeMap<>();
        Folders.visibleFiles(dir).forEach((name, lines) ->
                left.put(files.containsKey(name) ? name : name.replaceAll("-\\d{13}$", "-MERGED"), lines));
        return left;
    }

    @Test
    void mergesEachPartitionIntoOneFileAndDeletesItsSources() throws IOException {
        Map<String, String> files = new TreeMap<>();
        files.put("part-00000-1591500000000", "SUBMIT$1$d1$REALTIME$TIME:20200607000000\nSUBMIT$1$d2$REALTIME$TIME:20200607000001\n");
        files.put("part-00000-1591500030000", "SUBMIT$1$d1$REALTIME$TIME:20200607000030\n");
        files.put("part-00003-1591500000000", "SUBMIT$1$d3$REALTIME$TIME:20200607000000\n");
        Map<String, List<String>> left = merge("20991230", files);
        assertEquals(List.of("part-00000-MERGED", "part-00003-MERGED"), List.copyOf(left.keySet()));
        assertEquals(List.of("SUBMIT$1$d1$REALTIME$TIME:20200607000000", "SUBMIT$1$d1$REALTIME$TIME:20200607000030",
                "SUBMIT$1$d2$REALTIME$TIME:20200607000001"), left.get("part-00000-MERGED"));
        assertEquals(List.of("SUBMIT$1$d3$REALTIME$TIME:20200607000000"), left.get("part-00003-MERGED"));
    }

    @Test
    void keepsTheSourcesWhenTheMergedLengthDiffers() throws IOException {
        Map<String, String> files = new TreeMap<>();
        // the last line has no line end, so the merged file is one byte longer than its sources
        files.put("part-00001-1591500000000", "a\n");
        files.put("part-00001-1591500030000", "b");
        Map<String, List<String>> left = merge("20991231", files);
        assertEquals(List.of("part-00001-1591500000000", "part-00001-1591500030000"), List.copyOf(left.keySet()));
    }
}
