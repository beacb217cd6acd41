package cern.cmw.adm;

import cern.cmw.Data;
import cern.cmw.rda.corba.Converter;

/**
 * 
 * Class <code>ConnectionAdmin</code> wraps ConnectionAdmin CORBA remote
 * object. It provides Connection administration methods.
 * 
 * 
 */
public class ConnectionAdmin
{
	private final cern.cmw.corba.admin.ConnectionAdmin connectionAdmin;
	
	/**
	 * Package-private: instances come from ServerConnectionsAdmin.getConnections, one per remote
	 * connection.
	 */
	ConnectionAdmin(cern.cmw.corba.admin.ConnectionAdmin connectionAdmin)
	{
		this.connectionAdmin = connectionAdmin;
	}

	/**
	 * Read client information and limited context information such as platform
	 * details, authenticated user.
	 *
	 * @return client information
	 */
	public ClientInformation getClientInformation()
	{
		// Each call is a remote invocation and builds a new wrapper. Nothing is cached.
		return new ClientInformation(connectionAdmin.getClientInformation());
	}
	
	
	/**
	 * Read state of specified connection
	 * 
	 * @return state of client connection
	 */
	public Data getState()
	{
		return Converter.fromCorba(connectionAdmin.getState());
	}
}
