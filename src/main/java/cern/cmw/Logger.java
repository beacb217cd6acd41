package cern.cmw;

import cern.cmw.rda.server.DeviceServerBase;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Abstract base of the named loggers. Loggers are created by the configured
 * <code>LoggerFactory</code> and obtained through <code>getLogger</code>.
 */
public abstract class Logger {

	// We'll only substitute the magic "server name" string in the prefix 
	// if the property is set to this
	private static final String REPLACE_BY_SERVER_NAME = "_SERVERNAME_";  
	
	/**
	 * Registry of every logger ever constructed; the constructor adds itself and nothing removes
	 * entries. getLogger reuses a logger found here by its prefixed name.
	 */
	private static final Vector<Logger> LOGGERS = new Vector<Logger>(10);

	private static LogLevel DEFAULT_LEVEL = LogLevel.OFF;

	private static LoggerFactory FACTORY = null;
	private static String SOURCE_TYPE = null;
	private static String SOURCE_ID = null;
	private static boolean CHECK_SERVER_NAME = false;
	
	private final String name;

	private LogLevel level = null;

	protected Logger(String name) {
		this.name = name;
		// The level is copied at construction. A later setDefaultLevel does not reach existing
		// loggers; setLevels does.
		level = DEFAULT_LEVEL;
		LOGGERS.add(this);
	}

	/**
	 * Only the first call has effect; later calls, even with another factory, are ignored. The
	 * factory class needs a public no-argument constructor. An unparsable default level is ignored
	 * and the previous default stays.
	 */
	public static void init(String factory) {
		if (FACTORY == null) {
			try {
				FACTORY = (LoggerFactory) Class.forName(factory).newInstance();
			} catch (Throwable ex) {
				throw new CmwInternalError("Can't instantiate logger factory '" + factory + "': " + ex);
			}
			String lstr = Config.getProperty("cmw.defaultLogLevel");
			if (lstr != null) {
				try {
					DEFAULT_LEVEL = LogLevel.parse(lstr); 
				} catch (Exception ex) {
					// ignore
				}
			}
			SOURCE_TYPE = Config.getProperty("cmw.logger.sourceType");
			if (SOURCE_TYPE != null) {
				// Each set prefix ends in a dot. With sourceType "A", sourceID "B" and name "x",
				// the logger is named "A.B.x"; unset parts add nothing.
				SOURCE_TYPE += "."; 
			} else {
				SOURCE_TYPE = "";
			}
			SOURCE_ID = Config.getProperty("cmw.logger.sourceID");
			if (SOURCE_ID != null) {
				if (SOURCE_ID.equals(REPLACE_BY_SERVER_NAME)) { 
					SOURCE_ID = "";  
					// Now: replace by server name... we might not have the server name yet
					System.out.println("will insert corba server name into prefix");
					if (DeviceServerBase.getServerName() != null) {
						SOURCE_ID = DeviceServerBase.getServerName() + ".";
					} else {
						// We might not have a CORBA server name yet... do some checking
						CHECK_SERVER_NAME = true;
					}
				} else {
					SOURCE_ID += "."; 
				}
			} else {
				SOURCE_ID = "";
			}
		}
	}

	public static void init() {
		String factory = Config.getProperty("cmw.loggerFactory");
		if (factory == null) {
			factory = "cern.cmw.LoggerFactory";
		}
		init(factory);
	}

	public static boolean initialized() {
		return FACTORY != null;
	}

	/**
	 * Only valid after init, because FACTORY is null until then.
	 */
	public static void destroy() {
		FACTORY.destroy();
	}

	public static Logger getLogger(String name) {
		if (!initialized()) {
			throw new CmwInternalError("Logging system not initialized");
		}
		// The server name lookup is retried on every call until it succeeds. Loggers created
		// before that carry no server name in their prefix.
		if (CHECK_SERVER_NAME) {
			// We have to do this check at least once because
			// we need the server name that will possibly not
			// be known up to this point
			if (SOURCE_ID.equals("")) {
				// Configured ID is empty, thus we'll now try to insert the 
				// corba server name... see if we get a valid name
				if (DeviceServerBase.getServerName() != null) {
					SOURCE_ID = DeviceServerBase.getServerName() + ".";
					CHECK_SERVER_NAME = false;
				}
			}
		}
		String prefixedName = SOURCE_TYPE + SOURCE_ID + name;   // Prepend prefixes
		Logger result = null;
		// Lookup and creation share the LOGGERS lock, so two threads asking for one name get the
		// same logger. The constructor's add takes the same Vector monitor, which is reentrant.
		synchronized (LOGGERS) {
			for (Logger l : LOGGERS) {
				if (prefixedName.equals(l.getName())) {
					result = l;
					break;
				}
			}
			if (result == null) {
				result = FACTORY.createLogger(prefixedName);
			}
			return result;
		}
	}

	public static LogLevel getDefaultLevel() {
		return DEFAULT_LEVEL;
	}

	public static void setDefaultLevel(LogLevel level) {
		DEFAULT_LEVEL = level;
	}

	public LogLevel getLevel() {
		return level;
	}

	public void setLevel(LogLevel level) {
		this.level = level;
	}

	public static void setLevels(LogLevel level) {
		synchronized (LOGGERS) {
			for (Logger l : LOGGERS) {
				l.setLevel(level);
			}
		}
	}

	public boolean isLoggable(LogLevel level) {
		return this.level.encompasses(level);
	}

	public String getName() {
		return name;
	}

	public void error(String message) {
		if (isLoggable(LogLevel.ERROR)) {
			log(LogLevel.ERROR, message);
		}
	}

	public void warning(String message) {
		if (isLoggable(LogLevel.WARNING)) {
			log(LogLevel.WARNING, message);
		}
	}

	public void info(String message) {
		if (isLoggable(LogLevel.INFO)) {
			log(LogLevel.INFO, message);
		}
	}

	public void trace(String message) {
		if (isLoggable(LogLevel.TRACE)) {
			log(LogLevel.TRACE, message);
		}
	}

	public void debug(String message) {
		if (isLoggable(LogLevel.DEBUG)) {
			log(LogLevel.DEBUG, message);
		}
	}

	protected abstract void log(LogLevel level, String message);

	// Inspection methods...

	public static Enumeration<Logger> getLoggers() {
		return LOGGERS.elements();
	}

	public static String getLoggingType() {
		if (initialized()) {
			return FACTORY.getType();
		} else {
			return "undefined";
		}
	}

}
