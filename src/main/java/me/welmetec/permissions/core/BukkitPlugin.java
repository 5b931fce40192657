/*
 * Bukkit entry point that starts and stops the permission system. On enable it writes the default
 * config and runs the update check. It then starts the backend before injecting online players and
 * registering the "perm" command and the listener. On disable, online players are uninjected
 * before the backend connection is closed. The static instance, set in the constructor, lets other
 * classes reach the plugin.
 */
package me.welmetec.permissions.core;

import me.welmetec.permissions.UpdateChecker;
import me.welmetec.permissions.PermissionBackend;
import me.welmetec.permissions.PermissionsCommand;
import me.welmetec.permissions.PermissionsListener;
import me.welmetec.permissions.PrefixedLogger;
import me.welmetec.permissions.PermissibleInjector;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitPlugin extends JavaPlugin
{
	private static BukkitPlugin instance;
	public static final PrefixedLogger LOGGER = new PrefixedLogger("TPerms");
	
	public BukkitPlugin() 
	{
		instance = this;
	}
	
	public void onEnable() 
	{
		saveDefaultConfig();
		new UpdateChecker("TPerms", BukkitPlugin.getInstance().getDescription().getVersion()).run();
		PermissionBackend.init();
		// Covers players who are already online when the plugin enables, as the listener only sees
		// later joins.
		injectAllPermissibles();
		this.getCommand("perm").setExecutor(new PermissionsCommand());
		// The executor and the tab completer are separate PermissionsCommand objects, so they
		// share no instance state.
		this.getCommand("perm").setTabCompleter(new PermissionsCommand());
		getServer().getPluginManager().registerEvents(new PermissionsListener(), this);
		LOGGER.info("O plugin foi ativado.");
	}
	
	public void onDisable() 
	{
		uninjectAllPermissibles();
		// Queued writes finish before the connection closes.
		PermissionBackend.getInstance().closeConnection();
		LOGGER.info("O plugin foi desativado.");
	}
	
	public static void injectAllPermissibles() 
	{
		Bukkit.getServer().getOnlinePlayers().forEach(player -> PermissibleInjector.inject(player));
	}
	
	public static void uninjectAllPermissibles() 
	{
		Bukkit.getServer().getOnlinePlayers().forEach(player -> PermissibleInjector.uninject(player));
	}
	
	public static BukkitPlugin getInstance() 
	{
		return instance;
	}
}
