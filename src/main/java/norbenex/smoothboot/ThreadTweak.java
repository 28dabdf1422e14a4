/*
 * Maps a boot mode and load level to a thread priority and applies it to a given thread, logging a
 * warning rather than throwing when the change is refused.
 */
package norbenex.smoothboot;

import java.util.logging.Logger;

public class ThreadTweak {
    private final Logger log;

    public ThreadTweak(Logger log) {
        this.log = log;
    }

    /**
     * AGGRESSIVE gets the top priority only when the load is not heavy; any mode not matched below
     * falls back to the normal priority of 5.
     */
    public int calculatePriority(BootMode mode, BurdenLevel burden) {
        // 軽量サーバー + AGGRESSIVE → 10
        if (mode == BootMode.AGGRESSIVE && (burden == BurdenLevel.LOW || burden == BurdenLevel.NORMAL)) {
            return Thread.MAX_PRIORITY;
        }
        // 負荷重い場合は AGGRESSIVE を抑制 → 6
        if (mode == BootMode.AGGRESSIVE && burden == BurdenLevel.HEAVY_LOAD) {
            return 6;
        }
        // NORMAL → 6
        if (mode == BootMode.NORMAL) {
            return 6;
        }
        // MEDIUM → 5
        if (mode == BootMode.MEDIUM) {
            return Thread.NORM_PRIORITY;
        }
        // LOW → 4
        if (mode == BootMode.LOW) {
            return 4;
        }
        // デフォルト → 5
        return Thread.NORM_PRIORITY;
    }

    public void apply(Thread thread, int priority) {
        try {
            // The value is clamped to the valid 1..10 range, though the log line reports the value
            // as it was passed in.
            thread.setPriority(Math.clamp(priority, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY));
            log.info("ThreadTweak: Applied priority " + priority + " to thread " + thread.getName());
        } catch (Exception e) {
            log.warning("ThreadTweak: Could not set priority " + priority + " (System limitation)");
        }
    }
}
