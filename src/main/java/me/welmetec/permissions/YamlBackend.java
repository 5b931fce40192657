/*
 * Implements the permission backend on a single permissions.yml file and keeps all users and
 * groups in memory maps that mirror the file's users and groups sections. The constructor writes
 * the bundled default file when none exists, parses it, then loads groups before users so each
 * user's group names can be resolved. Changes go through saveUser, saveGroup and getUser, which
 * update the YAML tree and write the whole file. For online players they also re-inject the
 * permissible so that new permissions take effect at once. The SQL-oriented methods do nothing
 * here, and query returns null.
 */
package me.welmetec.permissions;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.sql.rowset.CachedRowSet;

import me.welmetec.permissions.core.BukkitPlugin;
import me.welmetec.permissions.core.api.TGroup;
import me.welmetec.permissions.core.api.TUser;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class YamlBackend extends PermissionBackend {

    private File file;
    private YamlConfiguration config;

    public YamlBackend() {
        this.file = new File("plugins/TPerms/permissions.yml");

        if (!file.exists()) {
            // replace is true, but this runs only when the file is missing, so an existing file is
            // never overwritten.
            BukkitPlugin.getInstance().saveResource("permissions.yml", true);
        }
        // loadConfiguration with a File logs read or parse errors and returns an empty
        // configuration instead of throwing.
        this.config = YamlConfiguration.loadConfiguration(file);

        loadGroups();
        loadUsers();
    }

    @Override
    public void closeConnection() {

    }

    @Override
    public void execute(String sql, Object... vars) {

    }

    @Override
    public void executeAsync(String sql, Object... vars) {

    }

    @Override
    public CachedRowSet query(String query, Object... vars) {
        return null;
    }

    /**
     * Writes the whole tree; a failure is only logged, so memory and disk can differ until the
     * next successful save.
     */
    private void save() {
        try {
            config.save(file);

        } catch (IOException ex) {
            BukkitPlugin.LOGGER.log(Level.WARNING, "Falha ao salvar config permissions.yml: ", ex);
        }
    }

    /**
     * Users are keyed by UUID string and groups by their section name; both lookups are
     * case-sensitive.
     */
    private Map<String, TUser> users = new HashMap<>();
    private Map<String, TGroup> groups = new HashMap<>();

    @Override
    public void loadUsers() {
        ConfigurationSection usersSection;

        // A missing users section is created and saved so that later users.<uuid> paths have a
        // parent.
        if ((usersSection = this.config.getConfigurationSection("users")) == null) {
            usersSection = this.config.createSection("users");
            save();
        }

        for (String uuidS : usersSection.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidS);
            } catch (Exception ex) {
                // Each key that is not a valid UUID is removed from the file as it is found, with
                // one save per bad key.
                usersSection.set(uuidS, null);
                save();
                LOGGER.log(Level.WARNING, "Could not load user with UUID \"" + uuidS + "\" deleting..");
                continue;
            }

            TUser user;

            (user = new TUser(uuid, usersSection.getString(uuidS + ".name"))).getPermissions().addAll(usersSection.getStringList(uuidS + ".permissions")); // Copia as perms

            for (String groupS : usersSection.getStringList(uuidS + ".groups")) { // Adiciona grupos
                TGroup group;

                // An unknown group name is skipped with a warning; it stays in the file until
                // saveUser rewrites the list from the user's loaded groups.
                if ((group = groups.get(groupS)) == null) {
                    LOGGER.log(Level.WARNING, "Could not load group with Name \"" + groupS + "\" for \"" + user.getName());
                    continue;
                }

                user.getGroups().add(group); // Adiciona o grupo ao usuario
            }

            users.put(uuidS, user); // Salva
        }
    }

    @Override
    public void loadGroups() {
        ConfigurationSection groupsSection;

        if ((groupsSection = this.config.getConfigurationSection("groups")) == null) {
            groupsSection = this.config.createSection("groups");
            save();
        }

        for (String name : groupsSection.getKeys(false)) {
            TGroup group;

            // default is false when absent, and getStringList gives an empty list when permissions
            // is absent.
            group = new TGroup(name, groupsSection.getBoolean(name + ".default", false), groupsSection.getStringList(name + ".permissions")); // Carrega tudo

            groups.put(name, group); // Salva
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void saveUser(TUser user) {
        // Looked up before the write so that the online player, if any, can be refreshed
        // afterwards.
        Player player = Bukkit.getPlayer(user.getUniqueId());

        ConfigurationSection userSection;

        // Expects users.<uuid> to exist already: getUser creates it for new players, and loaded
        // users come from it.
        userSection = this.config.getConfigurationSection("users." + user.getUniqueId().toString()); // salva as permissoes
        userSection.set("permissions", user.getPermissions());

        // Groups are stored by name only, so the list is rebuilt from the current TGroup objects
        // on each save.
        List<String> groups = new ArrayList<>(user.getGroups().size()); // Salva os grupos

        for (TGroup group : user.getGroups()) {
            groups.add(group.getName());
        }

        userSection.set("groups", groups);

        save();

        if (player != null) {
            // Uninjecting and then injecting rebuilds the player's permissible so the saved
            // permissions and groups apply straight away.
            PermissibleInjector.uninject(player);
            PermissibleInjector.inject(player);
        }
    }

    @Override
    public void saveGroup(TGroup group) {

        // A destroyed group is first removed from each user holding it, and each such user is
        // saved. Its section and cache entry are dropped after that.
        if (group.isDestroyed()) { // deleta o grupo dos usuarios

            for (TUser user : users.values()) {

                if (user.getGroups().contains(group)) {
                    user.getGroups().remove(group);
                    saveUser(user);
                }
            }
            this.config.set("groups." + group.getName(), null);
            save();
            this.groups.remove(group.getName());
            return;
        }

        // A group not yet cached is treated as new: it is cached and given an empty section so
        // that the lookup below finds one.
        if (!groups.containsKey(group.getName())) { // salva o grupo se nao tiver nem no cache
            groups.put(group.getName(), group);
            this.config.createSection("groups." + group.getName());
            save();
        }

        ConfigurationSection groupSection;

        groupSection = this.config.getConfigurationSection("groups." + group.getName());
        groupSection.set("default", group.isDefault());
        // Both fields are rewritten on every save, replacing whatever the file held.
        groupSection.set("permissions", group.getPermissions());

        save();

        // Each online member of the group is re-injected so the change reaches them at once.
        for (TUser user : users.values()) {

            if (user.getGroups().contains(group)) {
                Player toApply = Bukkit.getPlayer(user.getUniqueId());

                if (toApply != null) {
                    PermissibleInjector.uninject(toApply);
                    PermissibleInjector.inject(toApply);

                }
            }
        }
    }

    @Override
    public TUser getUser(Player player) {

        // An unknown player gets a new user holding every group marked default. A matching
        // users.<uuid> section with the name, an empty permissions list and those group names is
        // written at once.
        if (!this.users.containsKey(player.getUniqueId().toString())) { // Pega o usuario da cache ou cria um novo
            TUser user = new TUser(player.getUniqueId(), player.getName());

            for (TGroup group : groups.values()) {

                if (group.isDefault()) {
                    user.getGroups().add(group);

                }
            }

            users.put(player.getUniqueId().toString(), user); // novo usuario

            ConfigurationSection sectionUser;

            (sectionUser = this.config.createSection("users." + player.getUniqueId().toString())).set("name", player.getName());
            sectionUser.set("permissions", new ArrayList<>());

            List<String> groups = new ArrayList<>(user.getGroups().size());

            for (TGroup group : user.getGroups()) {
                groups.add(group.getName());
            }

            sectionUser.set("groups", groups);

            save(); // salva

            return user;
        } else {
            // Known players get the cached user as is, including the name it was loaded or created
            // with.
            return users.get(player.getUniqueId().toString());

        }
    }

    @Override
    public TGroup getGroup(String name) {
        return groups.get(name);
    }

    @Override
    public TUser findUser(String name) {
        try {
            // name is tried as a UUID first. If it does not parse, the catch falls back to an
            // exact, case-sensitive name match and returns the first match or null.
            return users.get(UUID.fromString(name).toString());
        } catch (Exception ex) {

            for (TUser user : users.values()) {
                if (user.getName().equals(name)) {
                    return user;
                }
            }
            return null;
        }
    }

    @Override
    public Collection<TGroup> getGroups() {
        // Both getters return snapshots: they cannot be modified and do not follow later additions
        // or removals.
        return ImmutableList.copyOf(groups.values());
    }

    @Override
    public Collection<TUser> getUsers() {
        return ImmutableList.copyOf(users.values());
    }
}
