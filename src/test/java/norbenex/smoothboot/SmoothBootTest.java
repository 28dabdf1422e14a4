/*
 * End-to-end tests that write a config.yml into a temporary plugins folder, boot the compiled
 * plug-in on StandInServer and assert on the messages it logs. A handler added to the SmoothBoot
 * logger before each test collects the raw messages. After each test the server is stopped, which
 * runs onDisable, and the handler is removed. Every test must call boot, since the cleanup
 * dereferences the server field.
 */
package norbenex.smoothboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Boots the plug-in on the stand-in server; Surefire gives the JVM 8 cores and 3 GiB, so the burden is NORMAL. */
class SmoothBootTest {
    /**
     * Kept in a static field so the logger and its handler stay alive, as Logger.getLogger holds
     * loggers only weakly.
     */
    private static final Logger PLUGIN_LOG = Logger.getLogger("SmoothBoot");
    private final List<String> log = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // getMessage is the unformatted text, without level or time, so the assertions can
            // compare whole strings.
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    @TempDir
    Path dir;
    private StandInServer server;

    @BeforeEach
    void listen() {
        PLUGIN_LOG.addHandler(handler);
    }

    @AfterEach
    void stop() {
        server.stop();
        // The logger outlives the test, so without this every earlier test's handler would stay
        // attached.
        PLUGIN_LOG.removeHandler(handler);
    }

    private void boot(String config) throws Exception {
        // The server derives the data folder as plugins/<name>; writing config.yml here first
        // means saveDefaultConfig finds it and leaves it alone.
        Path folder = Files.createDirectories(dir.resolve("plugins/SmoothBoot"));
        Files.writeString(folder.resolve("config.yml"), config);
        server = new StandInServer(dir.resolve("plugins").toFile());
        // plugin.yml and the main class are read from the compiled classes folder, so the main
        // build must have run.
        server.load(Path.of("target/classes").toUri().toURL());
        server.start();
    }

    @Test
    void loadRunsTheEarlyPhaseAndEnablePrintsTheSummary() throws Exception {
        boot("boot-mode: NORMAL\n");
        // Index 0 requires the pool's message to be the very first thing the plug-in logs.
        assertEquals("ThreadPool initialized with 8 threads (Priority: 10)", log.get(0));
        assertTrue(log.contains("Starting SmoothBoot in NORMAL mode (Burden: NORMAL)"));
        assertTrue(log.stream().anyMatch(m -> m.startsWith("ThreadTweak: Applied priority 6 to thread")));
        assertTrue(log.contains("Pre-warmed 11 classes."));
        assertTrue(log.contains("Netty leakDetection.level set to disabled."));
        // Early-phase lines come from onLoad and the summary from onEnable, so position checks via
        // indexOf prove the order.
        int early = log.indexOf("Early optimizations completed.");
        assertTrue(early < log.indexOf("=== SMOOTHBOOT BENCHMARK & SUMMARY ==="));
        // StandInServer's getPlugins holds only the one plug-in booted here.
        assertTrue(log.contains("Plugins Loaded   : 1"));
        assertTrue(early < log.indexOf("--- Phase Benchmarks ---"));
        assertTrue(log.stream().anyMatch(m -> m.startsWith("- Total Early Phase: ")));
    }

    @Test
    void disabledSwitchesSkipTheirWork() throws Exception {
        // Flow-style YAML maps switch off each feature; the phase lines must still appear while
        // their own messages vanish.
        boot("thread-tweak: {enabled: false}\npre-warm: {enabled: false}\nmonitoring: {detailed-benchmarks: false}\n");
        assertTrue(log.contains("Early optimizations completed."));
        assertTrue(log.contains("=== SMOOTHBOOT BENCHMARK & SUMMARY ==="));
        assertFalse(log.stream().anyMatch(m -> m.startsWith("ThreadTweak") || m.startsWith("Pre-warmed")));
        assertFalse(log.contains("--- Phase Benchmarks ---"));
    }

    @Test
    void disableShutsDownTheWorkerPool() throws Exception {
        boot("boot-mode: LOW\n");
        // Workers are found by thread name before stop; after stop each must have ended within a
        // 2000 ms join.
        List<Thread> workers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("SmoothBoot-Worker")).toList();
        assertFalse(workers.isEmpty());
        server.stop();
        for (Thread worker : workers) {
            worker.join(2000);
            assertFalse(worker.isAlive());
        }
    }

    @ParameterizedTest
    @CsvSource({"low, LOW, 6", "Medium, MEDIUM, 10", "normal, NORMAL, 13", "AGGRESSIVE, AGGRESSIVE, 16",
            "turbo, NORMAL, 13"})
    void bootModeSetsThePreWarmListAndExtrasAreAppended(String configured, String mode, int classes)
            throws Exception {
        // Names match regardless of case, and "turbo" falls back to NORMAL. NORMAL warms 11
        // classes in the first test, and 13 = 11 + 2 here, so both copies of java.util.Optional
        // are counted.
        boot("boot-mode: " + configured + "\npre-warm:\n  extra-classes: [java.util.Optional, java.util.Optional]\n");
        assertTrue(log.contains("Starting SmoothBoot in " + mode + " mode (Burden: NORMAL)"));
        assertTrue(log.contains("Pre-warmed " + classes + " classes."));
    }

    @ParameterizedTest
    @CsvSource({"0, true", "100, false"})
    void smartGcRunsAboveTheThreshold(int threshold, boolean triggered) throws Exception {
        // At 0 any memory use passes the threshold, so smart GC runs; at 100 the test expects it
        // not to.
        boot("experimental:\n  gc-threshold-percent: " + threshold + "\n");
        assertEquals(triggered, log.stream().anyMatch(m -> m.startsWith("Smart GC triggered")));
    }

    @ParameterizedTest
    @CsvSource({"2, 8", "12, 12"})
    void poolSizeIsTheCoresWithMinThreadsAsFloor(int minThreads, int threads) throws Exception {
        // The pool size is the larger of the 8 cores and min-threads: 2 gives 8 and 12 gives 12.
        // The configured priority 3 is reported unchanged.
        boot("thread-pool:\n  min-threads: " + minThreads + "\n  priority: 3\n");
        assertEquals("ThreadPool initialized with " + threads + " threads (Priority: 3)", log.get(0));
    }
}
