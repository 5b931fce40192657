/*
 * Registers the tpermreload command on the proxy as soon as it is constructed. A sender with
 * tperms.admin reloads the plugin: the config is saved if missing, the current backend is closed
 * and a new one is set up. Any other sender only gets an info message.
 */
package me.welmetec.permissions;

import me.welmetec.permissions.core.BungeePlugin;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public final class ReloadCommand extends Command {
	
	public ReloadCommand() {
		super("tpermreload", null, new String[] {  });
		ProxyServer.getInstance().getPluginManager().registerCommand(BungeePlugin.getInstance(), this);
	}
	
	@Override
	public final void execute(CommandSender sender, String[] args) {
		if (!sender.hasPermission("tperms.admin")) {
			sender.sendMessage(TextComponent.fromLegacyText("§a[TPerms] §dv1.0 criado por §6Kestrel"));
			return;
		}
		BungeePlugin.getInstance().saveDefaultConfig();
		// The old backend is closed before initBackend, so a MySQL backend finishes its queued
		// writes first.
		BungeePermissionBackend.getInstance().closeConnection();
		BungeePermissionBackend.initBackend();
		sender.sendMessage(TextComponent.fromLegacyText("§aO plugin foi recarregado!"));
	}

}
