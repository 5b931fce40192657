/*
 * Keeps permission users and groups for a BungeeCord proxy in two MySQL tables, which the
 * constructor creates synchronously on the caller's thread. Reads go through query on the same
 * single worker thread as executeAsync writes, so a read waits for every write queued before it,
 * while execute runs on the caller's thread. User rows resolve their group names against
 * groupsByName, so loadGroups needs to run before loadUsers. Every statement fetches the
 * connection through getConnection, which reopens it when it is found unusable.
 */
package me.welmetec.permissions;

import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import me.welmetec.permissions.core.BungeePlugin;
import me.welmetec.permissions.core.api.TGroup;
import me.welmetec.permissions.core.api.TUser;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

/**
 * Users and groups are cached in maps. Writes through executeAsync run asynchronously, in
 * order, and query blocks until its result is ready. Lists are stored as text joined with
 * " , ".
 */
public final class MySqlPermissionStorage extends BungeePermissionBackend {
	
	/**
	 * Single shared connection, replaced by openConnection whenever isConnected finds it closed or
	 * invalid.
	 */
	private Connection connection;
	private ExecutorService executor;
	/**
	 * Read once from the backend.* config keys; port is kept as text because it is only pasted
	 * into the JDBC URL.
	 */
	private String host, port, database, username, password;

	public MySqlPermissionStorage() {
		Configuration config = BungeePlugin.getInstance().getConfig();
		host = config.getString("backend.host");
		// get(...).toString() accepts the port whether the YAML holds a number such as 3306 or a
		// string.
		port = config.get("backend.port").toString();
		database = config.getString("backend.database");
		username = config.getString("backend.username");
		password = config.getString("backend.password");
		// One thread runs the queued statements in the order they were given.
		executor = Executors.newSingleThreadExecutor();
		// The connection is opened before the synchronous CREATE TABLE statements; if it cannot
		// open, execute only logs each failure and the tables are not created.
		openConnection();
		// Users are keyed by the 36-character UUID text; permissions and groups hold the joined
		// lists.
		execute("CREATE TABLE IF NOT EXISTS `permusers` (id VARCHAR(36) NOT NULL,name VARCHAR(32) NOT NULL,permissions TEXT,groups TEXT, PRIMARY KEY(id)) " +
                "ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE utf8_bin;");
		// Groups are keyed by name; def marks the groups that getUser gives to new players.
		execute("CREATE TABLE IF NOT EXISTS `permgroups` (name VARCHAR(55),def BOOLEAN,permissions TEXT, PRIMARY KEY(name)) " +
                "ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE utf8_bin;");
	}
	
	/**
	 * A reconnect is tried first, but the returned value can still be null or closed if it failed,
	 * and prepare then fails.
	 */
	private Connection getConnection() {
        if(!isConnected()) {
            openConnection();
        }
        return this.connection;
    }
	
    @Override
    public final void closeConnection() {
        // Lets the statements already queued finish first.
        executor.shutdown();
        try {
            // Waits at most five seconds; tasks still running after that do not stop the
            // connection from being closed below.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        if(isConnected()) {
            try {
                connection.close();
            } catch(SQLException e) {
            	LOGGER.log(Level.SEVERE, "Could not close MySQL connection: ", e);
            }
        }
    }
    
    private boolean isConnected() {
        try {
            // isValid(5) asks the server with a five-second timeout, so this can block, and
            // getConnection runs it before every statement.
            if(connection == null || connection.isClosed() || !connection.isValid(5)) {
                return false;
            }
        } catch(SQLException e) {
        	LOGGER.log(Level.SEVERE, "MySQL error: ", e);
            return false;
        }
        return true;
    }
    
    private void openConnection() {
    	if (!isConnected()) {
	        try {
	        	// Only used to choose between the first-connect and reconnect log messages.
	        	boolean first = connection == null;
	        	// SSL is left to the driver, which uses it whenever the server offers it.
	        	connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database +
                        "?useUnicode=yes" +
                        "&characterEncoding=UTF-8", username, password);
	            if (first) {
	            	LOGGER.info("Connected to MySQL!");
	            } else {
	            	LOGGER.info("Reconnected on MySQL!");
	            }
	        } catch(SQLException e) {
	        	// On failure connection keeps its old value, so the next getConnection tries
	        	// again.
	        	LOGGER.log(Level.SEVERE, "Could not open MySQL connection: ", e);
	        }
    	}
	}
    
    /**
     * Runs on the caller's thread. Failures, a failed prepare or an unreachable server included,
     * are logged, not thrown.
     */
    @Override
    public final void execute(String sql, Object... vars) {
        // prepare returns null when preparing fails; ps.execute then throws, and the catch below
        // logs that too.
        try (PreparedStatement ps = prepare(sql, vars)) {
            ps.execute();
        } catch (Exception e) {
        	LOGGER.log(Level.WARNING, "Could not execute SQL: ", e);
        }
    }
    
    /**
     * Fire-and-forget on the single executor thread, so statements run in the order submitted.
     */
    @Override
    public final void executeAsync(String sql, Object... vars) {
		// Once closeConnection has shut the executor down, new submissions are rejected by the
		// executor instead of queued.
		executor.execute(() -> {
			execute(sql, vars);
		});
    }
    
    /**
     * Binds vars in order to parameters 1..n, e.g. prepare("... WHERE `id` = ?", uuid) sets
     * parameter 1 to uuid. Returns null if preparing or binding fails; the caller owns the
     * statement and must close it.
     */
    public final PreparedStatement prepare(String query, Object... vars) {
        try {
        	PreparedStatement ps = getConnection().prepareStatement(query);
        	for (int i = 0; i < vars.length; i++) {
        		ps.setObject(i + 1, vars[i]);
        	}
        	return ps;
        } catch (SQLException e) {
        	LOGGER.log(Level.WARNING, "Could not Prepare Statement: ", e);
        }
        return null;
    }
    
    // Returns the result positioned on its first row, or null when it is empty; a failed query throws
    @Override
    public final CachedRowSet query(final String query, final Object... vars) {
        CachedRowSet rowSet = null;
        try {
            Future<CachedRowSet> future;
            // Submitted to the same single thread as executeAsync, so the read runs after all
            // writes queued before it, and get() blocks the caller until it is done.
            if ((future = executor.submit(new Callable<CachedRowSet>() {
                @Override
                public final CachedRowSet call() throws Exception {
                    return queryRowSet();
                }
                private CachedRowSet queryRowSet() throws SQLException {
                	CachedRowSet crs;
					// The statement and result set are closed on every path.
					try (PreparedStatement ps = MySqlPermissionStorage.this.prepare(query, vars); ResultSet rs = ps.executeQuery()) {
						(crs = RowSetProvider.newFactory().createCachedRowSet()).populate(rs);
						// next() both tests for emptiness and moves onto the first row, which
						// getUser relies on and the load methods undo with beforeFirst.
						if (!crs.next()) {
	                        return null;
                        }
	                    return crs;
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "Could not Execute Query: ", e);
						throw e;
					}
                }
            })).get() != null) {
            	// The task is already complete, so this second get() returns the same row set at
            	// once.
            	rowSet = future.get();
            }
        } catch (Exception e) {
        	// A failed query throws, so that it is not taken for an empty result.
        	throw new IllegalStateException("Could not Call FutureTask", e);
        }
        return rowSet;
    }

	/**
	 * Keyed by UUID.toString(), the same text stored in the id column.
	 */
	private Map<String, TUser> usersByUuid = new HashMap<String, TUser>();
	/**
	 * Keyed by group name; user loading resolves the names in a user's groups column against this
	 * map.
	 */
	private Map<String, TGroup> groupsByName = new HashMap<String, TGroup>();

	@Override
	public final void loadUsers() {
		CachedRowSet rs;
		try {
			if ((rs = query("SELECT * FROM `permusers`")) != null) {
				// query left the cursor on the first row; beforeFirst rewinds so the loop reads
				// that row too.
				rs.beforeFirst();
				while (rs.next()) {
					TUser user = new TUser(UUID.fromString(rs.getString("id")), rs.getString("name"));
					// An empty column means no permissions, since splitting "" would give one
					// empty entry; "a.b , c.d" splits into a.b and c.d.
					if (!rs.getString("permissions").isEmpty()) {
						user.getPermissions().addAll(Arrays.asList(rs.getString("permissions").split(" , ")));
					}
					if (!rs.getString("groups").isEmpty()) {
						TGroup group;
						for (String name : rs.getString("groups").split(" , ")) {
							// A name with no loaded group is logged and skipped, so the user keeps
							// only groups that exist.
							if ((group = groupsByName.get(name)) == null) {
								LOGGER.log(Level.WARNING, "Could not load group with Name \"" + name + "\" for \"" + user.getName());
								continue;
							}
							user.getGroups().add(group);
						}
					}
					// An exception on any row ends the loop through the catch below; users already
					// put stay cached.
					usersByUuid.put(user.getUniqueId().toString(), user);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not load permusers: ", e);
		}
	}

	@Override
	public final void loadGroups() {
		CachedRowSet rs;
		try {
			if ((rs = query("SELECT * FROM `permgroups`")) != null) {
				rs.beforeFirst();
				while (rs.next()) {
					// An empty column means no permissions, as for users.
					TGroup group = new TGroup(rs.getString("name"), rs.getBoolean("def"), rs.getString("permissions").isEmpty()
							? Arrays.asList() : Arrays.asList(rs.getString("permissions").split(" , ")));
					// A later row with the same name replaces the earlier group in the map.
					groupsByName.put(group.getName(), group);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not load permgroups: ", e);
		}
	}

	@Override
	public final void saveUser(TUser user) {
		// Only updates an existing row; getUser queues the INSERT for a new user before any
		// update, and the single worker keeps that order. Groups are saved by name, so groups
		// admin and vip become "admin , vip".
		executeAsync("UPDATE `permusers` SET `permissions` = ?, `groups` = ? WHERE `id` = ?", ChatColorUtil.join(user.getPermissions(), " , "),
				ChatColorUtil.join(user.getGroups().stream().map(group -> group.getName()).collect(Collectors.toList()), " , "),
				user.getUniqueId().toString());
	}

	@Override
	public final void saveGroup(TGroup group) {
		// The DELETE is queued first, then each user holding the group drops it and has its row
		// updated, and finally the group leaves the map.
		if (group.isDestroyed()) {
        	executeAsync("DELETE FROM `permgroups` WHERE `name` = ?", group.getName());
        	for (TUser user : usersByUuid.values()) {
        		if (user.getGroups().contains(group)) {
        			user.getGroups().remove(group);
        			saveUser(user);
        		}
        	}
        	groupsByName.remove(group.getName());
        	return;
        }
        // A name missing from the map counts as new and is inserted; it enters the map at once, so
        // the next save of it takes the UPDATE path.
        if (!groupsByName.containsKey(group.getName())) {
        	groupsByName.put(group.getName(), group);
        	executeAsync("INSERT INTO `permgroups` VALUES (?, ?, ?)", group.getName(), group.isDefault(), ChatColorUtil.join(group.getPermissions(), " , "));
        	return;
        }
        executeAsync("UPDATE `permgroups` SET `def` = ?, `permissions` = ? WHERE `name` = ?", group.isDefault(), ChatColorUtil.join(group.getPermissions(), " , "), group.getName());
	}

	/**
	 * Nothing to do, since every write is already queued on the executor when it is made.
	 */
	@Override
	public final void flush() {}
	
	/**
	 * On a cache miss the stored row is tried first. If there is none, or loading it fails, a new
	 * user with every default group is created and inserted asynchronously. A failed query throws,
	 * and no user is created for it.
	 */
	@Override
	public final TUser getUser(ProxiedPlayer player) {
		if (!usersByUuid.containsKey(player.getUniqueId().toString())) {
			CachedRowSet rs;
			// Runs through the worker thread, so it waits for queued writes, e.g. an INSERT for
			// this player queued earlier.
			if ((rs = query("SELECT * FROM `permusers` WHERE `id` = ?", player.getUniqueId().toString())) != null) {
				try {
					// No next() is needed, because query already positioned the cursor on
					// the single row.
					TUser user = new TUser(UUID.fromString(rs.getString("id")), rs.getString("name"));
					// Same parsing as loadUsers: an empty column means no entries, and unknown
					// group names are logged and skipped.
					if (!rs.getString("permissions").isEmpty()) {
						user.getPermissions().addAll(Arrays.asList(rs.getString("permissions").split(" , ")));
					}
					if (!rs.getString("groups").isEmpty()) {
						TGroup group;
						for (String name : rs.getString("groups").split(" , ")) {
							if ((group = groupsByName.get(name)) == null) {
								LOGGER.log(Level.WARNING, "Could not load group with Name \"" + name + "\" for \"" + user.getName());
								continue;
							}
							user.getGroups().add(group);
						}
					}
					// Cached, so later calls for this player are served from the map.
					usersByUuid.put(user.getUniqueId().toString(), user);
					return user;
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Could not load permusers: ", e);
				}
			}
			TUser user = new TUser(player.getUniqueId(), player.getName());
			// A new user starts with no permissions and every group whose default flag is set.
			ImmutableList.copyOf(groupsByName.values()).stream().filter(group -> group.isDefault()).forEach(group -> user.getGroups().add(group));
			usersByUuid.put(player.getUniqueId().toString(), user);
			// With one default group named default, the row gets an empty permissions text and the
			// groups text "default".
			executeAsync("INSERT INTO `permusers` VALUES (?, ?, ?, ?)", player.getUniqueId().toString(), player.getName(), ChatColorUtil.join(user.getPermissions(), " , "),
					ChatColorUtil.join(user.getGroups().stream().map(group -> group.getName()).collect(Collectors.toList()), " , "));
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
			// Text that parses as a UUID is looked up only by UUID and gives null if not cached,
			// without trying names. Other text makes fromString throw, and the first user whose
			// name equals it exactly, case included, is returned.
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
		// Returns a snapshot; later changes to the map do not show in it.
		return ImmutableList.copyOf(usersByUuid.values());
	}

	@Override
	public final Collection<TGroup> getGroups() {
		// Snapshot of the groups, like getUsers.
		return ImmutableList.copyOf(groupsByName.values());
	}

}
