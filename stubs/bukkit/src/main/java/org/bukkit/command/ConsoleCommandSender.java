package org.bukkit.command;

/**
 * Stand-in for Bukkit's console sender.
 */
public interface ConsoleCommandSender extends CommandSender {
}
