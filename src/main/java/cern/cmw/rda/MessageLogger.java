package cern.cmw.rda;

import cern.cmw.LogLevel;
import cern.cmw.Logger;

/**
 * The RDA message logger. It is no logging system of its own: its trace level is the level of
 * the <code>cern.cmw.Logger</code> loggers.
 */
public final class MessageLogger {

	private static final MessageLogger INSTANCE = new MessageLogger();

	private MessageLogger() {
	}

	public static MessageLogger getLogger() {
		return INSTANCE;
	}

	/**
	 * Sets the level of every logger, existing or made later, to the level at this position in
	 * <code>LogLevel</code>: 0 is OFF, 1 ERROR, 2 WARNING, 3 INFO, 4 TRACE, 5 and above DEBUG.
	 */
	public static void setTraceLevel(int level) {
		LogLevel logLevel = LogLevel.values()[Math.max(0, Math.min(level, LogLevel.DEBUG.ordinal()))];
		Logger.setDefaultLevel(logLevel);
		Logger.setLevels(logLevel);
	}

}
