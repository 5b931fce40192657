/*
 * A user's UUID and name with their own permission nodes and group memberships, both starting
 * empty. The getters return the live lists, which the proxy listener combines when it checks a
 * permission.
 */
package me.welmetec.permissions.core.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TUser 
{
	private UUID uniqueId;
	private String name;
	private List<String> permissions;
	private List<TGroup> groups;
	
	public TUser(UUID uuid, String name) 
	{
		this.uniqueId = uuid;
		this.name = name;
		this.permissions = new ArrayList<>();
		this.groups = new ArrayList<>();
	}
	
	public UUID getUniqueId() 
	{
		return this.uniqueId;
	}
	
	public String getName() 
	{
		return this.name;
	}
	
	public List<String> getPermissions() 
	{
		return this.permissions;
	}
	
	public List<TGroup> getGroups() 
	{
		return this.groups;
	}
}
