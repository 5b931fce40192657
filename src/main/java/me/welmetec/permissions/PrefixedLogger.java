/*
 * A logger that prepends a fixed bracketed prefix to each message and passes records to a shared
 * parent logger.
 */
package me.welmetec.permissions;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class PrefixedLogger extends Logger {
	
	private final String prefix;
	
	public PrefixedLogger(String modulePath) {
		this(Commons.getLogger(), "[" + modulePath + "] ");
	}
	
	private PrefixedLogger(Logger logger, String prefix) {
		super(prefix, null);
		setParent(logger);
		setLevel(Level.ALL);
		this.prefix = prefix;
	}
	
	@Override
	public final void log(LogRecord record) {
        // The record itself is modified, so the parent's handlers print the prefixed text.
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
	
	public final PrefixedLogger createChild(String path) {
		String prefix = this.prefix + "[" + path + "] ";
		// Attached to the same parent, not to this logger; prefixes stack, e.g. "[a] " then child
		// "b" gives "[a] [b] ".
		return new PrefixedLogger(getParent(), prefix);
	}

}
