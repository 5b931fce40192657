package me.welmetec.permissions;

import java.util.logging.Logger;

/**
 * What both halves share without touching Bukkit or BungeeCord classes.
 */
public final class Commons {

    private static final Logger LOGGER = Logger.getLogger("TPerms");

    private Commons() {
    }

    /**
     * The logger that every PrefixedLogger hands its records to.
     */
    public static Logger getLogger() {
        return LOGGER;
    }
}
