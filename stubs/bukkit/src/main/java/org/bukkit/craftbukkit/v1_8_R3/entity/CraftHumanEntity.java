package org.bukkit.craftbukkit.v1_8_R3.entity;

import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.ServerOperator;

/**
 * Stand-in for CraftBukkit's CraftHumanEntity: every permission call goes through the
 * PermissibleBase in its field, which a permissions plug-in may swap.
 */
public abstract class CraftHumanEntity implements ServerOperator {

    private PermissibleBase perm = new PermissibleBase(this);
    private boolean op;

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    public boolean isPermissionSet(String name) {
        return perm.isPermissionSet(name);
    }

    public boolean hasPermission(String name) {
        return perm.hasPermission(name);
    }

    public void recalculatePermissions() {
        perm.recalculatePermissions();
    }
}
