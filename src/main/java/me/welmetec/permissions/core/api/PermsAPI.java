/*
 * Static entry points that let other plugins look up users and groups through the Bukkit
 * permission backend singleton.
 */
package me.welmetec.permissions.core.api;

import java.util.UUID;

import me.welmetec.permissions.PermissionBackend;

import org.bukkit.entity.Player;

public class PermsAPI 
{
	public static TUser getUser(Player player) 
	{
	    return PermissionBackend.getInstance().getUser(player);
    }
	
	public static TUser getUser(UUID uuid) 
	{
		// The UUID goes to the same findUser lookup that the name overload uses, in string form.
		return PermissionBackend.getInstance().findUser(uuid.toString());
	}
	
	@Deprecated
	public static TUser getUser(String name) 
	{
		return PermissionBackend.getInstance().findUser(name);
	}
	
	public static TGroup getGroup(String name) 
	{
		return PermissionBackend.getInstance().getGroup(name);
	}
}
