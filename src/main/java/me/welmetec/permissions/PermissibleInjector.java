/*
 * Swaps a player's PermissibleBase for a subclass whose checks honour wildcard nodes, and fills it
 * with the stored permissions of the player's user and groups. inject reads the current object
 * through permissibleField, keeps it as the original, writes the wrapper in its place and attaches
 * the grants. uninject writes the original back. Both recalculate the player's permissions
 * afterwards, and both report failure by logging and returning false instead of throwing.
 */
package me.welmetec.permissions;

import java.util.Arrays;
import java.util.logging.Level;

import me.welmetec.permissions.core.BukkitPlugin;
import me.welmetec.permissions.core.api.TUser;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;

public final class PermissibleInjector extends PermissibleBase {

    private PermissibleBase original;
    /**
     * Reflective handle to the first PermissibleBase-typed field of the server's human entity
     * class; inject and uninject both read and write this field.
     */
    private static final FieldAccessor<PermissibleBase> permissibleField = Accessors.getField(
            CraftReflection.getCraftClass("entity.CraftHumanEntity"), null, 0, PermissibleBase.class);

    private PermissibleInjector(Player player) {
        super(player);
    }

    /**
     * Carries the op flag over, so swapping in the wrapper leaves op status unchanged.
     */
    private void setOriginal(PermissibleBase oldPermissible) {
        this.original = oldPermissible;
        this.setOp(oldPermissible.isOp());
    }

    private PermissibleBase getOriginal() {
        return this.original;
    }
    
    @Override
    public final boolean isOp() {
    	return super.isOp();
    }

    @Override
    public final void setOp(boolean value) {
    	super.setOp(value);
    }

    /**
     * Checks by name only, so the Permission object's own default plays no part.
     */
    public final boolean isPermissionSet(Permission perm) {
        return isPermissionSet(perm.getName());
    }

    @Override
    public final boolean isPermissionSet(String name) {
    	// A set global wildcard makes every node count as set, whatever its value.
    	if (super.isPermissionSet("*")) {
    		return true;
    	}
        String comp = "";
        String[] split = name.split("\\.");
        // checks every parent wildcard ("a.*", "a.b.*", ...) except the full node itself
        for (int i = 0; i < split.length && i + 1 != split.length; i++) {
        	comp += split[i] + ".";
        	if(super.isPermissionSet(comp + "*")) {
        		return true;
        	}
        }
        // For "a.b.c" the wildcards tried are "a.*" then "a.b.*", and only then the node itself.
        return super.isPermissionSet(name);
    }

    /**
     * The most specific node that is set decides, so one set to false denies: the node itself,
     * then its parent wildcards from the nearest ("a.b.*") out, then "*".
     */
    public final boolean hasPermission(String name) {
        if (super.isPermissionSet(name)) {
            return super.hasPermission(name);
        }
        String[] split = name.split("\\.");
        // For "a.b.c", i runs 2 then 1, testing "a.b.*" and then "a.*"; a name without dots skips
        // straight to "*".
        for (int i = split.length - 1; i > 0; i--) {
            String wildcard = String.join(".", Arrays.copyOf(split, i)) + ".*";
            if (super.isPermissionSet(wildcard)) {
                return super.hasPermission(wildcard);
            }
        }
        // A node with nothing set on it or above it is denied, and the permission's declared
        // default is not consulted.
        return super.isPermissionSet("*") && super.hasPermission("*");
    }

    public final boolean hasPermission(Permission perm) {
        return hasPermission(perm.getName());
    }

    public static boolean inject(Player player) {
        try {
        	PermissibleInjector permissible = new PermissibleInjector(player);
            // The original must be read before the field is overwritten, because afterwards the
            // field holds the wrapper.
            permissible.setOriginal(permissibleField.get(player));
            permissibleField.set(player, permissible);
            // Grants are only ever set to true, so stored permissions can allow but never deny.
            PermissionAttachment attach = permissible.addAttachment(BukkitPlugin.getInstance());
            TUser user = PermissionBackend.getInstance().getUser(player);
			user.getPermissions().forEach(perm -> attach.setPermission(perm, true));
            user.getGroups().forEach(group -> {
            	// A group whose name is in the plugin config's disabled-groups list adds nothing;
            	// the list is read again for each group.
            	if(!BukkitPlugin.getInstance().getConfig().getStringList("disabled-groups").contains(group.getName())) {
            		group.getPermissions().forEach(perm -> attach.setPermission(perm, true));
            	}
            });
            // Recalculation makes the new attachment's grants take effect.
            player.recalculatePermissions();
            return true;
        } catch (Exception ex) {
        	BukkitPlugin.LOGGER.log(Level.SEVERE, "Falha ao injetar permissible", ex);
            return false;
        }
    }

    public static boolean uninject(Player player) {
        try {
            PermissibleBase permissible = permissibleField.get(player);
            // A player that was never injected gets false, and the field is left alone.
            if(!(permissible instanceof PermissibleInjector)) {
            	return false;
            }
            permissibleField.set(player, ((PermissibleInjector) permissible).getOriginal());
            player.recalculatePermissions();
            return true;
        } catch (Exception ex) {
            BukkitPlugin.LOGGER.log(Level.SEVERE, "Falha ao desinjetar permissible", ex);
            return false;
        }
    }
}
