/*
 * Only a name, unlike Bukkit's Command, which also declares abstract execute.
 */
package org.bukkit.command;

/**
 * Stand-in for Bukkit's Command.
 */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
