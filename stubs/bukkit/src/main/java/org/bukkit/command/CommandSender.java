package org.bukkit.command;

import org.bukkit.permissions.ServerOperator;

/**
 * Stand-in for Bukkit's CommandSender.
 */
public interface CommandSender extends ServerOperator {

    String getName();

    void sendMessage(String message);

    /**
     * Bukkit declares this in Permissible, which its CommandSender extends.
     */
    boolean hasPermission(String name);
}
