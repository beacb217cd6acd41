package cern.cmw.adm;

import cern.cmw.Data;
import cern.cmw.rda.corba.Converter;

/**
 * Class <code>ClientInformation</code> wraps ClientInformation structure
 * passed to <code>ConnectionAdmin::getClientInformation</code> method. It
 * provides client's information when getter methods are called.
 * 
 */
public class ClientInformation
{
	private final String host;
	private final String user;
	private final String os;
	private final String pid;
	private final Data context;
	private final double connectionTime;

//	ClientInformationStruct to ClientInformation
	ClientInformation(cern.cmw.corba.admin.ConnectionAdminPackage.ClientInformation clientInfo)
	{
		// The CORBA struct is read once here. Later changes to clientInfo are not seen through
		// this wrapper.
		this.host = clientInfo.host;
		this.user = clientInfo.user;
		this.os = clientInfo.os;
		
		// convert the pid
		if(clientInfo.pid == -1)
		{
			// A pid of -1 becomes "UNKNOWN" instead of "-1". Any other value, including other
			// negatives, is printed as is.
			pid = "UNKNOWN";
		}
		else
		{
			pid = String.valueOf(clientInfo.pid);
		}
		
		// The context is converted once here, so every getContext call returns this same Data
		// instance.
		this.context = Converter.fromCorba(clientInfo.ctx);
		// Kept exactly as received, with no unit conversion.
		this.connectionTime = clientInfo.connTime;
	}
	
	/**
	 * Gets client's host
	 * 
	 * @return client's host
	 */
	public String getHost()
	{
		return host;
	}
	
	/**
	 * Gets user who owns the client's application
	 * 
	 * @return user who owns the client's application
	 */

	public String getUser()
	{
		return user;
	}
	
	/**
	 * Gets client's operating system
	 * 
	 * @return client's operating system
	 */
	public String getOs()
	{
		return os;
	}
	
	/**
	 * Gets client's process identifier
	 * 
	 * @return client's process identifier
	 */
	public String getPid()
	{
		return pid;
	}

	/**
	 * The context of the connection between the client and the server. It
	 * contains information from the middleware layer which is available in the
	 * server side.
	 * 
	 * @return context of the connection between the client and the server.
	 */
	public Data getContext()
	{
		return context;
	}

	/**
	 * Gets the connection time
	 * 
	 * @return connection time
	 */
	public double getConnectionTime()
	{
		return connectionTime;
	}
}
