package com.lorvino.util;

import android.util.Log;

/**
 * The Class DebugLog.
 */
public class DebugLog {

	/** The enabled. */
	private static boolean enabled;

	/**
	 * Info.
	 * 
	 * @param tag
	 *            the tag
	 * @param messages
	 *            the messages
	 */
	public static void info(String tag, String... messages) {
		// All methods here do nothing while enabled is false, which is the static default.
		if (enabled) 
			Log.i(tag, joinMessages(messages));
	}

	/**
	 * Error with cause.
	 * 
	 * @param tag
	 *            the tag
	 * @param t
	 *            the t
	 * @param messages
	 *            the messages
	 */
	public static void errorWithCause(String tag, Throwable t,
			String... messages) {
		// The throwable's stack trace is included in the error log.
		if (enabled) 
			Log.e(tag, joinMessages(messages),t);
	}

	/**
	 * Error.
	 * 
	 * @param tag
	 *            the tag
	 * @param messages
	 *            the messages
	 */
	public static void error(String tag, String... messages) {
		if (enabled) 
			Log.e(tag, joinMessages(messages));	
	}

	/**
	 * Join messages.
	 * 
	 * @param messages
	 *            the messages
	 * @return the string
	 */
	private static String joinMessages(String... messages) {
		// Returns "" for a null or empty message array.
		String message = "";
		if (null != messages && 0 != messages.length) {
			StringBuilder sb = new StringBuilder();
			for (String msg : messages)
				if (null != messages)
					sb.append(msg);
				else
					sb.append("null");
			message = sb.toString();
		}
		return message;
	}

	/**
	 * Verbose.
	 * 
	 * @param tag
	 *            the tag
	 * @param messages
	 *            the messages
	 */
	public static void verbose(String tag, String... messages) {
		if (enabled) {
			Log.v(tag, joinMessages(messages));
		}
		
	}

	/**
	 * Warn.
	 * 
	 * @param tag
	 *            the tag
	 * @param messages
	 *            the messages
	 */
	public static void warn(String tag, String... messages) {
		if (enabled) {
			Log.w(tag, joinMessages(messages));
		}	
	}
	
}
