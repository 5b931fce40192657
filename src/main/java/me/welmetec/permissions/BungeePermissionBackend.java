package me.welmetec.permissions;

import java.util.Collection;

import javax.sql.rowset.CachedRowSet;

import me.welmetec.permissions.core.BungeePlugin;
import me.welmetec.permissions.core.api.TGroup;
import me.welmetec.permissions.core.api.TUser;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * The BungeeCord twin of PermissionBackend: the storage that the proxy's permission checks read.
 */
public abstract class BungeePermissionBackend {

    private static BungeePermissionBackend instance;
    public static final PrefixedLogger LOGGER = BungeePlugin.LOGGER.createChild("Backend");

    public abstract void closeConnection();
    public abstract void loadGroups();
    public abstract void loadUsers();
    public abstract void flush();
    public abstract void execute(String sql, Object... vars);
    public abstract void executeAsync(String sql, Object... vars);
    public abstract CachedRowSet query(String sql, Object... vars);
    public abstract void saveUser(TUser user);
    public abstract void saveGroup(TGroup group);
    public abstract TUser getUser(ProxiedPlayer player);
    public abstract TGroup getGroup(String name);
    public abstract TUser findUser(String name);
    public abstract Collection<TUser> getUsers();
    public abstract Collection<TGroup> getGroups();

    /**
     * backend.type "mysql" matches in any case; any other value gives YAML.
     */
    public static void initBackend() {
        if (BungeePlugin.getInstance().getConfig().getString("backend.type").equalsIgnoreCase("mysql")) {
            instance = new MySqlPermissionStorage();
        } else {
            instance = new YamlPermissionStorage();
        }

        // Groups load before users so each user's group names can be resolved against the loaded
        // groups.
        instance.loadGroups();
        instance.loadUsers();
    }

    public static BungeePermissionBackend getInstance() {
        return instance;
    }
}
