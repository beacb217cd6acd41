package cern.cmw;

/**
 * Levels of the loggers, from <code>OFF</code> (nothing is logged) to <code>DEBUG</code> (everything
 * is logged). A logger logs a message when its level encompasses the message's level. The order
 * is the one of the admin module's LogLevel, so that the two convert by position.
 */
public enum LogLevel {

	OFF, ERROR, WARNING, INFO, TRACE, DEBUG;

	public String getName() {
		return name();
	}

	/**
	 * Gives the level with the given name, in any case.
	 * 
	 * @throws IllegalArgumentException for an unknown name
	 */
	public static LogLevel parse(String name) {
		for (LogLevel level : values()) {
			if (level.name().equalsIgnoreCase(name)) {
				return level;
			}
		}
		throw new IllegalArgumentException("Unknown log level '" + name + "'");
	}

	/**
	 * True when a message of the given level is logged at this level: every level encompasses
	 * itself and the levels before it.
	 */
	public boolean encompasses(LogLevel level) {
		return level.ordinal() <= ordinal();
	}

	public cern.cmw.corba.admin.ServerAdminPackage.LogLevel toCorba() {
		return cern.cmw.corba.admin.ServerAdminPackage.LogLevel.from_int(ordinal());
	}

	public static LogLevel fromCorba(cern.cmw.corba.admin.ServerAdminPackage.LogLevel level) {
		return values()[level.value()];
	}

}
