package com.prilavia.trace;

/**
 * A named tracer that writes log lines to System.err when their level is let through.
 */
public final class Tracer {
	//-----------------------------------------------------------------------
	// ENUM
	//-----------------------------------------------------------------------
	/** Trace levels in rising detail. */
	public enum Level { SEVERE, WARNING, FINE, DEBUG }

	//-----------------------------------------------------------------------
	// MEMBERS
	//-----------------------------------------------------------------------
	private final String name;
	private volatile Level level;
	/** True exactly while the level lets FINE through. */
	public volatile boolean fine;
	/** True exactly while the level lets DEBUG through. */
	public volatile boolean debug;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private Tracer(final String name) {
		this.name = name;
		setLevel(Level.WARNING);
	}

	/**
	 * Creates a tracer at level WARNING.
	 * @param name the name printed in front of each line
	 * @return the new tracer
	 */
	public static Tracer create(final String name) { return new Tracer(name); }

	//-----------------------------------------------------------------------
	// ACCESSORS
	//-----------------------------------------------------------------------
	/**
	 * Sets the most detailed level that is let through.
	 * @param level the new level
	 */
	public final void setLevel(final Level level) {
		this.level = level;
		this.fine = level.compareTo(Level.FINE) >= 0;
		this.debug = level.compareTo(Level.DEBUG) >= 0;
	}

	//-----------------------------------------------------------------------
	// LOG
	//-----------------------------------------------------------------------
	/**
	 * Writes one line "name LEVEL message" on System.err when the level lets it through.
	 * @param message the message
	 * @param level the level of the message
	 */
	public final void log(final String message, final Level level) {
		if(level.compareTo(this.level) <= 0) System.err.println(this.name + " " + level + " " + message);
	}
}
