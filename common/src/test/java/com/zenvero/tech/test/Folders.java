package com.zenvero.tech.test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Test helpers for the jobs' HDFS folders (local folders here). */
public final class Folders {

    private Folders() {
    }

    /** Empties dir (creating it) and writes the given files, name to content. */
    public static Path fill(Path dir, Map<String, String> files) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> old = Files.walk(dir)) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(dir);
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(dir.resolve(file.getKey()), file.getValue());
        }
        return dir;
    }

    /** The files of dir whose names start with neither "_" nor ".", name to sorted lines. */
    public static Map<String, List<String>> visibleFiles(Path dir) throws IOException {
        Map<String, List<String>> files = new TreeMap<>();
        try (Stream<Path> list = Files.list(dir)) {
            for (Path file : list.collect(Collectors.toList())) {
                String name = file.getFileName().toString();
                if (!name.startsWith("_") && !name.startsWith(".")) {
                    files.put(name, Files.readAllLines(file).stream().sorted().collect(Collectors.toList()));
                }
            }
        }
        return files;
    }

    /** Whether a visible file of dir, which may not exist yet, holds the line. */
    public static boolean holds(Path dir, String line) {
        try {
            return Files.isDirectory(dir) && visibleFiles(dir).values().stream().anyMatch(lines -> lines.contains(line));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
