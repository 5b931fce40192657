package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Player.
 */
public interface Player extends CommandSender {

    UUID getUniqueId();

    void recalculatePermissions();

    Spigot spigot();

    /**
     * Spigot's chat component messages.
     */
    interface Spigot {

        /**
         * Bukkit's Player.Spigot is a class, not an interface.
         */
        void sendMessage(BaseComponent... components);
    }
}
