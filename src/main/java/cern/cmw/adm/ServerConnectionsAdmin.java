package cern.cmw.adm;

import cern.cmw.BadParameter;
import cern.cmw.InternalException;
import cern.cmw.corba.admin.ServerConnectionsAdminHelper;
import cern.cmw.rda.corba.Util;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.SystemException;

/**
 * Administration interface for connections to a server/device. This interface
 * is typically accessed from the administration GUI. Note that is does NOT
 * contain administration functions for who may access public functions and data
 * and properties. You may think of this interface as providing a client-side
 * view on the connections.
 * 
 */
public class ServerConnectionsAdmin
{
	private final cern.cmw.corba.admin.ServerConnectionsAdmin serverConnectionsAdmin;	
	
	public ServerConnectionsAdmin(String name) throws BadParameter, InternalException
	{
		// Always resolves afresh, ignoring ServerAdmin's cache setting. Unlike ServerAdmin, this
		// does not load Config first.
		Util.init(null);
		org.omg.CORBA.Object obj = CorbaResolver.resolve(name, false); 
		
		try
		{
			// The BAD_PARAM catch must precede SystemException. Here an unreachable server is
			// reported as InternalException, not NoConnection.
			serverConnectionsAdmin = ServerConnectionsAdminHelper.narrow(obj);
		}
		catch(BAD_PARAM ex)
		{
			throw new BadParameter("Server '" + name + "' doesn't implement ServerConnectionsAdmin interface");
		}
		catch(SystemException ex)
		{
			throw new InternalException("Server '" + name + "' is down or unreachable");
		}
	}
	
	public ConnectionAdmin[] getConnections()
	{
		cern.cmw.corba.admin.ConnectionAdmin[] connections = serverConnectionsAdmin.getConnections();
		// One wrapper per remote connection reference. An empty array gives an empty result.
		ConnectionAdmin[] connectionsWrapper = new ConnectionAdmin[connections.length];
		
		for(int i=0; i < connectionsWrapper.length; i++)
		{
			connectionsWrapper[i] = new ConnectionAdmin(connections[i]);
		}
		
		return connectionsWrapper;
	}
}
