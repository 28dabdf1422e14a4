/*
 * Sizes up the host at startup, applies a run of boot-time tweaks, then reports how long each one
 * took. The constructor reads the configured boot mode and checks container environment variables.
 * applyEarlyOptimizations must run next, because it computes the burden level and the possibly
 * downgraded mode that the pre-warm, thread and GC steps read from the shared fields. Each step
 * runs through runTask, which times it into the ordered benchmarks map, and logBootSummary later
 * prints those timings with the total time since construction. Class pre-warming is handed to the
 * worker pool from ThreadPoolManager, while the other steps run on the calling thread.
 */
package norbenex.smoothboot;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

public class BootOptimizer {

    private final SmoothBoot plugin;
    private final ThreadPoolManager threadPoolManager;
    private final Logger log;
    private final long bootStartTime;
    /**
     * Insertion-ordered so the summary lists phases in the order they ran; a repeated phase name
     * replaces its earlier time rather than adding a second row.
     */
    private final Map<String, Long> benchmarks = new LinkedHashMap<>();
    private final BurdenDetector burdenDetector;
    private final ThreadTweak threadTweak;

    /**
     * Both start as LOW and the configured mode and are overwritten by applyEarlyOptimizations, so
     * the getters return these initial values if called before it.
     */
    private BurdenLevel serverBurden = BurdenLevel.LOW;
    private BootMode bootMode = BootMode.NORMAL;
    private boolean isContainer = false;

    public BootOptimizer(SmoothBoot plugin, ThreadPoolManager threadPoolManager) {
        this.plugin = plugin;
        this.threadPoolManager = threadPoolManager;
        this.log = plugin.getLogger();
        // Total boot time in the summary is measured from this moment, so it covers everything
        // between constructing the optimizer and calling logBootSummary.
        this.bootStartTime = System.currentTimeMillis();
        this.burdenDetector = new BurdenDetector(log);
        this.threadTweak = new ThreadTweak(log);

        // Upper-casing lets a config value such as "aggressive" match the enum constant; a name
        // that matches no constant falls back to NORMAL below.
        String modeStr = plugin.getConfig().getString("boot-mode", "NORMAL").toUpperCase();
        try {
            this.bootMode = BootMode.valueOf(modeStr);
        } catch (IllegalArgumentException e) {
            this.bootMode = BootMode.NORMAL;
        }

        // 容器環境判定 (Pterodactyl/Docker)
        this.isContainer = System.getenv("PTERODACTYL") != null || System.getenv("DOCKER") != null;
    }

    public void applyEarlyOptimizations() {
        long start = System.currentTimeMillis();
        logSystemInfo();

        // 1. ブート負荷判定とブートモード解決
        Runtime runtime = Runtime.getRuntime();
        int cores = runtime.availableProcessors();
        // Heap ceiling in MiB, e.g. a 4 GiB maximum heap gives 4096, the unit the thresholds in
        // detectLevel compare against.
        long maxMem = runtime.maxMemory() / 1024 / 1024;
        // Counts the plugins the plugin manager knows of at this point in startup.
        int pluginCount = Bukkit.getPluginManager().getPlugins().length;

        // Burden and mode must be settled before the steps below, since pre-warm, Fork/Join sizing
        // and Smart GC all read serverBurden and bootMode.
        serverBurden = burdenDetector.detectLevel(cores, maxMem, pluginCount);
        bootMode = burdenDetector.resolveSafeMode(bootMode, cores, serverBurden);

        if (isContainer) {
            log.info("Container environment detected. Applying compatibility tweaks...");
        }

        log.info("Starting SmoothBoot in " + bootMode + " mode (Burden: " + serverBurden + ")");

        // 2. ThreadTweak適用
        runTask("ThreadTweak Priorities", () -> {
            if (plugin.getConfig().getBoolean("thread-tweak.enabled", true)) {
                int priority = threadTweak.calculatePriority(bootMode, serverBurden);
                // Changes the priority of the thread running this method, not of the pool workers.
                threadTweak.apply(Thread.currentThread(), priority);
            }
        });

        // 設定の有効性判定
        runTask("JVM Pre-warm", () -> {
            if (plugin.getConfig().getBoolean("pre-warm.enabled", true))
                preWarmJVM();
        });
        runTask("Thread Optimization", () -> {
            if (plugin.getConfig().getBoolean("experimental.optimize-fork-join", true))
                optimizeServerThreads();
        });
        // The Netty step has no config switch and runs on every call.
        runTask("Netty Tweaks", this::optimizeNetty);

        // 実験的機能: Smart GC
        runTask("Smart GC", () -> {
            if (plugin.getConfig().getBoolean("experimental.smart-gc", true))
                performSmartGC();
        });

        // The total also includes logging system info and burden detection, so it can exceed the
        // sum of the phase entries.
        benchmarks.put("Total Early Phase", System.currentTimeMillis() - start);
        log.info("Early optimizations completed.");
    }

    /**
     * Runs the step synchronously on the calling thread and records its wall-clock duration in
     * milliseconds; an exception from the step propagates and leaves no entry for that step.
     */
    private void runTask(String name, Runnable task) {
        long start = System.currentTimeMillis();
        task.run();
        benchmarks.put(name, System.currentTimeMillis() - start);
    }

    private void logSystemInfo() {
        log.info("--- System Information ---");
        log.info("OS: " + System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")");
        log.info("JVM: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        // Properties not set at launch are shown as "default".
        log.info("Netty Allocator: " + System.getProperty("io.netty.allocator.type", "default"));
        log.info("Netty Prefer Direct: " + System.getProperty("io.netty.noPreferDirect", "default"));
        log.info("Netty Leak Detection: " + System.getProperty("io.netty.leakDetection.level", "default"));
        log.info("Netty Selector Rebuild Threshold: "
                + System.getProperty("io.netty.selectorAutoRebuildThreshold", "default"));

        // GC戦略の表示と古いGCの警告
        List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gc : gcBeans) {
            log.info("GC Strategy: " + gc.getName());
            // Legacy collectors are spotted by name substring, e.g. a bean named "Copy" or one
            // containing "MarkSweep"; one warning is logged per matching bean, so a collector pair
            // can warn twice.
            if (gc.getName().contains("Copy") || gc.getName().contains("MarkSweep")) {
                log.warning("You are using a legacy GC. Consider switching to G1GC or ZGC for 1.21.1+");
            }
        }
        log.info("--------------------------");
    }

    private void preWarmJVM() {
        boolean aggressiveMode = bootMode == BootMode.AGGRESSIVE;
        boolean isLow = bootMode == BootMode.LOW;

        // The list grows in tiers: four base classes, four more unless LOW, three more for NORMAL
        // or AGGRESSIVE, and three more for AGGRESSIVE or a heavy load. For example, NORMAL on a
        // light load gives 11, AGGRESSIVE gives 14, and LOW on a heavy load gives 7, before any
        // extra classes from config.
        List<String> classesToPreload = new ArrayList<>();
        classesToPreload.addAll(List.of(
                "org.bukkit.Bukkit",
                "org.bukkit.plugin.PluginManager",
                "com.google.gson.Gson",
                "java.util.concurrent.ConcurrentHashMap"));

        if (!isLow) {
            classesToPreload.addAll(List.of(
                    "org.bukkit.scheduler.BukkitScheduler",
                    "org.bukkit.configuration.file.YamlConfiguration",
                    "net.kyori.adventure.text.Component",
                    "java.util.UUID"));
        }

        if (bootMode == BootMode.NORMAL || aggressiveMode) {
            classesToPreload.addAll(List.of(
                    "org.bukkit.entity.Player",
                    "org.bukkit.event.Event",
                    "org.bukkit.inventory.ItemStack"));
        }

        if (aggressiveMode || serverBurden == BurdenLevel.HEAVY_LOAD) {
            classesToPreload.addAll(List.of(
                    "org.bukkit.util.Vector",
                    "java.util.stream.IntStream",
                    "net.kyori.adventure.text.serializer.gson.GsonComponentSerializer"));
        }

        List<String> extraClasses = plugin.getConfig().getStringList("pre-warm.extra-classes");
        classesToPreload.addAll(extraClasses);

        ExecutorService executor = threadPoolManager.getBootExecutor();
        // One count per class; the list always holds at least the four base names, so the latch
        // never starts at zero.
        CountDownLatch latch = new CountDownLatch(classesToPreload.size());

        for (String className : classesToPreload) {
            executor.submit(() -> {
                try {
                    // The initialize flag is true only in AGGRESSIVE mode, so static initializers
                    // run there while other modes only load the class; names this class loader
                    // cannot find are skipped.
                    Class.forName(className, aggressiveMode, getClass().getClassLoader());
                } catch (ClassNotFoundException ignored) {
                    // クラスが見つからない場合は無視
                } finally {
                    // Counting down in finally makes every task release its count even when
                    // loading fails.
                    latch.countDown();
                }
            });
        }

        try {
            // Waits at most 5 seconds in AGGRESSIVE mode and 3 otherwise; after the timeout the
            // method moves on while the remaining loads keep running on the pool.
            latch.await(aggressiveMode ? 5 : 3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }

        // The count is the number of classes submitted, not the number found or finished.
        log.info("Pre-warmed " + classesToPreload.size() + " classes.");
    }

    private void optimizeServerThreads() {
        int availableCores = Runtime.getRuntime().availableProcessors();
        // A heavy load keeps one core free, e.g. 4 cores give 3 and a single core still gives 1;
        // otherwise every core is used.
        int optimalThreads = serverBurden == BurdenLevel.HEAVY_LOAD ? Math.max(1, availableCores - 1) : availableCores;

        try {
            // A value already set, such as one passed with a -D flag, is left untouched.
            if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
                System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism",
                        String.valueOf(optimalThreads));
                log.info("Fork/Join parallelism set to: " + optimalThreads);
            }
        } catch (SecurityException e) {
            log.warning("Could not set ForkJoinPool parallelism (SecurityManager restriction).");
        }
    }

    private void optimizeNetty() {
        // Each property is set in its own try block, so a refusal on one still lets the other be
        // attempted.
        try {
            System.setProperty("io.netty.selectorAutoRebuildThreshold", "512");
            log.info("Netty selectorAutoRebuildThreshold set to 512.");
        } catch (SecurityException e) {
            log.warning("Could not set Netty selectorAutoRebuildThreshold (SecurityManager restriction).");
        }

        try {
            // Nettyのリーク検出を無効化
            System.setProperty("io.netty.leakDetection.level", "disabled");
            log.info("Netty leakDetection.level set to disabled.");
        } catch (SecurityException e) {
            log.warning("Could not set Netty leakDetection.level (SecurityManager restriction).");
        }
    }

    private void performSmartGC() {
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        long used = memBean.getHeapMemoryUsage().getUsed();
        long max = memBean.getHeapMemoryUsage().getMax();
        // Share of the heap ceiling in use, e.g. 3000 MiB used of 4000 MiB is 75%, which exceeds
        // the default threshold of 70.
        double usedPercent = (double) used / max * 100;

        int threshold = plugin.getConfig().getInt("experimental.gc-threshold-percent", 70);

        // The threshold uses a strict greater-than, and a heavy load requests a collection
        // regardless of usage.
        if (usedPercent > threshold || serverBurden == BurdenLevel.HEAVY_LOAD) {
            log.info("Smart GC triggered (Memory usage: " + String.format("%.1f", usedPercent) + "%)");
            System.gc();
        }
    }

    public String getServerBurden() {
        return serverBurden.toString();
    }

    public String getBootMode() {
        return bootMode.toString();
    }

    public void logBootSummary() {
        long totalTime = System.currentTimeMillis() - bootStartTime;
        int pluginCount = Bukkit.getPluginManager().getPlugins().length;

        log.info("==============================================");
        log.info("=== SMOOTHBOOT BENCHMARK & SUMMARY ===");
        log.info("Boot Mode        : " + bootMode);
        log.info("Server Burden    : " + serverBurden);
        log.info("Total Boot Time  : " + totalTime + "ms");
        log.info("Plugins Loaded   : " + pluginCount);

        if (plugin.getConfig().getBoolean("monitoring.detailed-benchmarks", true)) {
            log.info("--- Phase Benchmarks ---");
            benchmarks.forEach((name, time) -> log.info("- " + name + ": " + time + "ms"));
        }

        // Guards against dividing by zero when no plugins are loaded; the average uses integer
        // division, e.g. 12000 ms over 48 plugins prints 250.
        if (pluginCount > 0) {
            log.info("Efficiency       : " + (totalTime / pluginCount) + "ms per plugin");
        }
        log.info("==============================================");
    }
}
