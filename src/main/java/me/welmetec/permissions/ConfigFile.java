/*
 * Wraps one YAML file on disk in a Bukkit YamlConfiguration, creates the file on first use and
 * keeps one wrapper per directory and file name. The constructor makes sure the file exists, then
 * loads it as UTF-8. If the plugin jar bundles a resource of the same name, that resource is
 * copied out; otherwise an empty file is created. Reads go straight to the loaded configuration,
 * while writes through createSection and setAndSave change memory and then save the whole file.
 * getDefault and getOrCreate key a shared static cache by "dir/name", so later calls for the same
 * pair return the same instance and its in-memory state.
 */
package me.welmetec.permissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import me.welmetec.permissions.core.BukkitPlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.libs.jline.internal.InputStreamReader;

public final class ConfigFile {

    private File file;
    private YamlConfiguration config;

    private ConfigFile(String dir, String fname) {
        // fname has no extension, so dir "plugins/TPerms" and fname "groups" give
        // plugins/TPerms/groups.yml.
        file = new File(dir + "/" + fname + ".yml");
        if (!file.exists()) {
            InputStream is = BukkitPlugin.getInstance().getResource(fname + ".yml");
            if (is != null) {
                // saveResource with replace true writes the bundled copy into the plugin data
                // folder under the same name, so it fills this path when dir points there.
                BukkitPlugin.getInstance().saveResource(fname + ".yml", true);
                // The stream only told that the resource exists.
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            } else {

                try { // Cria
                    // mkdirs creates any missing parent directories so that createNewFile can
                    // succeed on a fresh install.
                    file.getParentFile().mkdirs();
                    file.createNewFile();

                } catch (IOException e) {
                    // If creation fails, the load below throws and is logged as well, and config
                    // stays null.
                    LOGGER.log(Level.SEVERE, "Unexpected error ocurred creating file " + file.getName() + ": ", e);
                }
            }
        }
        try {
            // An explicit UTF-8 reader keeps non-ASCII text intact whatever the platform default
            // charset is.
            this.config = YamlConfiguration.loadConfiguration(new InputStreamReader(new FileInputStream(file), "UTF-8"));

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unexpected error ocurred creating config " + file.getName() + ": ", e);
        }
    }

    private boolean createSection(String path) {
        config.createSection(path);
        // Saves the whole file at once and returns save's result, which is false when the write
        // failed even though memory already holds the change.
        return save();
    }

    private boolean setAndSave(String path, Object value) {
        config.set(path, value);
        return save();
    }

    private boolean contains(String path) {
        return config.contains(path);
    }

    private Object get(String path) {
        return config.get(path);
    }

    private int getInt(String path) {
        return config.getInt(path);
    }

    private String getString(String path) {
        return config.getString(path);
    }

    private boolean getBoolean(String path) {
        return config.getBoolean(path);
    }

    private List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    private Set<String> getKeys(boolean deep) {
        return config.getKeys(deep);
    }

    private ConfigurationSection getSection(String path) {
        return config.getConfigurationSection(path);
    }

    /**
     * Replaces config with a fresh parse of the file and drops any in-memory change that was not
     * saved; if the read fails, the previous config is kept because the assignment never happens.
     */
    private void reload() {
        try {
            this.config = YamlConfiguration.loadConfiguration(new InputStreamReader(new FileInputStream(file), "UTF-8"));

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unexpected error ocurred creating config " + file.getName() + ": ", e);
        }
    }

    /**
     * Returns true after a successful write and false after logging an IOException, so callers can
     * tell whether disk matches memory.
     */
    private boolean save() {
        try {
            this.config.save(file);
            return true;

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unexpected error ocurred saving file " + file.getName() + ": ", e);
            return false;
        }
    }

    private File getFile() {
        return file;
    }

    @SuppressWarnings("unused")
    private YamlConfiguration getConfig() {
        return config;
    }

    private static PrefixedLogger LOGGER = BukkitPlugin.LOGGER.createChild("ConfigUtils");
    /**
     * Keys are the path without ".yml". Entries are never removed here, so each file is parsed
     * once on first request and afterwards only through reload.
     */
    private static Map<String, ConfigFile> configCache = new HashMap<>();

    private static ConfigFile getDefault(String fileName) {
        // The directory is fixed here, while getOrCreate takes it as a parameter but shares the
        // same cache, so both return the same object for the same path.
        String direc = "plugins/TPerms";

        if (!configCache.containsKey(direc + "/" + fileName)) {
            configCache.put(direc + "/" + fileName, new ConfigFile(direc, fileName));
        }
        return configCache.get(direc + "/" + fileName);
    }

    private static ConfigFile getOrCreate(String fileName, String direc) {
        if (!configCache.containsKey(direc + "/" + fileName)) {
            configCache.put(direc + "/" + fileName, new ConfigFile(direc, fileName));
        }
        return configCache.get(direc + "/" + fileName);
    }
}
