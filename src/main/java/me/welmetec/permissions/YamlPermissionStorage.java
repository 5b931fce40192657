/*
 * Keeps users and groups in permissions.yml and mirrors them in two maps, loading groups before
 * users so user group names can be resolved. The file is copied from the plugin's bundled resource
 * when it does not exist. Each change is written into the in-memory configuration and then the
 * whole file is saved. The SQL methods do nothing here, and query always returns null.
 */
package me.welmetec.permissions;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.sql.rowset.CachedRowSet;

import me.welmetec.permissions.core.BungeePlugin;
import me.welmetec.permissions.core.api.TGroup;
import me.welmetec.permissions.core.api.TUser;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.YamlConfiguration;

public final class YamlPermissionStorage extends BungeePermissionBackend {
	
	/**
	 * Relative path, resolved against the process's working directory.
	 */
	private File file;
	private Configuration config;
	
	public YamlPermissionStorage() {
		file = new File("plugins/TPerms/permissions.yml");
		if (!file.exists()) {
			// On first start the bundled permissions.yml is copied out, so the storage begins from
			// the shipped contents.
			ResourceCopier.copy(BungeePlugin.getInstance().getResourceAsStream("permissions.yml"), file);
		}
		// The reader is closed once the file is loaded.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			config = YamlConfiguration.getProvider(YamlConfiguration.class).load(reader);
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.WARNING, "Cannot load permissions.yml: ", e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot load permissions.yml: ", e);
		}
		// Groups must be loaded before users, because loadUsers resolves each user's group
		// names through groupsByName.
		loadGroups();
		loadUsers();
	}
	
	/**
	 * Writes the whole in-memory config back to the file, so each change rewrites it; failures are
	 * only logged.
	 */
	private void save() {
		try {
			YamlConfiguration.getProvider(YamlConfiguration.class).save(config, file);
		} catch (IOException ex) {
			BungeePlugin.LOGGER.log(Level.WARNING, "Falha ao salvar config permissions.yml: ", ex);
		}
	}
	
	private Map<String, TUser> usersByUuid = new HashMap<String, TUser>();
	private Map<String, TGroup> groupsByName = new HashMap<String, TGroup>();
	
	/**
	 * Nothing to close: every change is already saved to the file when it is made.
	 */
	@Override
	public final void closeConnection() {}

	@Override
	public final void loadUsers() {
		Configuration section;
		// With no users section, the key is reset and the file saved before the section is fetched
		// again.
		if ((section = config.getSection("users")) == null) {
			config.set("users", null);
			save();
			section = config.getSection("users");
		}
		for (String uuid : section.getKeys()) {
			UUID id;
			try {
				id = UUID.fromString(uuid);
			} catch (Exception e) {
				// Drop the invalid entry; getKeys() handed a copy, so the users after it still load
				section.set(uuid, null);
				save();
				LOGGER.log(Level.WARNING, "Could not load user with UUID \"" + uuid + "\" deleting..");
				continue;
			}
			TUser user;
			(user = new TUser(id, section.getString(uuid + ".name"))).getPermissions().addAll(section.getStringList(uuid + ".permissions"));
			TGroup group;
			// Each name is resolved against groupsByName; unknown names are logged and skipped.
			for (String name : section.getStringList(uuid + ".groups")) {
				if ((group = groupsByName.get(name)) == null) {
					LOGGER.log(Level.WARNING, "Could not load group with Name \"" + name + "\" for \"" + user.getName());
					continue;
				}
				user.getGroups().add(group);
			}
			// Keyed by the key text as written in the file.
			usersByUuid.put(uuid, user);
		}
	}

	@Override
	public final void loadGroups() {
		Configuration section;
		if ((section = config.getSection("groups")) == null) {
			config.set("groups", null);
			save();
			section = config.getSection("groups");
		}
		for (String name : section.getKeys()) {
			// A group without a default key counts as not default.
			TGroup group = new TGroup(name, section.getBoolean(name + ".default", false), section.getStringList(name + ".permissions"));
			groupsByName.put(name, group);
		}
	}

	@Override
	public final void flush() {}

	/**
	 * No SQL is used here; these hooks do nothing.
	 */
	@Override
	public final void execute(String sql, Object... vars) {}

	@Override
	public final void executeAsync(String sql, Object... vars) {}

	@Override
	public final CachedRowSet query(String sql, Object... vars) { return null; }

	@Override
	public final void saveUser(TUser user) {
		Configuration section;
		(section = config.getSection("users." + user.getUniqueId().toString())).set("permissions", user.getPermissions());
		List<String> list = new ArrayList<String>(user.getGroups().size());
		for (TGroup group : user.getGroups()) {
			list.add(group.getName());
		}
		// Groups are stored by name, e.g. [admin, vip].
		section.set("groups", list);
		save();
	}

	@Override
	public final void saveGroup(TGroup group) {
		if (group.isDestroyed()) {
			// Each user holding the group drops it and is saved before the group's key is cleared,
			// and only then does it leave the map.
			for (TUser user : usersByUuid.values()) {
				if (user.getGroups().contains(group)) {
					user.getGroups().remove(group);
					saveUser(user);
				}
			}
			config.set("groups." + group.getName(), null);
			save();
			groupsByName.remove(group.getName());
			return;
		}
		// A new name is put in the map and its key reset and saved before default and permissions
		// are written below.
		if (!groupsByName.containsKey(group.getName())) {
			groupsByName.put(group.getName(), group);
			config.set("groups." + group.getName(), null);
			save();
		}
		Configuration section;
		(section = config.getSection("groups." + group.getName())).set("default", group.isDefault());
		section.set("permissions", group.getPermissions());
		save();
	}

	@Override
	public final TUser getUser(ProxiedPlayer player) {
		if (!usersByUuid.containsKey(player.getUniqueId().toString())) {
			TUser user = new TUser(player.getUniqueId(), player.getName());
			// A new player gets every group whose default flag is set, and no permissions.
			for (TGroup group : groupsByName.values()) {
				if (group.isDefault()) {
					user.getGroups().add(group);
				}
			}
			usersByUuid.put(player.getUniqueId().toString(), user);
			// The entry is reset and saved, then filled with name, an empty permission list and
			// the group names, so a new player costs two file writes.
			config.set("users." + player.getUniqueId().toString(), null);
			save();
			Configuration section;
			(section = config.getSection("users." + player.getUniqueId().toString())).set("name", player.getName());
			section.set("permissions", new ArrayList<String>());
			List<String> list = new ArrayList<String>(user.getGroups().size());
			for (TGroup group : user.getGroups()) {
				list.add(group.getName());
			}
			section.set("groups", list);
			save();
			return user;
		}
		return usersByUuid.get(player.getUniqueId().toString());
	}

	@Override
	public final TGroup getGroup(String name) {
		return groupsByName.get(name);
	}

	@Override
	public final TUser findUser(String finder) {
		// Looks up by UUID first, falls back to the user name
		try {
			// A valid UUID is only looked up by UUID; other text falls back to the first user
			// whose name matches exactly, case included.
			return usersByUuid.get(UUID.fromString(finder).toString());
		} catch (Exception e) {
			for (TUser user : usersByUuid.values()) {
				if (user.getName().equals(finder)) {
					return user;
				}
			}
		}
		return null;
	}

	@Override
	public final Collection<TUser> getUsers() {
		// Returns a snapshot; later map changes do not show in it.
		return ImmutableList.copyOf(usersByUuid.values());
	}

	@Override
	public final Collection<TGroup> getGroups() {
		return ImmutableList.copyOf(groupsByName.values());
	}

}
