package com.prilavia.config;

import com.prilavia.trace.Tracer;

/**
 * Settings read from the Java system properties.
 */
public final class Config {
	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private Config() { }

	//-----------------------------------------------------------------------
	// ACCESSORS
	//-----------------------------------------------------------------------
	/**
	 * @param name the setting's name
	 * @param def the value to use when the setting is not there
	 * @return the system property of that name, else def
	 */
	public static String getValue(final String name, final String def) {
		return System.getProperty(name, def);
	}

	/**
	 * Sets the tracer's level when the named setting holds a level name (any case); else does nothing.
	 * @param tracer the tracer
	 * @param name the setting's name
	 */
	public static void setTraceLevel(final Tracer tracer, final String name) {
		final String value = getValue(name, null);
		if(value == null) return;
		try {
			tracer.setLevel(Tracer.Level.valueOf(value.toUpperCase()));
		} catch(IllegalArgumentException e) { }
	}
}
