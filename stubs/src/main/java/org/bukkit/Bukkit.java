// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static PluginManager pluginManager;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Set by the stand-in server as it starts. */
    public static void setPluginManager(PluginManager manager) {
        pluginManager = manager;
    }
}
