package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collection;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Stand-in for Bukkit's PluginDescriptionFile: name, version, main class and commands of a
 * plugin.yml.
 */
public final class PluginDescriptionFile {

    private final Configuration yaml;

    public PluginDescriptionFile(InputStream stream) {
        yaml = ConfigurationProvider.getProvider(YamlConfiguration.class).load(stream);
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        // A missing version gives the text null; Bukkit rejects a plugin.yml without one.
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public Collection<String> getCommands() {
        return yaml.getSection("commands").getKeys();
    }
}
