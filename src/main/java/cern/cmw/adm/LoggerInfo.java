package cern.cmw.adm;

import cern.cmw.LogLevel;

/**
 * Wraps LoggerInfo structure returned by ServerAdmin::getLoggerInfos
 * operation. Provides logger information when getter methods are called.
 * 
 */
public class LoggerInfo
{
	private final String name;
	private final LogLevel level;

	/**
	 * Constructs a logger information object
	 * 
	 * @param loggerInfo
	 *            the logger information
	 */
	LoggerInfo(cern.cmw.corba.admin.ServerAdminPackage.LoggerInfo loggerInfo)
	{
		// A snapshot taken at construction. Later calls do not contact the server.
		this.name = loggerInfo.name;
		this.level = LogLevel.fromCorba(loggerInfo.level);
	}

	/**
	 * Gets the name of the logger
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the level of the logger
	 * 
	 * @return the level
	 */
	public LogLevel getLevel()
	{
		return level;
	}
}
