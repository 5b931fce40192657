package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

/**
 * Stand-in for Bukkit's YamlConfiguration, read and written by SnakeYAML through bungeecord-config.
 * A file that is missing or can't be read gives an empty configuration.
 */
public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Configuration data) {
        super(data);
    }

    private static ConfigurationProvider provider() {
        return ConfigurationProvider.getProvider(net.md_5.bungee.config.YamlConfiguration.class);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return new YamlConfiguration(file.exists() ? provider().load(file) : new Configuration());
        } catch (IOException ex) {
            ex.printStackTrace();
            return new YamlConfiguration(new Configuration());
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        return new YamlConfiguration(provider().load(reader));
    }
}
