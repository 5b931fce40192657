/*
 * Stores users and groups in a local SQLite file and keeps both in memory maps once loaded. Writes
 * go through executeAsync onto a single-thread executor. query submits its read to that same
 * executor and blocks for the result, so a read runs after every write queued before it. Users
 * reference groups by name, so loadGroups has to run before loadUsers for those names to resolve.
 * Permissions and group names are stored joined with " , " and split on it when read.
 */
package me.welmetec.permissions;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import me.welmetec.permissions.core.api.TGroup;
import me.welmetec.permissions.core.api.TUser;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class SqliteDatabase extends PermissionBackend {

	/**
	 * Path relative to the server's working directory; the JDBC URL is built from it.
	 */
	private File file;
	private Connection connection;
	private ExecutorService executor;

	public SqliteDatabase() {
		// Find File
		this.file = new File("plugins/TPerms/database.db");
		// Does File Exists?
		if (!this.file.exists()) {
			// Creates missing parent folders first, since createNewFile fails when they do not
			// exist.
			this.file.getParentFile().mkdirs();
			try {
				// A creation failure is only logged; connect still runs afterwards.
				this.file.createNewFile();
			} catch (final IOException e) {
				LOGGER.log(Level.WARNING, "Unexpected error while creating file database.db: ", e);
			}
		}
		// Connect
		// One thread runs the queued writes in the order they were given.
		this.executor = Executors.newSingleThreadExecutor(); // For Async Querys
		// Connects before the synchronous CREATE TABLE statements, so both tables exist before any
		// load or queued write.
		this.connect();
		// Create Tables
		this.execute("CREATE TABLE IF NOT EXISTS `permusers` (id VARCHAR(36) NOT NULL,name VARCHAR(32) NOT NULL,permissions TEXT,groups TEXT, PRIMARY KEY(id));");
		this.execute("CREATE TABLE IF NOT EXISTS `permgroups` (name VARCHAR(55),def BOOLEAN,permissions TEXT, PRIMARY KEY(name));");
	}

	@Override
	public final void closeConnection() {
		// Lets the writes already queued finish first.
		this.executor.shutdown();
		try {
			// At most 5 seconds for queued writes; the connection is closed once this returns,
			// drained or not.
			this.executor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			// Keeps the interrupt visible to the caller; closing still goes ahead.
			Thread.currentThread().interrupt();
		}
		if (this.isConnected()) {
			try {
				this.connection.close();
			} catch (final SQLException e) {
				LOGGER.log(Level.WARNING, "Could not close SQLite connection: ", e);
			}
		}
	}

	/**
	 * Is Connected with SQLite
	 * 
	 * @return {@code true} if Connected
	 */
	private boolean isConnected() {
		try {
			// Only null or closed counts as disconnected; there is no round trip to test the file.
			if (this.connection == null || this.connection.isClosed()) {
				return false;
			}
		} catch (final SQLException e) {
			LOGGER.log(Level.WARNING, "SQLite error: ", e);
			return false;
		}
		return true;
	}

	/**
	 * Get Connection; Reconnect if not Connected!
	 * 
	 * @return Connection
	 */
	private Connection getConnection() {
		// Reopens lazily before a statement; if that fails, the old or null connection is
		// returned.
		if (!this.isConnected()) {
			this.connect();
		}
		return this.connection;
	}

	private void connect() {
		if (!this.isConnected()) {
			try {
				// Loads the SQLite JDBC driver class; if it is missing, the error is logged and no
				// connection is made.
				Class.forName("org.sqlite.JDBC");
				// Null only before the first attempt, which picks the connect or the reconnect
				// message.
				final boolean first = this.connection == null;
				this.connection = DriverManager
						.getConnection(new StringBuilder("jdbc:sqlite:").append(this.file).toString());
				if (first)
					LOGGER.log(Level.INFO, "Connected to SQLite!");
				else
					LOGGER.log(Level.INFO, "Reconnected on SQLite!");
			} catch (final SQLException e) {
				// The field keeps its previous value, so the next getConnection retries.
				LOGGER.log(Level.WARNING, "Could not open SQLite connection: ", e);
			} catch (final ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, "Could not find Driver of SQLite!");
			}
		}
	}

	@Override
	public final void execute(final String query, final Object... vars) {
		// Prepare Statement
		try (final PreparedStatement ps = this.prepareStatement(query, vars)) {
			// Errors, a failed prepare included, are only logged, and callers never learn of a
			// failure.
			ps.executeUpdate();
		} catch (final Exception e) {
			LOGGER.log(Level.WARNING, "Could not execute SQL: ", e);
		}
	}

	@Override
	public final void executeAsync(final String query, final Object... vars) {
		// Returns immediately; the one worker thread applies statements in the order they were
		// queued.
		this.executor.execute(() -> this.execute(query, vars));
	}

	public final PreparedStatement prepareStatement(final String query, final Object... vars) {
		try {
			final PreparedStatement ps = this.getConnection().prepareStatement(query);
			for (int i = 0; i < vars.length; i++) {
				// JDBC parameter indexes start at 1, so vars[0] fills the first placeholder.
				ps.setObject(i + 1, vars[i]);
			}
			return ps;
		} catch (final SQLException e) {
			LOGGER.log(Level.WARNING, "Could not Prepare Statement: ", e);
		}
		// Null means preparation failed and was already logged.
		return null;
	}

	@Override
	public final CachedRowSet query(final String query, final Object... vars) {
		CachedRowSet rowSet = null;
		try {
			// Shares the write executor, so it waits for every earlier queued write while this
			// thread blocks on the future.
			final Future<CachedRowSet> future = this.executor.submit(() -> {
				// Prepare Statement; the statement and result set are closed on every path
				try (final PreparedStatement ps = this.prepareStatement(query, vars); final ResultSet rs = ps.executeQuery()) {
					// Save in CachedRowSet
					final CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
					// The rows are copied into memory, so they remain readable after the statement
					// and result set close.
					crs.populate(rs);
					// Returns null for no rows. Otherwise the cursor sits on the first row.
					if (!crs.next()) {
						// Empty
						return null;
					} else {
						return crs;
					}
				} catch (final Exception e) {
					LOGGER.log(Level.WARNING, "Could not Execute Query: ", e);
					throw e;
				}
			});
			if (future.get() != null) {
				rowSet = future.get();
			}
		} catch (final Exception e) {
			// A failed query throws, so that it is not taken for an empty result.
			throw new IllegalStateException("Could not Call FutureTask", e);
		}
		return rowSet;
	}

	/**
	 * Users keyed by UUID string; getUser and findUser read from here.
	 */
	private Map<String, TUser> users = new HashMap<>();
	/**
	 * Groups keyed by name; user rows resolve their group names against this map.
	 */
	private Map<String, TGroup> groups = new HashMap<>();

	@Override
	public final void loadUsers() {
		final CachedRowSet rs;
		try {
			if ((rs = this.query("SELECT * FROM `permusers`")) != null) {
				// Rewinds from the first row, where query leaves the cursor, so the loop does not
				// skip it.
				rs.beforeFirst();
				while (rs.next()) {
					final TUser user = new TUser(java.util.UUID.fromString(rs.getString("id")), rs.getString("name"));
					// Permissions
					if (!rs.getString("permissions").isEmpty()) {
						// "a.b , c.d" splits into a.b and c.d.
						user.getPermissions().addAll(Arrays.asList(rs.getString("permissions").split(" , ")));
					}
					// Groups
					if (!rs.getString("groups").isEmpty()) {
						for (final String groupName : rs.getString("groups").split(" , ")) {
							final TGroup group;
							// Names not in the groups map are logged and dropped from the user.
							if ((group = this.groups.get(groupName)) == null) {
								LOGGER.log(Level.WARNING, new StringBuilder("Could not load group with Name \"")
										.append(groupName).append("\" for \"").append(user.getName()).toString());
							} else {
								user.getGroups().add(group);
							}
						}
					}
					// Save in Cache
					this.users.put(user.getUniqueId().toString(), user);
				}
			}
		} catch (final Exception e) {
			// Covers the IllegalStateException from query too; users cached before the failing row
			// are kept.
			LOGGER.log(Level.WARNING, "Could not load permusers: ", e);
		}
	}

	@Override
	public final void loadGroups() {
		final CachedRowSet rs;
		try {
			// Loads the same way as users; no rows leaves the map as it was.
			if ((rs = this.query("SELECT * FROM `permgroups`")) != null) {
				rs.beforeFirst();
				while (rs.next()) {
					// New group
					// An empty column means no permissions, as for users.
					final TGroup group = new TGroup(rs.getString("name"), rs.getBoolean("def"), rs.getString("permissions").isEmpty()
							? Arrays.asList() : Arrays.asList(rs.getString("permissions").split(" , ")));
					// Save in Cache
					this.groups.put(group.getName(), group);
				}
			}
		} catch (final Exception e) {
			LOGGER.log(Level.WARNING, "Could not load permgroups: ", e);
		}
	}

	@Override
	public final void saveUser(final TUser user) {
		// Looked up before queuing; an offline player gives null and is not reinjected.
		final Player target = Bukkit.getPlayer(user.getUniqueId());
		// An UPDATE only, so a user without an existing row is not written; getUser inserts rows
		// for new players.
		this.executeAsync("UPDATE `permusers` SET `permissions` = ?, `groups` = ? WHERE `id` = ?",
				ChatColorUtil.join(user.getPermissions(), " , "), ChatColorUtil.join(
						user.getGroups().stream().map(group -> group.getName()).collect(Collectors.toList()), " , "),
				user.getUniqueId().toString());

		if (target != null) {
			PermissibleInjector.uninject(target);
			// Happens on the calling thread, possibly before the queued UPDATE has run.
			PermissibleInjector.inject(target);
		}
	}

	@Override
	public final void saveGroup(final TGroup group) {
		if (group.isDestroyed()) {
			// Queued before the user updates, so the worker deletes the row first.
			this.executeAsync("DELETE FROM `permgroups` WHERE `name` = ?", group.getName());
			// Each cached user holding the group loses it and goes through saveUser, which
			// reinjects online ones.
			for (TUser user : this.users.values()) { // Update Users which has group
				if (user.getGroups().contains(group)) {
					user.getGroups().remove(group);
					this.saveUser(user);
				}
			}
			this.groups.remove(group.getName());
		} else {
			// A name missing from the cache means INSERT, otherwise UPDATE; the cache is updated
			// before the row is written.
			if (!this.groups.containsKey(group.getName())) {
				this.groups.put(group.getName(), group);
				// Values match the column order name, def, permissions.
				this.executeAsync("INSERT INTO `permgroups` VALUES (?, ?, ?)", group.getName(), group.isDefault(),
						ChatColorUtil.join(group.getPermissions(), " , "));
			} else {
				this.executeAsync("UPDATE `permgroups` SET `def` = ?, `permissions` = ? WHERE `name` = ?",
						group.isDefault(), ChatColorUtil.join(group.getPermissions(), " , "), group.getName());
			}
		}
	}

	@Override
	public final void reset() {
		// Leer
	}

	@Override
	public final TUser getUser(final Player player) {
		if (!this.users.containsKey(player.getUniqueId().toString())) {
			final CachedRowSet rs;
			// The returned set is already on its row, so columns are read without next.
			if ((rs = this.query("SELECT * FROM `permusers` WHERE `id` = ?", player.getUniqueId().toString())) != null) {
				try {
					final TUser user = new TUser(java.util.UUID.fromString(rs.getString("id")), rs.getString("name"));
					// Permissions
					if (!rs.getString("permissions").isEmpty()) {
						user.getPermissions().addAll(Arrays.asList(rs.getString("permissions").split(" , ")));
					}
					// Groups
					if (!rs.getString("groups").isEmpty()) {
						for (final String groupName : rs.getString("groups").split(" , ")) {
							final TGroup group;
							if ((group = this.groups.get(groupName)) == null) {
								LOGGER.log(Level.WARNING, new StringBuilder("Could not load group with Name \"")
										.append(groupName).append("\" for \"").append(user.getName()).toString());
							} else {
								user.getGroups().add(group);
							}
						}
					}
					// Save in Cache
					this.users.put(user.getUniqueId().toString(), user);
					return user;
				} catch (final Exception e) {
					// Falls through to building a fresh user when the row cannot be read.
					LOGGER.log(Level.WARNING, "Could not load permusers: ", e);
				}
			}
			// Make new one
			final TUser user = new TUser(player.getUniqueId(), player.getName());
			// A new user gets no permissions and every cached default group; with default groups a
			// and c and a plain group b, it gets a and c.
			this.getGroups().stream().filter(group -> group.isDefault())
					.forEach(group -> user.getGroups().add(group));
			// Cached before the INSERT is queued, so repeated calls return this object.
			this.users.put(player.getUniqueId().toString(), user);
			this.executeAsync("INSERT INTO `permusers` VALUES (?, ?, ?, ?)", player.getUniqueId().toString(),
					player.getName(), ChatColorUtil.join(user.getPermissions(), " , "),
					ChatColorUtil.join(
							user.getGroups().stream().map(group -> group.getName()).collect(Collectors.toList()),
							" , "));
			return user;
		} else {
			return this.users.get(player.getUniqueId().toString());
		}
	}

	@Override
	public final TGroup getGroup(final String name) {
		return this.groups.get(name);
	}

	@Override
	public final TUser findUser(final String finder) {
		try {
			// A valid UUID is normalized to lower case to match the key; if it is not cached the
			// result is null, with no name search.
			return this.users.get(java.util.UUID.fromString(finder).toString());
		} catch (final Exception e) {
			// Reached for any text that is not a UUID; compares names case-sensitively and returns
			// the first match.
			for (TUser user : this.users.values()) {
				if (user.getName().equals(finder)) {
					return user;
				}
			}

		}
		return null;
	}

	@Override
	public final Collection<TUser> getUsers() {
		// Returns a snapshot copy that callers cannot modify and that later cache changes do not
		// alter.
		return ImmutableList.copyOf(this.users.values());
	}

	@Override
	public final Collection<TGroup> getGroups() {
		return ImmutableList.copyOf(this.groups.values());
	}

}
