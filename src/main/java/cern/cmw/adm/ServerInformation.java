package cern.cmw.adm;

/**
 * Wraps ServerInformation structure returned by
 * ServerAdmin::getServerInformation operation. Provide server information when
 * getter methods are called.
 * 
 */
public class ServerInformation
{
	private final String name;
	private final String host;
	private final String os;
	private final String user;
	private final double startTime;
	private final String pid;

	/**
	 * Constructs a server information object
	 * 
	 * @param serverInfo
	 *            the server information
	 */
	ServerInformation(cern.cmw.corba.admin.ServerAdminPackage.ServerInformation serverInfo)
	{
		// A snapshot taken at construction. Later calls do not contact the server.
		this.name = serverInfo.name;
		this.host = serverInfo.host;
		this.os = serverInfo.os;
		this.user = serverInfo.user;
		// Kept as the double received, with no unit conversion.
		this.startTime = serverInfo.startTime;		
		if(serverInfo.pid == -1)
		{
			// A pid of -1 is shown as "UNKNOWN". Any other value is printed as is.
			this.pid = "UNKNOWN";
		}
		else
		{
			this.pid = String.valueOf(serverInfo.pid);
		}
	}

	/**
	 * Gets the name of the server
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the host that the server is running on
	 * 
	 * @return host
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Gets the operating system that the server is running under
	 * 
	 * @return operating system
	 */
	public String getOs()
	{
		return os;
	}

	/**
	 * Gets the user to whom the server runs
	 * 
	 * @return user to whom the server runs
	 */
	public String getUser()
	{
		return user;
	}

	/**
	 * Gets the server start time
	 * 
	 * @return start time
	 */
	public double getStartTime()
	{
		return startTime;
	}

	/**
	 * Gets the process identifier for this server
	 * 
	 * @return process identifier
	 */
	public String getPid()
	{
		return pid;
	}
}
