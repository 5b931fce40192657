/*
 * A named set of permission nodes with a default flag. Destroying a group only marks it; its data
 * stays readable.
 */
package me.welmetec.permissions.core.api;

import java.util.ArrayList;
import java.util.List;

public class TGroup 
{
	private String name;
	private boolean defaultFlag, destroyedFlag;
	private List<String> permissions;
	
	public TGroup(String name, boolean def, List<String> permissions) 
	{
		this.name = name;
		this.defaultFlag = def;
		// The nodes are copied, so later changes to the caller's list do not reach this group.
		this.permissions = new ArrayList<>();
		this.permissions.addAll(permissions);
	}
	
	public void destroy() 
	{
		destroyedFlag = true;
	}
	
	public String getName() 
	{
		return this.name;
	}
	
	/**
	 * Returns the live list, so changes made through it alter the group.
	 */
	public List<String> getPermissions() 
	{
		return this.permissions;
	}
	
	public boolean isDefault() 
	{
		return this.defaultFlag;
	}
	
	public boolean isDestroyed() 
	{
		return this.destroyedFlag;
	}
}
