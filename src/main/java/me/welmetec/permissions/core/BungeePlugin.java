/*
 * BungeeCord entry point for the permission system. On enable it loads config.yml first, so the
 * backend setup, reload command and permission listener that follow can read getConfig(). The
 * static instance is set in the constructor and cleared on disable, so getInstance() returns null
 * after shutdown.
 */
package me.welmetec.permissions.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import me.welmetec.permissions.bungee.listeners.Listeners;
import me.welmetec.permissions.BungeeUpdateChecker;
import me.welmetec.permissions.BungeePermissionBackend;
import me.welmetec.permissions.ReloadCommand;
import me.welmetec.permissions.PrefixedLogger;
import me.welmetec.permissions.ResourceCopier;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeePlugin extends Plugin
{
	private static BungeePlugin instance;
	public static final PrefixedLogger LOGGER = new PrefixedLogger("TPerms");
	private Configuration config;
	
	public BungeePlugin() 
	{
		instance = this;
	}
	
	public void onEnable() 
	{
		saveDefaultConfig();
		new BungeeUpdateChecker("TPerms", BungeePlugin.getInstance().getDescription().getVersion()).run();
		BungeePermissionBackend.initBackend();
		new ReloadCommand();
		ProxyServer.getInstance().getPluginManager().registerListener(this, new Listeners());
		LOGGER.info("O plugin foi ativado.");
	}
	
	public void saveDefaultConfig()
	{
		// The path is relative to the proxy's working directory, not to the plugin's data folder.
		File file = new File("plugins/TPerms/config.yml");
		if (!file.exists()) 
		{
			file.getParentFile().mkdirs();
			// The bundled config is copied only when no file exists, so a user's edits are never
			// overwritten.
			ResourceCopier.copy(getInstance().getResourceAsStream("config.yml"), file);
		}
		// The reader is closed once the file is loaded.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
		{
			// If loading fails, a warning is logged and config keeps its previous value, which is
			// null on the first load.
			config = YamlConfiguration
					.getProvider(YamlConfiguration.class)
					.load(reader);
		} 
		catch (UnsupportedEncodingException e) 
		{
			LOGGER.log(Level.WARNING, "Cannot load config.yml: ", e);
		} 
		catch (IOException e) 
		{
			LOGGER.log(Level.WARNING, "Cannot load config.yml: ", e);
		}
	}
	
	public void onDisable() 
	{
		instance = null;
		LOGGER.info("O plugin foi desativado.");
	}
	
	public Configuration getConfig() 
	{
		return this.config;
	}
	
	public static BungeePlugin getInstance() 
	{
		return instance;
	}
}
