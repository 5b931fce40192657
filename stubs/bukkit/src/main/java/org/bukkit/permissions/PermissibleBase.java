package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's PermissibleBase: the permissions set by its attachments, and op from the
 * ServerOperator it wraps. A permission that is not set follows op.
 */
public class PermissibleBase {

    private final ServerOperator opable;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
    }

    public boolean isOp() {
        return opable.isOp();
    }

    public void setOp(boolean value) {
        opable.setOp(value);
    }

    public boolean isPermissionSet(String name) {
        return permissions.containsKey(name);
    }

    public boolean hasPermission(String name) {
        // This is case-sensitive; Bukkit lowercases the name and uses a registered permission's
        // own default before op.
        return isPermissionSet(name) ? permissions.get(name) : isOp();
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        recalculatePermissions();
        return attachment;
    }

    public void recalculatePermissions() {
        permissions.clear();
        // Children of permissions are not expanded, unlike in Bukkit.
        attachments.forEach(attachment -> permissions.putAll(attachment.getPermissions()));
    }
}
