package org.bukkit.permissions;

/**
 * Stand-in for Bukkit's Permission: a named node.
 */
public class Permission {

    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
