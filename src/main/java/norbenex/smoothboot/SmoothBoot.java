/*
 * Plug-in entry point. On load it writes the default config, builds the worker pool and runs the
 * boot optimizer's early phase. On enable it only logs the summary, and on disable it shuts the
 * pool down. onLoad must run first, since the other two use the fields it fills.
 */
package norbenex.smoothboot;

import org.bukkit.plugin.java.JavaPlugin;

public class SmoothBoot extends JavaPlugin {

    /** True on Folia, whose region scheduler class is on the server's class path. */
    public static final boolean IS_FOLIA;

    static {
        boolean folia;
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException e) {
            folia = false;
        }
        IS_FOLIA = folia;
    }

    private ThreadPoolManager threadPoolManager;
    private BootOptimizer bootOptimizer;

    @Override
    public void onLoad() {
        // Comes before the pool and optimizer are built, because getConfig caches what it first
        // reads, so they see the copied defaults.
        saveDefaultConfig();
        threadPoolManager = new ThreadPoolManager(this);
        bootOptimizer = new BootOptimizer(this, threadPoolManager);
        bootOptimizer.applyEarlyOptimizations();
    }

    @Override
    public void onEnable() {
        bootOptimizer.logBootSummary();
    }

    @Override
    public void onDisable() {
        threadPoolManager.shutdown();
    }
}
