package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.config.Configuration;

/**
 * Stand-in for Bukkit's ConfigurationSection: dotted paths, handed on to bungeecord-config's
 * Configuration.
 */
public class ConfigurationSection {

    protected Configuration data;

    protected ConfigurationSection(Configuration data) {
        this.data = data;
    }

    /**
     * Null when the path holds no section.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = data.get(path);
        return value instanceof Configuration ? new ConfigurationSection((Configuration) value) : null;
    }

    public ConfigurationSection createSection(String path) {
        data.set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    /**
     * The keys directly under this section; the stand-in has no deep listing.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(data.getKeys());
    }

    public boolean contains(String path) {
        return data.contains(path);
    }

    public Object get(String path) {
        return data.get(path);
    }

    public String getString(String path) {
        Object value = data.get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return data.getInt(path);
    }

    public boolean getBoolean(String path) {
        return data.getBoolean(path);
    }

    public boolean getBoolean(String path, boolean def) {
        return data.getBoolean(path, def);
    }

    /**
     * Empty when the path holds no list.
     */
    public List<String> getStringList(String path) {
        return data.getStringList(path);
    }

    /**
     * A null value removes the path.
     */
    public void set(String path, Object value) {
        data.set(path, value);
    }
}
