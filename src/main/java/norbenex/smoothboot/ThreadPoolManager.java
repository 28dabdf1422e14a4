/*
 * Builds the fixed pool of daemon worker threads used for boot work and shuts it down with a
 * bounded wait. The constructor sizes the pool from the core count, capped inside containers, and
 * from the configured minimum. getBootExecutor hands the same pool to every caller until shutdown.
 */
package norbenex.smoothboot;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ThreadPoolManager {

    private final ExecutorService bootExecutor;
    private final Logger log;

    public ThreadPoolManager(SmoothBoot plugin) {
        this.log = plugin.getLogger();

        int cores = Runtime.getRuntime().availableProcessors();

        if (System.getenv("PTERODACTYL") != null || System.getenv("DOCKER") != null) {
            cores = Math.min(cores, SmoothBoot.IS_FOLIA ? 16 : 8); // コンテナ環境ではスレッド数を制限
        }

        int minThreads = plugin.getConfig().getInt("thread-pool.min-threads", 2);
        int priority = plugin.getConfig().getInt("thread-pool.priority", Thread.MAX_PRIORITY);

        // The configured minimum wins over a low core count, e.g. 1 core with the default minimum
        // gives 2 threads, while 32 cores in a non-Folia container are capped to 8.
        final int threadCount = Math.max(minThreads, cores);

        bootExecutor = Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r, "SmoothBoot-Worker");
            // Daemon threads do not keep the JVM alive at exit; every worker gets the same name.
            t.setDaemon(true);
            try {
                // Out-of-range priorities are clamped to 1..10, though the log line below reports
                // the configured value unclamped.
                t.setPriority(Math.clamp(priority, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY));
            } catch (Exception ignored) {
            }
            return t;
        });

        log.info("ThreadPool initialized with " + threadCount + " threads (Priority: " + priority + ")");
    }

    public ExecutorService getBootExecutor() {
        return bootExecutor;
    }

    public void shutdown() {
        bootExecutor.shutdown();
        try {
            // Waits up to 5 seconds for queued tasks to finish, then interrupts any that are still
            // running.
            if (!bootExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                bootExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            bootExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
