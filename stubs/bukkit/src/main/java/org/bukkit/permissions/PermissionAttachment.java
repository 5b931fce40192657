package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's PermissionAttachment: permissions that a plug-in sets on a permissible.
 */
public class PermissionAttachment {

    private final PermissibleBase permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, PermissibleBase permissible) {
        this.permissible = permissible;
    }

    public void setPermission(String name, boolean value) {
        // Bukkit lowercases the name first.
        permissions.put(name, value);
        permissible.recalculatePermissions();
    }

    public Map<String, Boolean> getPermissions() {
        // This is the live map; Bukkit returns a copy.
        return permissions;
    }
}
