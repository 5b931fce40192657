package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Stand-in for Bukkit's FileConfiguration: the root section of a file.
 */
public class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration(Configuration data) {
        super(data);
    }

    public void save(File file) throws IOException {
        // This makes no parent folders; Bukkit's save creates them.
        ConfigurationProvider.getProvider(net.md_5.bungee.config.YamlConfiguration.class).save(data, file);
    }
}
