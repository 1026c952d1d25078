package com.zenvero.tech.test;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.spark.streaming.StreamingContext;

/** Runs the jobs' mains as spark-submit would, and waits for their output. */
public final class Jobs {

    /** What the launcher gives every job: a master and an app name. */
    public static void sparkSubmitSettings(String module) {
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.app.name", module);
    }

    public interface Main {
        void run() throws Exception;
    }

    /**
     * Runs a main that ends its JVM (System.exit) in a JVM of its own with this one's options and
     * classpath, as spark-submit would; gives its exit code.
     */
    public static int runInOwnJvm(String module, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Dspark.master=local[2]");
        command.add("-Dspark.app.name=" + module);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new AssertionError(main.getName() + " did not end within 5 minutes");
        }
        return process.exitValue();
    }

    /** Starts a streaming job's main, which blocks, on a daemon thread. */
    public static void startStreaming(Main main) {
        Thread thread = new Thread(() -> {
            try {
                main.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "streaming-main");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the running streaming job, so that its main returns. */
    public static void stopStreaming() {
        if (StreamingContext.getActive().isDefined()) {
            StreamingContext.getActive().get().stop(true, false);
        }
    }

    /**
     * Polls until the supplier gives a value other than null or false, at most the timeout; an
     * exception counts as not yet, and the last one is the cause of the failure at the timeout.
     */
    public static <T> T await(Duration timeout, Supplier<T> supplier) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        RuntimeException last = null;
        while (true) {
            try {
                T value = supplier.get();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("nothing came within " + timeout, last);
            }
            Thread.sleep(300);
        }
    }

    /** The platform's time (yyyyMMddHHmmss) of the given seconds ago. */
    public static String secondsAgo(int seconds) {
        return time(LocalDateTime.now().minusSeconds(seconds));
    }

    /** The time as the platform writes it, yyyyMMddHHmmss. */
    public static String time(LocalDateTime time) {
        return time.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    private Jobs() {
    }
}
