/*
 * Offers verbose, debug, info, warn and error calls that all have empty bodies, so every call does
 * nothing whatever ENABLED or LOG_LEVEL hold.
 */
package com.baidu.fangmi.util;

public class Logger {
	private static final String TAG = "fangmi_";
	/**
	 * No method here reads ENABLED or LOG_LEVEL; both are public constants that callers can read.
	 */
	public static final boolean ENABLED = false;
	public static final int LOG_LEVEL = 6;
	private static final String NULL = "NULL";

	public static void v(final String component, final String message) {
	}

	public static void d(final String component, final String message) {
	}

	public static void d(final String component, String format, Object... args) {
	}

	public static void i(final String component, final String message) {
	}

	public static void w(final String component, final String message) {
	}

	public static void e(final String component, final String message) {
	}

	public static void printStackTrace(final String component) {
	}

	public static void v(final String component, String format, Object... args) {
	}

	public static void e(final String component, String format, Object... args) {
	}
}
