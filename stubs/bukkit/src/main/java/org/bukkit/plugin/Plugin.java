package org.bukkit.plugin;

/**
 * Stand-in for Bukkit's Plugin: the owner of listeners and permission attachments.
 */
public interface Plugin {
}
