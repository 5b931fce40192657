package org.bukkit.permissions;

/**
 * Stand-in for Bukkit's ServerOperator.
 */
public interface ServerOperator {

    boolean isOp();

    void setOp(boolean value);
}
