// Stand-in for the Bukkit API: only the members this plug-in calls, filled in by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Logger logger;
    private File configFile;
    private URLClassLoader loader;
    private FileConfiguration config;

    void init(String name, File dataFolder, URLClassLoader loader) {
        this.logger = Logger.getLogger(name);
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Reads plugins/&lt;name&gt;/config.yml once; a missing file reads as empty. */
    public FileConfiguration getConfig() {
        if (config == null) {
            try (InputStream in = configFile.exists() ? Files.newInputStream(configFile.toPath())
                    : InputStream.nullInputStream()) {
                config = new FileConfiguration(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    /** Copies the jar's config.yml to the data folder when no config.yml is there. */
    public void saveDefaultConfig() {
        URL resource = loader.findResource("config.yml");
        if (resource == null || configFile.exists()) {
            return;
        }
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(configFile.getParentFile().toPath());
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
