package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers.
 */
public final class UtlThrowable {
	private UtlThrowable() { }

	/**
	 * @param e the throwable
	 * @return its stack trace as a String
	 */
	public static String prepareStackTrace(final Throwable e) {
		final StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
