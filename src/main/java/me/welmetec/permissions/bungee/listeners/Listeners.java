/*
 * Grants proxy permission checks for players from the permission backend's user data. The handler
 * only ever sets the result to true, so a permission already granted elsewhere is never taken
 * away. A player with no backend user is left untouched.
 */
package me.welmetec.permissions.bungee.listeners;

import java.util.ArrayList;
import java.util.List;

import me.welmetec.permissions.core.api.TUser;
import me.welmetec.permissions.BungeePermissionBackend;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Listeners implements Listener
{	
	@EventHandler
	public void onPermissionCheck(PermissionCheckEvent evt) 
	{
		if (evt.getSender() instanceof ProxiedPlayer) 
		{
			ProxiedPlayer player = (ProxiedPlayer) evt.getSender();
			TUser user = null;
			if ((user = BungeePermissionBackend.getInstance().getUser(player)) != null) 
			{
				if (hasPermission(user, evt.getPermission())) 
				{
					evt.setHasPermission(true);
				}
			}
		}
	}
	
	private boolean hasPermission(TUser user, String name) 
	{
		// Pools the user's own nodes with those of every group. A match is "*", the exact name, or
		// a wildcard on a strict prefix: "a.b.c" matches "a.*" and "a.b.*" but not "a.b.c.*".
		List<String> permissions = new ArrayList<>();
		permissions.addAll(user.getPermissions());
		user.getGroups().forEach(group -> permissions.addAll(group.getPermissions()));
		for (String perm : permissions) 
		{
			if (perm.equals("*")) return true;
			if (perm.equals(name)) return true;
			String comp = "";
			String[] split = name.split("\\.");
			for (int i = 0; i < split.length; i++) 
			{
				// The last segment is skipped, since a wildcard ending there would only repeat the
				// exact match.
				if (i + 1 == split.length) 
				{
					break;
				}
				comp = comp + split[i] + ".";
				if (perm.equals(comp + "*")) return true;
			}
		}
		return false;
	}
}
