/*
 * Defines the storage contract for users and groups and holds the single active backend chosen at
 * startup. init reads backend.type from the plugin configuration, builds the MySQL, SQLite or YAML
 * implementation, then loads groups before users. getInstance hands that backend to the rest of
 * the plugin. The SQL-style methods are part of the contract for every backend, whatever its
 * storage.
 */
package me.welmetec.permissions;

import java.util.Collection;

import javax.sql.rowset.CachedRowSet;

import me.welmetec.permissions.core.BukkitPlugin;
import me.welmetec.permissions.core.api.TGroup;
import me.welmetec.permissions.core.api.TUser;

import org.bukkit.entity.Player;

public abstract class PermissionBackend {

    /**
     * Null until init runs; afterwards it holds whatever the last init call set.
     */
    private static PermissionBackend instance;
    /**
     * Public so that implementations log under the Backend child name.
     */
    public static final PrefixedLogger LOGGER = BukkitPlugin.LOGGER.createChild("Backend");
    
    public abstract void closeConnection();
    public abstract void execute(String sql, Object... vars);
    public abstract void executeAsync(String sql, Object... vars);
    public abstract CachedRowSet query(String sql, Object... vars);
    public abstract void loadUsers();
    public abstract void loadGroups();
    public abstract void saveUser(TUser user);
    public abstract void saveGroup(TGroup group);
    public abstract void reset();
    public abstract TUser getUser(Player player);
    public abstract TGroup getGroup(String name);
    public abstract TUser findUser(String name);
    public abstract Collection<TUser> getUsers();
    public abstract Collection<TGroup> getGroups();
    
    /**
     * backend.type must be set. "mysql" and "sqlite" match in any case, and any other value falls
     * back to YAML.
     */
    public static void init() {
        String type;
        
        if ((type = BukkitPlugin.getInstance().getConfig().getString("backend.type")).equalsIgnoreCase("mysql")) {
            instance = new MySqlDatabase();
            
        } else if (type.equalsIgnoreCase("sqlite")) {
            instance = new SqliteDatabase();
            
        } else {
            instance = new YamlBackend();
        }
        
        // In YamlBackend, loadUsers looks up each user's group names among the groups already
        // loaded, so groups must come first.
        instance.loadGroups();
        instance.loadUsers();
    }

    public static PermissionBackend getInstance() {
        return instance;
    }
}
