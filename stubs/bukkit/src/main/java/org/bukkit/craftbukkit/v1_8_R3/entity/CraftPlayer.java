package org.bukkit.craftbukkit.v1_8_R3.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;

/**
 * Stand-in for CraftBukkit's CraftPlayer: an offline-mode player whose messages print to standard
 * output.
 */
public final class CraftPlayer extends CraftHumanEntity implements Player {

    private final String name;
    private final UUID uniqueId;

    public CraftPlayer(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("to " + name + ": " + message);
    }

    @Override
    public Spigot spigot() {
        // This flattens the components to legacy text and prints it, where Bukkit sends them as
        // chat components.
        return components -> sendMessage(BaseComponent.toLegacyText(components));
    }
}
