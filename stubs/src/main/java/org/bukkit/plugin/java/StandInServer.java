// A plain stand-in for a Bukkit-style game server, not the real one: it loads the plug-in jars in
// ./plugins, calls onLoad and onEnable on each, waits for "stop" on standard input, then calls onDisable.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInServer implements PluginManager {
    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setPluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        }
        StandInServer server = new StandInServer(new File("plugins"));
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar.toURI().toURL());
        }
        server.start();
        Logger log = Logger.getLogger("Server");
        log.info("Done: " + server.plugins.size() + " plug-in(s) enabled. Type \"stop\" to shut down.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            log.info("Unknown command. Type \"stop\" to shut down.");
        }
        log.info("Stopping the server.");
        server.stop();
    }

    /** Loads one plug-in, a jar or a classes folder, by the name and main class in its plugin.yml. */
    public void load(URL source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source}, StandInServer.class.getClassLoader());
        FileConfiguration description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new FileConfiguration(in);
        }
        String name = description.getString("name", null);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", null))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), loader);
        plugins.add(plugin);
    }

    /**
     * An exception from onLoad or onEnable propagates and ends the boot, whereas Bukkit logs it
     * and goes on with the other plug-ins.
     */
    public void start() {
        plugins.forEach(JavaPlugin::onLoad);
        plugins.forEach(JavaPlugin::onEnable);
    }

    public void stop() {
        // onDisable runs in load order here, unlike Bukkit, which disables plug-ins in reverse
        // order.
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }
}
