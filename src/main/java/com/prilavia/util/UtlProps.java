package com.prilavia.util;

import java.util.HashMap;

/**
 * Typed reads from a property map. A value is a Boolean, Number or String, or a String parsed to the type asked for.
 */
public final class UtlProps {
	private UtlProps() { }

	/**
	 * @return the boolean under name, else def
	 */
	public static boolean getValue(final HashMap<String,Object> props, final String name, final boolean def) {
		final Object value = props == null? null : props.get(name);
		if(value instanceof Boolean) return (Boolean) value;
		else if(value instanceof String) return Boolean.parseBoolean((String) value);
		else return def;
	}

	/**
	 * @return the int under name, else def
	 */
	public static int getValue(final HashMap<String,Object> props, final String name, final int def) {
		final Object value = props == null? null : props.get(name);
		if(value instanceof Number) return ((Number) value).intValue();
		else if(value instanceof String) return Integer.parseInt((String) value);
		else return def;
	}

	/**
	 * @return the String under name, else def
	 */
	public static String getValue(final HashMap<String,Object> props, final String name, final String def) {
		final Object value = props == null? null : props.get(name);
		return value == null? def : value.toString();
	}
}
